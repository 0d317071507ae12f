package com.taltabex.songtree;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.common.Intents;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackHttpRequestLegacy;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EncodingUtils;

public class SongListFragment extends Fragment implements View.OnClickListener, SongtreeJavascriptInterface {

	public static enum FilterCategory {
		GENRES,
		INSTRUMENTS
	}

	public class MyWebChromeClient extends WebChromeClient {

		private MyWebChromeClient() {
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage arg0) {
			return true;
		}	

		@Override
		public void onProgressChanged(WebView view, int progress){ 
			SetProgressText("Loading (" + progress + "%)");
		}
	}

	public class MyWebViewClient extends WebViewClient {

		private MyWebViewClient() {
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend)
		{
			resend.sendToTarget();
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if (immediatelyLoadDefaultPage) {
				immediatelyLoadDefaultPage = false;
				LoadSongsPage();
			}
			else {
				ShowContent();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			HideContent();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Stop loading the page

			view.stopLoading();
			HideContent();
			keepHidden = true;
			GetListener().OnWebpageLoadingError();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links to other hosts open in the browser: the user token and the page interface are
			// for the site's own pages only.
			if (!Uri.parse(SongtreeUrl.GetWeb()).getHost().equals(Uri.parse(url).getHost())) {
				Intents.OpenInBrowser(getActivity(), url);
				return true;
			}
			LoadUrl(url);
			return true;
		}
	}

	public static class VisibilitySetter implements Animation.AnimationListener {

		public VisibilitySetter(View view, int visibility)
		{
			this.view = view;
			this.visibility = visibility;
		}

		private View view;
		private int visibility;

		@Override
		public void onAnimationEnd(Animation animation) {
			if (visibility == View.GONE)
				view.setVisibility(visibility);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (visibility == View.VISIBLE)
				view.setVisibility(visibility);			
		}
	}

	/**
	 * JavaScript interface for the load event of the web page
	 */
	public final class PageLoadListener {
		@JavascriptInterface
		public void onLoad() {
		}
	}

	public class GoBackListener implements View.OnKeyListener
	{

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {		
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
				
				View v2 = getView().findViewById(R.id.filter_panel);
				if (v2 != null && v2.getVisibility() == View.VISIBLE ) {
					ShowFilterPanel(false);
					return true;
				}

				if (songListView != null && songListView.canGoBack()) { 
					songListView.goBack();
					return true;
				}
			}

			return false;
		}
	};

	private static final String INFOWEBVIEW = "/app/apphelp.html";
	private static final String NOTIFY_WEBVIEW = "notify_webview=1";
	private static final String SHELL_PHP = "/shell.php";
	private static final String SONGS_PHP = "/songs.php";
	private static final String WEBVIEW = "webview=1";
	
	/**
	 * Script that calls the page load listener when the window is loaded
	 */
	private static final String loadjs = "javascript:( function() { window.onload = function() { webviewScriptAPI.onLoad();};})()";

	/**
	 * Default song list view
	 */
	private WebView songListView;

	/**
	 * Do we want to keep the web view hidden?
	 * Happens when loading fails
	 */
	private boolean keepHidden = false;

	/**
	 * After the logout, the default page is loaded immediately
	 */
	private boolean immediatelyLoadDefaultPage = false;;

	/**
	 * The last category selected for the song types filter
	 */
	FilterCategory filterCategory = FilterCategory.GENRES;

	/**
	 * Active url  
	 */
	private String url = "";

	/** 
	 * Are we in the loops page?
	 */
	boolean isLoopPage = false;

	/**
	 * Set to true when the fragment view is destroyed
	 */
	boolean apiListenerBypass = true;

	/**
	 * Listener registered from this fragment to the API.
	 */
	SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {

		@Override
		public void OnGenresListReceived(ArrayList<SongtreeApi.InstrumentInfo> genres,
				boolean inUse, boolean loops) {

			// Caller doesn't exist
			if (apiListenerBypass)
				return;

			if (genres == null) {
				GetListener().ShowRequestErrorBox("Cannot get genres info!", CloneCurrentRequest(), true);		
				return;
			}

			ArrayList<String> genreList = new ArrayList<String>();
			for (SongtreeApi.InstrumentInfo genre : genres)
				genreList.add(genre.name);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, genreList);
			FindFilterList().setAdapter(adapter); 
		}

		@Override
		public void OnInstrumentsListReceived(
				ArrayList<SongtreeApi.InstrumentInfo> Instruments, boolean inUse,
				boolean loops) {

			// Caller doesn't exist
			if (Instruments != null && !apiListenerBypass) {
				ArrayList<String> instrumentList = new ArrayList<String>();
				for (SongtreeApi.InstrumentInfo instrument : Instruments)
					instrumentList.add(instrument.name);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, instrumentList);
				FindFilterList().setAdapter(adapter); 		
			}

		}

		public void OnNotificationsReceived(ArrayList<NotificationInfo> notifications) {

			if (notifications == null || notifications.size() == 0)
				return;

			SongtreeApi.FlushNotifications(SongtreeApi.GetUserToken(),
					Integer.toString(notifications.get(0).id), this);

		}
	};

	/**
	 * Action listener for the filter list
	 */
	AdapterView.OnItemClickListener loopsItemSelectedListener = new AdapterView.OnItemClickListener()
	{		
		public void onItemClick(
				AdapterView<?> adapter, View view, int position,
				long id) {

			ListView list = FindFilterList ();
			list.setSelection(position);

			// Get the filter to apply
			String item = (String) list.getItemAtPosition(position);

			String categoryFilter =  
					filterCategory == FilterCategory.GENRES ?
							"&filter_webview_gen=" + Uri.encode(item) :
								"&filter_webview_inst=" + Uri.encode(item);

							url = SongtreeUrl.GetWeb() + SONGS_PHP + "?" + WEBVIEW + categoryFilter + "&" + "webview_loops=1";

							// Load the new composed url
							LoadUrl(url);

							// Hide the filter panel again
							ShowFilterPanel(false);
	}};

	/**
	 * Action listener for the filter list
	 */
	AdapterView.OnItemClickListener genresItemSelectedListener = new AdapterView.OnItemClickListener()
	{		
		public void onItemClick(
				AdapterView<?> adapter, View view, int position,
				long id) {

			ListView list = FindFilterList ();
			list.setSelection(position);

			// Get the filter to apply
			String item = (String) list.getItemAtPosition(position);

			String categoryFilter =  
					filterCategory == FilterCategory.GENRES ?
							"&filter_webview_gen=" + Uri.encode(item) :
								"&filter_webview_inst=" + Uri.encode(item);

							url = SongtreeUrl.GetWeb() + SONGS_PHP + "?" + WEBVIEW + categoryFilter;

							// Load the new composed url
							LoadUrl(url);

							// Hide the filter panel again
							ShowFilterPanel(false);
	}};

	/**
	 * Holds the progress indicator while loading web pages
	 */
	private ProgressDialog progress = null;

	/**
	 * Handler for delayed operations
	 */
	Handler delayHandler = null;

	/**
	 * Runnable for delayed operations
	 */
	final Runnable showRunnable = new Runnable () { public void run() {
		ShowContent(); 
	} };

	/**
	 * Animate a view showing or hiding it
	 * @param id
	 * @param anim
	 * @param show
	 */
	private void AnimateView(int id, int anim, boolean show)
	{
		Activity a = getActivity();
		if (a == null)
			return; 

		View view = FindView(id);

		if (view == null)
			return;

		if ((view.getVisibility() == View.VISIBLE) == show)
			return;

		// If animation is going on
		Animation currentAnim = view.getAnimation();
		if (currentAnim != null && currentAnim.hasStarted() && !currentAnim.hasEnded())
			return;

		Animation a2 = AnimationUtils.loadAnimation(a, anim);
		a2.setAnimationListener(new VisibilitySetter(view, show ? View.VISIBLE : View.GONE));

		view.startAnimation(a2);
	}

	/**
	 * Quick method to get buttons
	 * @param id The button view id
	 * @return The button view
	 */
	private Button FindButton(int id) {
		if (getView() == null)
			return null;

		return (Button) getView().findViewById(id);
	}

	/**
	 * Quick method to get the filter list
	 * @return The filter list
	 */
	private ListView FindFilterList() {
		if (getView() == null)
			return null;

		return (ListView) getView().findViewById(R.id.filter_list);
	}

	/**
	 * Quick method to get views
	 * @param id The view id
	 * @return The view
	 */
	private View FindView(int id) {
		if (getView() == null)
			return null;

		return getView().findViewById(id);
	}

	/**
	 * Hide the content while loading the page
	 */
	private void HideContent() {
		if (songListView == null)
			return;

		FindView(R.id.web_view).setVisibility(View.GONE);
		ShowProgress();
	}

	/**
	 * Hide the progress indicator after loading
	 */
	private void HideProgress() {
		FindView(R.id.progress).setVisibility(View.GONE);
		SetProgressText(nString.get(74));
	}

	/**
	 * Load the specified url
	 * @param url The url to load
	 */
	private void LoadUrl(String url) {
		if (songListView == null)
			return;

		songListView.stopLoading();
		keepHidden = false;
		if (SongtreeApi.HaveUserToken()) {		
			String postData = "songtree_app_token=" + SongtreeApi.GetUserToken();
			byte[] data = EncodingUtils.getBytes(postData, "BASE64");
			PostUrl(url, data);
		}
		else {
			songListView.loadUrl(url);
		}
	}

	/**
	 * Post data
	 * @param url
	 * @param data
	 */
	private void PostUrl(String url, byte[] data) {

		if (songListView == null)
			return;

		songListView.postUrl(url, data);
	}

	/**
	 * Reset the filters panel
	 */
	private void ResetListCategory() {
		FindButton(R.id.button_instruments).setBackgroundResource(R.drawable.songtree_menu_btn_bg);
		FindButton(R.id.button_genres).setBackgroundResource(R.drawable.songtree_menu_btn_bg);
	}

	/**
	 * Reset the green color of selected bar
	 */
	private void ResetSongSection() {
		FindButton(R.id.button_featured).setBackgroundResource(R.drawable.songtree_menu_btn_bg);
		FindButton(R.id.button_toprated).setBackgroundResource(R.drawable.songtree_menu_btn_bg);
		FindButton(R.id.button_latest).setBackgroundResource(R.drawable.songtree_menu_btn_bg);
	}

	/**
	 * Select a category to show in the filter list
	 * @param sid
	 * @param isLoops
	 */
	private void SelectListCategory(int sid, boolean isLoops) {

		ResetListCategory();
		Button cur = FindButton(sid);
		cur.setBackgroundColor(0xFF14A29D);

		FindFilterList().setAdapter(null); 

		switch (sid) {
		case R.id.button_genres:
			filterCategory = FilterCategory.GENRES;
			SongtreeApi.GetGenreList(apiListener, true, isLoops);
			break;

		case R.id.button_instruments:
			filterCategory = FilterCategory.INSTRUMENTS;
			SongtreeApi.GetInstrumentList(apiListener, true, isLoops);
			break;

		default:
			return;
		}
	}

	/**
	 * Select the song type to show in the songs section
	 * @param sid The id of the song type selected
	 * @return True if loading starts
	 */
	private boolean SelectSongType(int sid) {

		ResetSongSection();
		Button cur = FindButton(sid);
		cur.setBackgroundColor(0xFF14A29D);

		if (songListView == null)
			return false;

		switch (sid) {	
		case R.id.button_featured:
			url = SongtreeUrl.GetWeb() + SONGS_PHP + "?" + WEBVIEW;
			break;

		case R.id.button_toprated:
			url = SongtreeUrl.GetWeb() + SONGS_PHP + "?" + WEBVIEW + "&sort=rating";
			break;

		case R.id.button_latest:
			url = SongtreeUrl.GetWeb() + SONGS_PHP + "?" + WEBVIEW + "&sort=upload_date";
			break;
		}

		LoadUrl(url);
		return true;
	}

	/**
	 * Set the text of the progress indicator
	 */
	private void SetProgressText(String text) {
		TextView progText = (TextView) FindView(R.id.progress);
		progText.setText(text);
	}

	/**
	 * Setup the progress indicator
	 */
	private void SetupProgress() {

		// Setup a progress indicator
		progress = new ProgressDialog(getActivity(),
				R.style.TransparentProgress );

		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent); 
		progress.setIndeterminate(true);
		progress.setCanceledOnTouchOutside(false);

		progress.setOnDismissListener( new DialogInterface.OnDismissListener() {			
			public void onDismiss(DialogInterface arg0) {
			}
		});
	}

	/**
	 * Show the content when loading is finished
	 */
	private void ShowContent() {

		if (songListView == null)
			return;

		HideProgress();

		if (!keepHidden)
			// Show with animation now
			AnimateView(R.id.web_view, R.anim.slide_in_from_right, true);
	}

	/**
	 * Show the filter panel
	 * @param show 
	 */
	private void ShowFilterPanel(boolean show) {
		AnimateView(R.id.filter_panel, show ?
				R.anim.slide_in_from_left : R.anim.slide_out_to_left, show);
	}

	/**
	 * Show the progress indicator while loading
	 */
	private void ShowProgress() {
		FindView(R.id.progress).setVisibility(View.VISIBLE);
	}

	/**
	 * Show the song select bar
	 * @param show
	 */
	private void ShowSongSelectBar(boolean show) {
		AnimateView(R.id.songs_select_bar, show ? R.anim.slide_in_from_top : R.anim.slide_out_to_top, show);
	}
	

	/*
	 * Download the given page and return its content as a string
	 */
	public static String downloadPage(String url) {

		try {

			HttpGet httpget = new HttpGet(  url );
			AbstractHttpClient httpclient = (AbstractHttpClient) new nTrackHttpRequestLegacy(DiapasonApp.getCurrentApp() );
			HttpResponse httpResponse = httpclient.execute(httpget);
			HttpEntity entity = httpResponse.getEntity();
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
			InputStream content = bufferedEntity.getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(content));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line);
			content.close();

			return sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/*
	 * 
	 * Override methods
	 * 
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.button_featured:
		case R.id.button_latest:
		case R.id.button_toprated:
			LoadSongsPage(id);
			break;
		case R.id.button_genres:
		case R.id.button_instruments:
			if (isLoopPage)
				LoadLoopsPage(id);
			else
				LoadGenresPage(id);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.songtree_browser, container, false);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		delayHandler.removeCallbacks(showRunnable);

		// Uninitialize the progress
		HideProgress();
		songListView.setWebViewClient(null);
		songListView.stopLoading();
		songListView.clearCache(true);
		songListView = null;
		progress = null;
		apiListenerBypass = true;
		SongtreeApi.ClearFilterLists();

		super.onDestroyView();
	}

	@Override
	public void onDetach() {

		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current state; the web view is gone once the fragment's view is destroyed
		if (songListView != null)
			songListView.saveState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// I can use the API (at least after onAttach)
		apiListenerBypass = false;

		// Setup the progress indicator
		SetupProgress();

		// Handler for delayed operations
		delayHandler = new Handler();

		// Register for events
		FindButton(R.id.button_genres).setOnClickListener(this);
		FindButton(R.id.button_instruments).setOnClickListener(this);
		FindButton(R.id.button_latest).setOnClickListener(this);
		FindButton(R.id.button_featured).setOnClickListener(this);
		FindButton(R.id.button_toprated).setOnClickListener(this);

		// Get the songList view
		songListView = (WebView) view.findViewById(R.id.web_view);	  

		// Register the webChromeClient to support alerts and other utilities
		songListView.setWebChromeClient(new MyWebChromeClient());
		songListView.setWebViewClient(new MyWebViewClient());

		// Register the fragment as android interface
		songListView.addJavascriptInterface(this, "SongtreeAndroid");	  

		songListView.getSettings().setJavaScriptEnabled(true); 
		songListView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		songListView.setBackgroundColor(0xFF666666);

		// Register key listener for back button
		songListView.setOnKeyListener( new GoBackListener() );

		songListView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// If there is a saved state, reload it!
		if (savedInstanceState != null) {
			ShowFilterPanel(false);
			ShowSongSelectBar(true);      
			songListView.restoreState(savedInstanceState);
		}
	}

	public void InjectPageLoadListener( WebView view)
	{
		view.addJavascriptInterface( new PageLoadListener(), "webviewScriptAPI" ); 
	}

	/*
	 * 
	 * Interface methods
	 * 
	 */

	/**
	 * Get the  listener
	 * @return
	 */
	public SongtreeCommunityFragment GetListener()
	{
		return (SongtreeCommunityFragment) getParentFragment();
	}

	/**
	 * Hook when the filter bar of the songlist is clicked
	 */
	@JavascriptInterface
	public void OnFilterBarClicked() {

		ShowFilterPanel(true);
	}

	/**
	 * Called when the rec button of a song in the page has been clicked
	 */
	@JavascriptInterface
	public void OnRecClicked(String id, String originalFilename, String singleTrackFilename) {
		GetListener().OnRecClicked(id, originalFilename, singleTrackFilename);  
	}

	@JavascriptInterface
	public void SongtreePageLoadingFinished() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShowContent();
			}
		});
	}

	@JavascriptInterface
	public void SongtreePageLoadingStarted() {    
	}

	/*
	 * 
	 * Public methods
	 * 
	 */

	/**
	 * Load the page of songs filtered by genre
	 */
	public boolean LoadGenresPage() {
		return LoadGenresPage(R.id.button_genres);
	}

	/**
	 * Load the page of songs filtered by the specified category
	 * @param sid The button id of the category filter
	 */
	public boolean LoadGenresPage(int sid) {
		if (songListView == null)
			return false;

		songListView.clearHistory();
		isLoopPage = false;
		ShowSongSelectBar(false);
		ShowFilterPanel(true);			


		FindFilterList().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FindFilterList().setOnItemClickListener(genresItemSelectedListener);

		SelectListCategory(sid, false);
		return true;
	}

	/**
	 * Load the html page with the info
	 */
	public boolean LoadInfoPage() {

		if (songListView == null)
			return false;

		songListView.clearHistory();
		ShowSongSelectBar(false);
		ShowFilterPanel(false);

		url = SongtreeUrl.GetWeb() + INFOWEBVIEW;
		LoadUrl(url);
		return true;
	}


	/**
	 * Load the page of loops filtered by genre
	 */
	public boolean LoadLoopsPage() {
		return LoadLoopsPage(R.id.button_genres);
	}

	/**
	 * Load the page of loops filtered by the specified category
	 * @param sid The button id of the category filter
	 */
	public boolean LoadLoopsPage(int sid) {
		if (songListView == null)
			return false;

		songListView.clearHistory();
		isLoopPage = true;
		ShowSongSelectBar(false);
		ShowFilterPanel(true);			

		FindFilterList().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FindFilterList().setOnItemClickListener(loopsItemSelectedListener);

		SelectListCategory(sid, true);
		return true;
	}

	/**
	 * Load the appropriate page of "my songs"
	 * @return
	 */
	public boolean LoadMySongsPage() {
		// ask for user name/password if necessary
		if (!SongtreeApi.HaveUserToken()) {
			GetListener().ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login);				
			return false;
		}

		if (songListView == null)
			return false;

		songListView.clearHistory();
		ShowSongSelectBar(false);
		ShowFilterPanel(false);

		url = SongtreeUrl.GetWeb() + SONGS_PHP + "?" + "action=mysongs&"  + WEBVIEW;
		LoadUrl(url);
		return true;
	}

	/**
	 * Load the notifications page
	 * @return
	 */
	public boolean LoadNotificationsPage() {

		// ask for user name/password if necessary
		if (!SongtreeApi.HaveUserToken()) {
			GetListener().ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login);				
			return false;
		}

		if (songListView == null)
			return false;

		songListView.clearHistory();
		ShowSongSelectBar(false);
		ShowFilterPanel(false);

		LoadUrl(SongtreeUrl.GetWeb() + "?" + NOTIFY_WEBVIEW + "&" + WEBVIEW);

		SongtreeApi.GetNotifications(
				SongtreeApi.NotificationState.Unread , 
				0, 100, 
				SongtreeApi.GetUserToken(), 
				apiListener);

		return true;
	}

	/** 
	 * Load the page of featured songs
	 * @return True if loading starts
	 */
	public boolean LoadSongsPage() {
		return LoadSongsPage(R.id.button_featured);
	}

	/**
	 * Load the page of songs using the current filters
	 * @param sid
	 * @return True if loading starts
	 */
	public boolean LoadSongsPage(int sid) {

		if (songListView == null)
			return false;

		ShowSongSelectBar(true);
		ShowFilterPanel(false);

		return SelectSongType(sid);
	}

	/**
	 * Logout the user by loading its specific url
	 */
	public void Logout() {

		url = SongtreeUrl.GetWeb() + SHELL_PHP + 
				"?action=userlogout&" + "logout=1&" + WEBVIEW;

		// After the logout, load the default page
		immediatelyLoadDefaultPage  = true;

		LoadUrl( url );
	}

	/**
	 * Reload the page
	 */
	public void Refresh() {    
		if (songListView == null)
			return;

		url = songListView.getUrl();
		LoadUrl(url);
	}

}
