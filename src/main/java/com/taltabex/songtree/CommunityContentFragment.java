/*
 * Runs a single-page content area for the community screens by swapping page views in and out of
 * one slot, R.id.content_view. Each Show method first looks for the page view already on screen,
 * then for a view stored when it was last replaced, and only then builds a new one. It hands the
 * view to ShowView, which records a BackStackData entry and swaps the view into the slot;
 * OnBackPressed pops entries and rebuilds the earlier page through ReloadView. Overlay fragments
 * (the wizard and the cover list) and an audio player panel sit beside the slot, and the panel is
 * shown when playback starts and hidden shortly after it stops. The top page, the song list
 * parameters, the last focused song and the server names are written to the saved state and read
 * back in onViewCreated.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.taltabex.common.Intents;
import com.taltabex.common.PermissionManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nTrackLog;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces of its child views, so clicks and events from those views
 * come back here and are routed to the Show methods.
 */
public class CommunityContentFragment extends Fragment implements SongListItem.SongListItemListener,
        SongDetailView.Listener, NotificationInfoView.Listener, MessagesFeedInfoView.Listener, MessageInfoView.Listener,
        MessagesConversationView.Listener, SongFilterView.Listener, InviteView.Listener, AudioPlayerView.Listener,
        AudioPlayer.Listener, CommentsView.Listener, UserProfileView.Listener
{
  /**
   * Bundle keys for the saved instance state; the cover and wizard flags are written in
   * onSaveInstanceState and read back in onViewCreated.
   */
  static final String StateViewMode = "StateViewMode";
  static final String StateShowingCover = "StateShowingCover";
  static final String StateShowingWizardFragment = "StateShowingWizardFragment";
  private static final String TAG = "Content fragment";
  
  /**
   * Replaced with a new view on every ShowMessages call; onCreateContextMenu forwards to it, so a
   * context menu needs ShowMessages to have run first.
   */
  MessagesListView messagesListView;  
        
  /**
   * Receives OnContentFragmentPageShown through CallPageListener; while it is null, page changes
   * are not reported.
   */
  private Listener listener = null;  
  SongtreeCoverListFragment songtreeCoverList;  
  /**
   * True while an overlay fragment covers the content slot. ShowView calls CloseWizardFragment
   * when it is set, and OnBackPressed sets it when the back stack has nothing left to pop.
   */
  boolean showingFragment = false;
      
  /**
   * The shared player. SetPlayer registers this fragment as its listener and ReleaseAudioPlayer
   * unregisters it, so every player held here has this fragment registered.
   */
  private AudioPlayer player = null;  
  /**
   * Navigation history, with the current page as the last element; AddToBackStack never keeps two
   * adjacent entries with the same tag.
   */
  private ArrayList<BackStackData> backStack = new ArrayList<>();  
  /**
   * Views removed from the content slot, keyed by their Page tag, so that going back to a page
   * reuses its view instead of building a new one; each tag keeps one view, and a later
   * replacement overwrites it.
   */
  private Map<Object,View> storedViews = new HashMap<>();  
  /**
   * Returned by GetListener; used for login dialogs and for record requests from OnRecClicked.
   */
  SongtreeCommunityFragment communityListener;
    
  /**
   * The LookingForInstrument filter opens an instrument picker inside the current song list, and
   * any other filter opens the Genres or Loops page, choosing Loops when the list type is Loops.
   */
  SongListView.Listener songListListener = new SongListView.Listener() {
    @Override public void OnSongListFilterBarClicked(SongListView view, SongFilter filter, SongType type) {                    
      if (filter == SongFilter.LookingForInstrument) {
        GetSongListView().ShowWantInstSelection();
      }
      else {
        ShowSongFilter(filter, type == SongType.Loops);        	
      }      
    }
  };

  /**
   * Id of the song last opened on the focus page; it is saved so that onViewCreated can reopen the
   * same song.
   */
  int lastFocusId = 0;
	
	/**
	 * Handles taps in a ResultsView list by opening a song page or a user profile, depending on
	 * the result type.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {		
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			SearchResult sr = (SearchResult)parent.getItemAtPosition(position);
			
			// A result whose avatar and name are both null, empty or the literal text "null" has
			// nothing to show, so the tap is ignored.
			if ((sr.avatar == null || sr.avatar.isEmpty() || sr.avatar.equals("null")) && 
					(sr.name == null || sr.name.isEmpty() || sr.name.equals("null"))) {
				return;
			}

			// Result types other than Song and User do nothing.
			switch (sr.type) {
				case Song 	: ShowSongFocus(sr.id); 	break;
				case User 	: ShowUserProfile(sr.id); break;				
			}
		}
	};

  public CommunityContentFragment() {
    // A retained instance survives activity re-creation, so backStack, storedViews and the player
    // reference outlive the view hierarchy; onDestroyView clears the views that belonged to the
    // old hierarchy.
    setRetainInstance(true);
  }

  /**
   * Builds the fragment and seeds its back stack; the page itself is built later, when
   * onViewCreated calls CheckReloadBackStackHead.
   */
  public static CommunityContentFragment Create(Page page, int id) {
    Log.d("REQUESTDEBUG", "CommunityContentFragment.Create - " + page.toString());
    CommunityContentFragment fragment = new CommunityContentFragment();
    fragment.initializeContent(page, id);
    return fragment;
  }

  /** Prepares the back stack so that the given page is shown when the view is created */
  public void initializeContent(Page page, int id) {
    // Pages not listed here leave the stack empty, so onViewCreated falls back to the wizard or
    // the default song list.
    switch (page) {
      case Notifications:
        AddToBackStack(new BackStackData(page));
        break;
      case SongFocus:
        AddToBackStack(new BackStackData(page, id));
        break;
      case MyProfile:
        AddToBackStack(new BackStackData(page, id));
        break;
      // A cover artist is shown as a song list filtered by artist and ranked; with id 42 the entry
      // gets filter CoverArtist, type All and filterValue "42".
      case CoverArtistFilter:
        {
          BackStackData data = new BackStackData(Page.SongList, id);
          data.filter = SongFilter.CoverArtist;
          data.sort = SongSort.Rank;
          data.type = SongType.All;
          data.filterValue = Integer.toString(id);
          AddToBackStack(data);
          break;
        }
      default:
        break;
    }
  }
	
  @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Context menus come only from the messages list, so the request is passed on to it.
    messagesListView.onCreateContextMenu(menu, v, menuInfo);
  }

  /**
   * Song results open the focus page without settings; other result types are ignored.
   */
  private SearchView.Listener searchListener = new SearchView.Listener() {		
		@Override
		public void OnSearchResultSelected(SearchView view, SearchResult result) {
			switch (result.type) {
				case Song : 	ShowSongFocus(result.id, false); 	  break;
				case User : 	ShowUserProfile(result.id); 				break;						
				default : break;
			}
		};
	};	
  //
  // MESSAGES
  //
  public void ShowMessages() {
    // A new MessagesListView is built every time rather than recovered from storedViews, so an
    // earlier message list view is never reused.
    messagesListView = new MessagesListView(getActivity());        
    messagesListView.SetMessageListener(this);               
    messagesListView.SetFragment(this);
           
    Page page = Page.Messages;
    ShowView(messagesListView, new BackStackData(page));
    CallPageListener(page);    
  }
  
  /**
   * Notifications that carry a URL open in the browser, except private messages, which always open
   * the conversation page in the app.
   */
  @Override public void OnNotificationInfoClicked(NotificationInfoView view) {
    NotificationInfo info = view.GetNotificationInfo();        

    if (info.url != null && !info.url.isEmpty() && info.action != NotificationInfo.Action.PrivateMessage) {
      String url = info.url;        
      
      // With a login token, the token is added to the URL as a query parameter so the browser page
      // receives the user's session.
      if (SongtreeApi.HaveUserToken()) {
        StringBuilder sb = new StringBuilder(info.url);
        // Uses "&" when the URL already has a query part; for example "page?x=1" becomes
        // "page?x=1&songtree_app_token=T", and "page" becomes "page?songtree_app_token=T".
        sb.append(info.url.contains("?") ? "&" : "?");
        sb.append("songtree_app_token=");
        sb.append(SongtreeApi.GetUserToken());
        url = sb.toString();
      } 
      Intents.OpenInBrowser(getActivity(), url);
      return;
    }
    
    // Song-related actions open the new song id, a pending remix opens its own song, a new
    // follower opens that user's profile, and a tag opens the user's own profile.
    switch (info.action) {
      case Comment:
      case Rating:
      case Repost:
      case Overdub:
      case Invite:
      case MentionComment:
      case MentionSongNotes: 		
        ShowSongFocus(info.newSongId, false);                
      	break;

      case PendingRemix:  
        ShowSongFocus(info.song.id, false);
        break;
      	
      case NewFollower:
        ShowUserProfile(info.followerId);                        	
      	break;
      	
      case Tag:
        ShowMyProfile();
        break;    
        
      case PrivateMessage :
        ShowConversation(info.messageSenderId, info.messageSenderScreenName); 
        break;
        
      default:
        Log.e("","Unknown notification type");
        break;
    }       
  }  
  
  /**
   * Created only by SetupProgress; ShowProgress and HideProgress do nothing while it is null.
   */
  private ProgressDialog progress = null;    
  
  /**
   * Hides the content slot and places the wizard fragment over it. The wizard is added only when
   * no fragment with its tag is present, and showingFragment is set either way; in the studio
   * build the method returns before changing anything.
   */
  public void ShowSongtreeWizard() {

  	if(DiapasonApp.IsStudioStatic())
  		return;

    Log.d("serialization", "ShowSongtreeWizard");
    getView().findViewById(R.id.content_view).setVisibility(View.GONE);

    // The lookup by tag means that calling this twice does not stack a second wizard.
    SongtreeStudioWizard songtreeStudioWizard = (SongtreeStudioWizard) getFragmentManager()
        .findFragmentByTag("songtree_wizard_fragment");

    if (songtreeStudioWizard != null) {
      Log.d("serialization", "songtreeStudioWizard!=null");
      Log.d("serialization", "songtreeStudioWizard already added");
    }
    else {
      FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

      songtreeStudioWizard = songtreeStudioWizard == null ? new SongtreeStudioWizard() : songtreeStudioWizard;
      fragmentTransaction.add(R.id.content_view_group, songtreeStudioWizard, "songtree_wizard_fragment");
      // Commits even when the activity state has already been saved, so the wizard can be shown
      // during restore; a transaction committed this way may be lost if the activity is later
      // restored from that state.
      fragmentTransaction.commitAllowingStateLoss();
    }
    showingFragment = true;
}

  
  /**
   * Always makes the content slot visible again. The wizard is removed only when showingFragment
   * was set and the fragment is visible and not already detaching or being removed.
   */
  public void CloseWizardFragment() {
    Log.d("serialization", "CloseWizardFragment");
    getView().findViewById(R.id.content_view).setVisibility(View.VISIBLE);
    if (showingFragment) {
      showingFragment = false;
      Fragment songtreeStudioWizard = getFragmentManager()
          .findFragmentByTag("songtree_wizard_fragment");
      if (songtreeStudioWizard != null && songtreeStudioWizard.isVisible()
          && !songtreeStudioWizard.isDetached() && !songtreeStudioWizard.isRemoving()) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(songtreeStudioWizard);
        // The removal goes on the fragment manager's back stack, so a system back press can bring
        // the wizard back.
        fragmentTransaction.addToBackStack("closedwizard");
        fragmentTransaction.commitAllowingStateLoss();
      }
    }
  }

  
  /**
   * Swaps the wizard for a new cover list fragment and passes the vocals flag as the "want-vocals"
   * argument; the transaction is pushed to the fragment back stack so that back undoes it.
   * showingFragment is not changed here.
   */
  public void ShowCoversList(final boolean wantVocals) {
    Log.d("serialization", "ShowCoversList");
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    Fragment songtreeStudioWizard = getFragmentManager()
        .findFragmentByTag("songtree_wizard_fragment");
    if (songtreeStudioWizard != null) fragmentTransaction.remove(songtreeStudioWizard);
    songtreeCoverList = new SongtreeCoverListFragment();
    Bundle args = new Bundle();
    args.putBoolean("want-vocals", wantVocals);
    songtreeCoverList.setArguments(args);
    fragmentTransaction.add(R.id.content_view_group, songtreeCoverList,
        "songtree_covers_fragment");
    fragmentTransaction.addToBackStack("coverlist");
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Removes the cover list when it is present, as a back-stack transaction; it does nothing when
   * no fragment has that tag.
   */
  public void CloseCoversList() {
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    Fragment songtreeCoverList = getFragmentManager()
        .findFragmentByTag("songtree_covers_fragment");
    if (songtreeCoverList != null) {
      fragmentTransaction.remove(songtreeCoverList);
      fragmentTransaction.addToBackStack("coverlistremove");
      fragmentTransaction.commitAllowingStateLoss();
    }
  }  
  
  /**
   * Closes the cover list, then shows the artist's songs with a forced reload; uid 7 with vocals
   * gives filter CoverArtist, value "7" and type WantVocals.
   */
  public void LoadCoverArtistPage(final int artistUid, boolean wantVocals) {
      CloseCoversList();
      ShowSongList(SongSort.Rank, SongFilter.CoverArtist, Integer.toString(artistUid),
          wantVocals ? SongType.WantVocals : SongType.All, true);
  }
    
  public SongtreeCommunityFragment GetListener() {
    return communityListener;
  }

  public void SetCommunityListener(SongtreeCommunityFragment communityListener) {
    this.communityListener = communityListener;
  }

  public void Refresh() {
  }

  /**
   * Switching to a different player first unregisters the old one and clears the panel's reference
   * to it; setting the same player again skips the release and only registers again.
   */
  @Override public void SetPlayer(AudioPlayer player) {
    if (GetPlayer() != null && GetPlayer() != player)
    {
      ReleaseAudioPlayer();
    }

    this.player = player;

    if(player != null) {
      player.AddListener(this);
    }
    
    SetupPlayerViewPanel();

    // A focus page that is already on screen gets the player only when its detail view has none,
    // so a detail view that already holds a player keeps it.
    SongFocusView focusView = (SongFocusView) FindView(Page.SongFocus);
    if (focusView != null && focusView.GetSongDetailView() != null && focusView.GetSongDetailView().GetPlayer() == null) {
      focusView.GetSongDetailView().SetPlayer(GetPlayer());
    }
  }

  public boolean LoadSongsPage() {
  	return LoadSongsPage(false);
  }

  /**
   * Returns false before onCreateView has produced a view, because ShowView cannot swap anything
   * yet.
   */
  public boolean LoadSongsPage(boolean forceReload) {
    if (getView() == null) {
      Log.e(TAG, "LoadSongsPage error: content view not ready yet!");
      return false;
    }
    
    // The default page: all songs, ranked, with no filter.
    ShowSongList(SongSort.Rank, SongFilter.None, "", SongType.All, forceReload);      
    return true;    
  }

  public void LoadSongsPageLookingForVocals() {
    ShowSongList(SongSort.Rank, SongFilter.LookingForInstrument, "Vocals", SongType.All, true);
  }

  /**
   * Without a login token this opens the login dialog and returns false without changing the page.
   */
  public boolean LoadMySongsPage() {
    if (!SongtreeApi.HaveUserToken()) {
      GetListener().ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login);      
      return false;
    }
    ShowMyProfile();         
    return true;
  }

  public boolean LoadGenresPage() {
    ShowSongFilter(SongFilter.Genre, false);
    return true;
  }  
  
  public boolean LoadLoopsPage() {
    ShowSongFilter(SongFilter.Instrument, true);
    return true;
  }
  
  public boolean LoadNotificationsPage() {
    if (!SongtreeApi.HaveUserToken()) {
      GetListener().ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login);
      return false;
    }
    ShowNotifications();
    
    return true;
  }

  public boolean LoadMessagesPage() {
    if (!SongtreeApi.HaveUserToken()) {
      GetListener().ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login);
      return false;
    }
    ShowMessages();
    
    return true;
  }

  public boolean LoadInfoPage() {
    ShowInfo();
    return true;
  }  
  
  /**
   * After the stack is cleared, the default song list becomes the only entry, so back cannot
   * return to pages opened before the logout.
   */
  public void Logout() {                
    ClearBackStack();
    
    LoadSongsPage();
  }

  //********************************************* VIEW REPLACING **************************************************

  private boolean ReplaceView(int id, View newView, Object tag) {
    // Swaps the child with the given id for newView at the same index and with the same layout
    // params, and stores the old view under its tag. Returns false when the fragment view is
    // missing, newView is null or no child has the id.
    if (getView() == null || newView == null) {
      Log.e(TAG, "ReplaceView error: fragment view not ready yet or new view null!");
      return false;
    }

    View oldView = getView().findViewById(id);
    if (oldView == null) {
      Log.e(TAG, "no view to replace!");
      return false;
    }

    // Page tags are enum constants, so the reference comparison is enough to tell that the same
    // page is already in place.
    if (newView == oldView && tag == oldView.getTag()) return true;

    ViewGroup.LayoutParams params = oldView.getLayoutParams();
    ViewGroup parent = (ViewGroup) oldView.getParent();
    int index = parent.indexOfChild(oldView);
    parent.removeView(oldView);

    // Keep the replaced view so it can be reused later
    StoreView(oldView.getTag(), oldView);

    // The new view takes over the slot id, so FindView(R.id.content_view) and the next ReplaceView
    // find it, and its Page tag lets FindView(page) find it.
    newView.setId(id);
    newView.setTag(tag);
    parent.addView(newView, index, params);
    return true;
  }

  /**
   * Shows or hides the view with the given id by playing an animation; VisibilitySetter applies
   * the visibility change.
   */
  private void AnimateView(int id, int animationId, boolean show) {
    Activity activity = getActivity();
    View view = FindView(id);

    if (activity == null || view == null) return;
    // Nothing happens when the view is already in the requested state, so a second show request on
    // a visible view plays no animation.
    if ((view.getVisibility() == View.VISIBLE) == show) return;

    Animation current = view.getAnimation();
    // A running animation is not interrupted; the request is dropped instead.
    if (current != null && current.hasStarted() && !current.hasEnded()) return;

    Animation animation = AnimationUtils.loadAnimation(activity, animationId);
    animation.setAnimationListener(new VisibilitySetter(view, show ? View.VISIBLE : View.GONE));
    view.startAnimation(animation);
  }

  /** Makes a view visible when the animation starts or hides it when the animation ends */
  public static class VisibilitySetter implements Animation.AnimationListener {
    private View view;
    private int visibility;

    public VisibilitySetter(View view, int visibility) {
      this.view = view;
      this.visibility = visibility;
    }

    @Override public void onAnimationEnd(Animation animation) {
      // Hiding waits until the end so the exit animation stays visible while it plays, and showing
      // happens at the start so the entry animation can be seen.
      if (visibility == View.GONE) view.setVisibility(visibility);
    }

    @Override public void onAnimationRepeat(Animation animation) {}

    @Override public void onAnimationStart(Animation animation) {
      if (visibility == View.VISIBLE) view.setVisibility(visibility);
    }
  }

  /**
   * One navigation entry. The tag decides which fields ReloadView reads: SongList uses sort,
   * filter, filterValue and type; SongFocus uses id and showSongSettings; the profile pages use
   * id; Genres and Loops use filter and isLoop; Invite uses songInfo; ResultsList uses
   * searchResults and title.
   */
  static public class BackStackData {
    public Page tag;
    public int id = 0;
    public SongInfo songInfo = null;
    public String filterValue = ""; 
    public boolean showSongSettings = false;
    public List<SearchResult> searchResults = null;
    public String title;  
    
    public SongSort sort;
    public SongType type;
    public SongFilter filter;
    public boolean isLoop;
        
    public BackStackData(Page tag, SongSort sort, SongFilter filter, String filterValue, SongType type) {       
      this.tag = tag;
      this.sort = sort;
      this.filter = filter;
      this.filterValue = filterValue;
      this.type = type;
    }
    
    /**
     * Used for the Genres and Loops pages, where isLoop picks between them.
     */
    public BackStackData(Page tag, SongFilter filter, boolean isLoop) { 
      this.tag = tag;
      this.filter = filter;
      this.isLoop = isLoop;
    }
    
    public BackStackData(Page tag, int id) {   
    	this.tag = tag;
    	this.id = id;
    }

  /**
   * Used for the song focus page, where the flag records whether the song settings were open.
   */
  public BackStackData(Page tag, int id, boolean showSongSettings) {
    this.tag = tag;
    this.id = id;
    this.showSongSettings = showSongSettings;
  }
    
    public BackStackData(Page tag) {     
    	this.tag = tag;    	    	
    }
    
    /**
     * Used for the invite page, which needs the song being shared.
     */
    public BackStackData(Page tag, SongInfo songInfo) {     
      this.tag = tag;     
      this.songInfo = songInfo;
    }

    /**
     * Used for results lists; the list itself is kept, so back shows the same results without a
     * new request.
     */
    public BackStackData(Page tag, List<SearchResult> searchResults, String title) {     
    	this.tag = tag;
    	this.searchResults = searchResults;
    	this.title = title;
    }        
  }
    
  /**
   * Rebuilds a page from an entry by calling its Show method, which pushes the entry again.
   * Because AddToBackStack replaces a top entry with the same tag, the stack does not grow: with
   * [SongList, SongFocus], back pops SongFocus, and ShowSongList then replaces the SongList entry,
   * leaving one entry. Returns false for null or for tags not handled below.
   */
  private boolean ReloadView(BackStackData data) {
    if (data == null) return false;
    
    Page tag = data.tag;
    
    if (tag == Page.SongList) {
      // Calls the overload without forced reload, so a list that already matches the filter keeps
      // its loaded songs.
      ShowSongList(data.sort, data.filter, data.filterValue, data.type);
      return true;
    }    
    if (tag == Page.SongFocus) {
      ShowSongFocus(data.id, data.showSongSettings);
      return true;
    }
    // MyProfile entries from ShowMyProfile hold id 0.
    if (tag == Page.UserProfile || tag == Page.MyProfile) {
    	ShowUserProfile(data.id, tag);
      return true;
    }
    if (tag == Page.Genres || tag == Page.Loops) {
    	ShowSongFilter(data.filter, data.isLoop);
      return true;
    }
    if (tag == Page.Notifications) {
      ShowNotifications();
      return true;
    }
    if (tag == Page.Messages) {
      ShowMessages();
      return true;
    }
    if (tag == Page.Chat) {
      // Chat entries store no conversation partner, so reloading opens a conversation with uid 0
      // and no name.
      ShowConversation(0, null);
      return true;
    }
    if (tag == Page.Info) {
      ShowInfo();
      return true;
    }
	if (tag == Page.Search) {
		ShowSearchView(); 
		return true;
	}	
	if (tag == Page.Invite) {
		ShowInviteView(data.songInfo);
		return true;
	}
	if (tag == Page.SongPicker) {
		// The song picker comes back without its filter panel.
		ShowSongPicker(false);
		return true;
	}
	if (tag == Page.ResultsList) {
		// The rebuilt list uses the plain overload, so isTopArtist is false.
		ShowFilterView(data.searchResults, data.title);
		return true;
	}
    
    return false;
  }  
  
  /**
   * The loop flag chooses between the Loops and Genres pages, and each page keeps its own stored
   * view.
   */
  private void ShowSongFilter(SongFilter filter, boolean loop) {    
    Page page = loop ? Page.Loops : Page.Genres;    
    
    SongFilterView view = (SongFilterView) FindView(page);
    
    if (view == null) view = (SongFilterView) RecoverView(page);
    if (view == null) view = new SongFilterView(getActivity());    
            
    // The view is shown before it gets its listener and filter type.
    ShowView(view, new BackStackData(page, filter, loop));
	  view.SetListener(this);	  	
    view.SetFilterType(filter, loop);
    CallPageListener(loop ? Page.Loops : Page.Genres);        
  }

  public void ShowSearchView() {    
    Page page = Page.Search;    
    
  	SearchView view = (SearchView) FindView(page);
    
    if (view == null) view = (SearchView) RecoverView(page);
    if (view == null) view = new SearchView(getActivity());    
            
    view.SetListener(searchListener);    
    
    ShowView(view, new BackStackData(page));
    CallPageListener(page);
  }

  /** 
   * Show list of users with specified filter
   * 
   * @param list the list of users
   * @param title the title of the view, displayed on top of its user list
   */  
  public void ShowFilterView(List<SearchResult> list, String title) {
  	ShowFilterView(list, title, false);
  }
  
  /** 
   * Show list of users with specified filter
   * 
   * @param list 			the list of users
   * @param title 			the title of the view, displayed on top of its user list
   * @param isTopArtist whether the list shows the top artists
   */  
  public void ShowFilterView(List<SearchResult> list, String title, boolean isTopArtist) {
  	
  	// An empty or null list changes nothing: no page switch and no back stack entry.
  	if (list == null || list.isEmpty()) return;
  	
  	Page page = Page.ResultsList;
  	
  	ResultsView view = (ResultsView) FindView(page);
  	  
    // Top-artist lists skip storedViews, so unless a results view is already on screen, a fresh
    // one is built with isTopArtist set before init().
    if (view == null && !isTopArtist) view = (ResultsView) RecoverView(page);
    if (view == null) {
    	view = new ResultsView(getActivity());
    	view.isTopArtist = isTopArtist;
    	view.init();
    }    
            
    view.SetTitleText(title);
  	view.GetList().ShowTheseResults(list);
  	view.GetList().setOnItemClickListener(itemListener);  		      

  	ShowView(view, new BackStackData(page, list, title));
  	CallPageListener(page);
  }
  
  public SongListView ShowSongList(SongSort sort, SongFilter filter, String filterValue, SongType type) {
    return ShowSongList(sort, filter, filterValue, type, false);
  }
  
  /**
   * Reuses the song list view when it can and reloads its contents only when needed; the view is
   * returned so callers can act on it further.
   */
  public SongListView ShowSongList(SongSort sort, SongFilter filter, String filterValue, SongType type, boolean forceReload) {

    Page page = Page.SongList;
      
    SongListView songListView = (SongListView) FindView(page);
    
    if (songListView == null) songListView = (SongListView) RecoverView(page);    
    if (songListView == null) songListView = new SongListView(getActivity(), filter);
        
    ShowView(songListView, new BackStackData(page, sort, filter, filterValue, type));    
    songListView.SetListener(songListListener);
    songListView.SetPlayer(GetPlayer());
    songListView.SetItemsListener(this);
    
    // && binds tighter than ||, so the filter value counts only for filters other than None. A
    // list showing Genre "7" reloads for Genre "8", while a list with filter None never reloads
    // for a different value unless it is empty or the reload is forced.
    if (songListView.IsEmpty() ||
        songListView.GetFilterType() != filter ||
        songListView.GetFilterType() != SongFilter.None && !songListView.GetFilterValue().equals(filterValue) ||
        forceReload) 

    	  		songListView.ShowList(sort, filter, filterValue, type);
    
    CallPageListener(page);
    return songListView;
  }

  /**
   * Listener and player are set before the picker is swapped in; the filter panel is opened only
   * when asked, never closed here.
   */
  public void ShowSongPicker(final boolean showFilter) {
  	Page page = Page.SongPicker;
  	
  	SongPicker songPicker = (SongPicker) FindView(page);
    
    if (songPicker == null) songPicker = (SongPicker) RecoverView(page);    
    if (songPicker == null) songPicker = new SongPicker(getActivity());
    
    songPicker.SetSongDetailListener(this);
    songPicker.SetPlayer(GetPlayer());
    
    if(showFilter) songPicker.ShowFilter();
		
		ShowView(songPicker, new BackStackData(page));
		CallPageListener(page);
  }

  /**
   * In the Songtree build, READ_CONTACTS is requested first and the invite page opens from the
   * result callback whatever the result; wantRetry returning false means a refusal is not asked
   * again.
   */
  private void ShowInviteView(SongInfo songInfo) {  	        
  	  if (DiapasonApp.IsSongtree()){
  		((DiapasonApp)getActivity().getApplication()).GetPermissionManager().requestPermissions(getActivity(), new PermissionManager.requestPermissionResultListener() {
        @Override public void onPermissionResult(int result, boolean fromCallback)
  			{
          DoShowInviteView(songInfo);
        }
  			@Override public boolean wantRetry() { return false;}
  			@Override public Activity getActivity() {return CommunityContentFragment.this.getActivity();}
      }, new String[]{"android.permission.READ_CONTACTS"}, false, false);
  	  }
  	  else
  		  DoShowInviteView(songInfo);
  }
  
  /**
   * Any stored invite view gets the new song, so the page always refers to the song passed in.
   */
  public void DoShowInviteView(SongInfo songInfo) {
  	Page page = Page.Invite;
  	
  	InviteView view = (InviteView) FindView(page);
    
    if (view == null) view = (InviteView) RecoverView(page);    
    if (view == null) view = new InviteView(getActivity());
    
    view.SetListener(this);
    view.SetSongInfo(songInfo);
    
    ShowView(view, new BackStackData(page, songInfo));
    CallPageListener(page);
  }

  /**
   * Id 0 marks the signed-in user's own profile.
   */
  public void ShowMyProfile() {
    ShowUserProfile(0, Page.MyProfile);
  }
  
  public void ShowUserProfile(int id) {
    ShowUserProfile(id, Page.UserProfile);
  }
  
  /**
   * The user id is set before the swap. The profile's embedded song list gets the same listeners
   * and player as the main song list, so its items go through OnSongItemAction.
   */
  public void ShowUserProfile(int id, Page page) {  
    
    UserProfileView view = (UserProfileView) FindView(page);
    
    if (view == null) view = (UserProfileView) RecoverView(page);
    if (view == null) view = new UserProfileView(getActivity());
        
    view.SetUser(id);
    ShowView(view, new BackStackData(page, id));
    view.SetListener(this);
    
    SongListView songListView = view.GetSongListView();
    
    songListView.SetListener(songListListener);
    songListView.SetPlayer(GetPlayer());
    songListView.SetItemsListener(this);    
    
    // The reported page comes from the id, not from the page argument: ShowUserProfile(0,
    // Page.UserProfile) reports MyProfile, and a nonzero id always reports UserProfile.
    CallPageListener(id == 0 ? Page.MyProfile : Page.UserProfile);
  }

  public void ShowNotifications() {               
    Log.d("REQUESTDEBUG", "ShowNotifications");
    Page page = Page.Notifications;
    NotificationsView view = (NotificationsView) FindView(page);
    // Refresh runs only when the notifications view was already on screen; a recovered or newly
    // built view is not refreshed here.
    boolean restart = view != null;
    if (view == null) view = (NotificationsView) RecoverView(page);
    if (view == null) view = new NotificationsView(getActivity());

    ShowView(view, new BackStackData(page));
    view.SetNotificationListener(this);
    CallPageListener(page);
    
    if (restart) view.Refresh();    
        
  }

  /**
   * Always builds a new conversation view, and the back stack entry does not record the partner,
   * which is why ReloadView cannot restore the conversation.
   */
  public void ShowConversation(final int otherUid, String oponentScreenName) {    
    MessagesConversationView view = new MessagesConversationView(getActivity(), otherUid, oponentScreenName);
    view.SetMessageListener(this);
    
    Page page = Page.Chat;
    
    ShowView(view, new BackStackData(page));
    CallPageListener(page);
  }

  public void ShowSongFocus(final int songid) {
  	ShowSongFocus(songid, false);
  }
  
  public void ShowInfo()
  {
  	try {
			// Returns when there is no activity or it is finishing, because the view would need a
			// live activity context.
			if ( getActivity() == null || getActivity().isFinishing() ) 
				return;
			
	  	Page page = Page.Info;
	    SongtreeInfoView view = (SongtreeInfoView) FindView(page);
	    
	    if (view == null) view = (SongtreeInfoView) RecoverView(page);     
	    if (view == null) view = new SongtreeInfoView(getActivity());
	        
	    ShowView(view, new BackStackData(page));
	    CallPageListener(page);
		} catch (NullPointerException e) {
      nTrackLog.d("CommunityContentFragment", "NullPointerException in ShowInfo");
		}	    
  }

  /**
   * Records the song id for saved state, swaps the focus view in, then wires the detail and
   * comments listeners and the player. The song id is applied last, after the listeners, the
   * player and the settings flag.
   */
  private void ShowSongFocus(final int songid, boolean showSettings) {
    lastFocusId = songid;
    
    Page page = Page.SongFocus;
    SongFocusView view = (SongFocusView) FindView(page);
        
    if (view == null) view = (SongFocusView) RecoverView(page);    
    if (view == null) view = new SongFocusView(getActivity());
        
    ShowView(view, new BackStackData(page, songid, showSettings));
    view.GetSongDetailView().SetListener(this);
    
    view.GetSongDetailView().SetPlayer(GetPlayer());            
    view.GetSongDetailView().ShowSongSettings(showSettings);
    view.GetCommentsView().SetListener(this);
    view.SetSongId(songid);
    CallPageListener(page);
  }
  
  /**
   * Closes the wizard so the slot is visible, then pushes the entry; the entry is pushed even if
   * ReplaceView then fails.
   */
  private void ShowView(View view, BackStackData data) {
    if (showingFragment) {
      CloseWizardFragment();
    }
    
    AddToBackStack(data);    
      
    Log.d("REQUESTDEBUG", "Replacing view: " + data.tag);
    
    ReplaceView(R.id.content_view, view, data.tag);            
  }
  
  /** Sets the fragment listener */
  public void SetListener(Listener listener) {
    this.listener = listener;
  }

  private SongListView GetSongListView() {
    return (SongListView) FindView(Page.SongList);
  }

  /**
   * Searches the whole fragment hierarchy for a view whose tag equals the Page; returns null when
   * no view exists yet or none matches.
   */
  private View FindView(Object tag) {
    if (getView() == null) {      
      Log.e("", "FindView(tag) error - fragment view null!");
      return null;
    }
    return getView().findViewWithTag(tag);
  }  
  
  private View FindView(int id) {
    if (getView() == null) {
      Log.e("", "FindView(id) error - fragment view null!");
      return null;
    }
    return getView().findViewById(id);
  }    
  /**
   * The entry stays in the map after recovery; when the view is replaced again it is stored again
   * under the same key.
   */
  private View RecoverView(Object tag) {
    return storedViews.get(tag);
  }
  
  private void StoreView(Object tag, View view) {
    storedViews.put(tag, view);
  }
  
  private void ClearBackStack() {
    backStack.clear();
  }
  
  /**
   * An entry whose tag matches the top replaces it instead of being pushed; a Genre song list
   * followed by an unfiltered one leaves a single SongList entry that holds the unfiltered
   * parameters.
   */
  private void AddToBackStack(BackStackData data) {    
    if (data == null) return; 
        
    if (!backStack.isEmpty() && backStack.get(backStack.size()-1).tag == data.tag) {
      backStack.set(backStack.size()-1, data);
      return;
    }    
    
    backStack.add(data);        
  }
    
  /**
   * Never pops the last entry: returns null when one or no entry remains, otherwise drops the top
   * and returns the new top, which stays on the stack.
   */
  private BackStackData PickPreviousViewData() {
    if (backStack.size() <= 1) return null;        
    
    backStack.remove(backStack.size()-1);
    
    return backStack.get(backStack.size()-1);
  }

  public interface Listener {
    void OnContentFragmentPageShown(CommunityContentFragment fragment, Page page);
  }
  
  /**
   * Returns the player set by SetPlayer, or null after ReleaseAudioPlayer.
   */
  @Override public AudioPlayer GetPlayer() {  	
    return player;
  }

  /**
   * An item counts as playing only when a player exists and reports that song as playing.
   */
  @Override public boolean IsSongItemPlaying(SongListItem item) {  	  	
    return GetPlayer() != null && GetPlayer().IsPlaying(item.GetSongInfo());
  }

  /**
   * Each item action goes to its page or handler; actions not listed are ignored.
   */
  @Override public void OnSongItemAction(SongListItem item, SongListItem.Action action) {
    if (SongListItem.Action.DETAILS == action) {
      ShowSongFocus(item.GetSongInfo().id, item.IsShowingSettings());
      return;
    }
                    
    if (SongListItem.Action.ARTIST == action)
    {
      ShowUserProfile(item.GetSongInfo().memberId);
      return;
    }    
    
    if (SongListItem.Action.OVERDUB == action) {
      OnRecClicked(item.GetSongInfo());
      return;
    }
    
    // Opens the photo picker dialog with the song's current image id.
    if(SongListItem.Action.SET_SONG_AVATAR == action)
    {
      SetSongAvatar(item.GetSongInfo().id, item.GetSongInfo().imageid);
      return;
    }
  }


  /**
   * Routes events from the song detail view; SongUpdated is only logged.
   */
  @Override public void OnSongDetailEvent(SongDetailView songDetails, SongDetailView.Action action) {
    switch (action) {
      case Overdub:
        {
          OnRecClicked(songDetails.GetSongInfo());
          break;
        }      
      case SoloOverdub:
        {
        	// Solo overdub records against the solo song info, which may be null; OnRecClicked
        	// ignores null.
        	SongInfo song = songDetails.GetSoloSongInfo();
          OnRecClicked(song);
          break;
        }
      case Artist:
        {
          ShowUserProfile(songDetails.GetSongInfo().memberId);
          break;
        }
      case Invite:
        {
          ShowInviteView(songDetails.GetSongInfo());
          break;
        }
      case Tree:
        ShowSongFocus(songDetails.GetSongInfo().id, songDetails.IsShowingSettings());
        break;
      case SongUpdated:
        Log.i("", "Song updated!");
        break;
      case Likers:
      	// The title is built from the song name, and an empty likers list is ignored by
      	// ShowFilterView.
      	String title = "People that like " + songDetails.GetSongInfo().name;
      	ShowFilterView(songDetails.GetLikersList(), title);
      	break;
      case SongError:
      case Deleted:
      	// Goes back only while the focus page is the one on screen, so an error from a detail view
      	// that is no longer shown does not move the user.
      	View contentView = FindView(R.id.content_view);
      	if (contentView.getTag() == Page.SongFocus) OnBackPressed();	
      	break;
      default:
        break;
    }
  }
  
  /**
   * Passes the song id as text plus the two file fields to the listener. Null songs are ignored,
   * closed songs only show a toast, and playback is stopped before the listener is called.
   */
  private void OnRecClicked(SongInfo si) {
    if (si == null) return;
            
    if (si.isClosedSong) {
    	QuickAlert.ShortToast(si.OverdubStatMsg());
    	return;
    }
    
  	if (GetPlayer() != null && GetPlayer().IsPlaying()) {
        GetPlayer().Stop();
      }
      
      String songNumber = Integer.toString(si.id);
      String url = si.filename;
      String bpmMap = si.filename2;
      
      GetListener().OnRecClicked(songNumber, url, bpmMap);
  }
    
  /**
   * Returns true when an earlier page was rebuilt and false when the caller should handle back
   * itself.
   */
  public boolean OnBackPressed() {        	  
    BackStackData data = PickPreviousViewData();        
    // With nothing left to pop, the first such press hides the content slot and sets
    // showingFragment, so the wizard flow can take over; false is returned either way.
    if (data == null) {
      if(!showingFragment)
      {
        // The flag is set before the view checks, so it changes even when no view exists.
        showingFragment=true;
        if(getView()==null) {
			return false;
		}
        View v = getView().findViewById(R.id.content_view);
        if(v==null) {
			return false;
		}
        v.setVisibility(View.GONE);
      }
      return false;
    }
    
    // Chat and message pages are skipped when going back
    Page p = data.tag;
    // For example, with [SongList, SongFocus, Messages, Chat], the first pop gives Messages, which
    // is skipped, and the next gives SongFocus, which is rebuilt. If only messaging pages remain
    // below, false is returned and those entries are gone.
    while (p == Page.Chat || p == Page.Messages) {
    	data = PickPreviousViewData();
    	if (data == null) return false;
    	p = data.tag;
    }
    	
    return ReloadView(data);
  }
  
  private void CallPageListener(Page page) {
    if (listener != null) {
      listener.OnContentFragmentPageShown(this, page);
    }        
  }

  private void ResetSongSection() {
  }
    
  /**
   * String.replace removes every occurrence of the two scheme prefixes, not only a leading one.
   */
  public String GetRawApi(String url) {
    return url.replace("http://", "").replace("https://","");
  }
  
  /**
   * Saves what onViewCreated needs to rebuild the screen; enum values are stored as ordinals.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Fragment prevFrag = getFragmentManager().findFragmentByTag("songtree_wizard_fragment");
    // The wizard counts as showing only when the flag is set and the fragment is added and
    // visible.
    boolean vWizardTemp = showingFragment && prevFrag != null && prevFrag.isAdded()
        && prevFrag.isVisible();
    outState.putBoolean(StateShowingWizardFragment, vWizardTemp);

    prevFrag = getFragmentManager().findFragmentByTag("songtree_covers_fragment");
    // This flag also requires showingFragment, which ShowCoversList does not set.
    boolean vCoverlistTemp = showingFragment && prevFrag != null && prevFrag.isAdded()
        && prevFrag.isVisible();
    outState.putBoolean(StateShowingCover, vCoverlistTemp);

    // The top page is saved only when the stack is not empty; a missing key reads back as 0, the
    // first Page constant.
    if (!backStack.isEmpty()) {
    	Page page = backStack.get(backStack.size() - 1).tag;
      outState.putInt("pagetag", page.ordinal());
    }

    // Song list parameters are saved only while a song list view is in the hierarchy.
    SongListView songListView = (SongListView) FindView(Page.SongList);
    if (songListView != null) {
      SongtreeApi.SongListParams params = songListView.GetSongListState();

      outState.putInt("filtertype", params.type.ordinal());
      outState.putInt("songsort", params.sort.ordinal());
      outState.putInt("songfilter", params.filter.ordinal());
      outState.putString("songfilterstring", params.filterValue);
      outState.putInt("pagingstart", params.pagingStart);
      outState.putInt("pageSize", params.pageSize);
      outState.putInt("avatarSize", params.avatarSize);
    }

    outState.putInt("lastFocusId", lastFocusId);

    // The current server names are saved so that a restored process uses the same endpoints.
    outState.putString("servernameapi", SongtreeUrl.GetApi());
    outState.putString("servernameweb", SongtreeUrl.GetWeb());
    outState.putString("servernameupload", SongtreeUrl.GetUpload());
  }

  /**
   * With saved state, the parameters are decoded and one page is rebuilt, and the method then
   * returns. Without it, the back stack head is shown, or the wizard or the default list. The
   * player panel is set up only in the second path.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState)  {
    Log.d("","PLAYSERV - on view created");

    if (savedInstanceState != null) {
      Log.d("Serialization", "Restoring instance state");
      SongtreeApi.SongListParams params = new SongtreeApi.SongListParams();
      // Ordinals index values(), so an ordinal that is missing from the bundle becomes 0 and
      // selects the first constant.
      params.type = SongType.values()[savedInstanceState.getInt("filtertype")];
      // -1 marks a missing sort, and params.sort is then left at its default.
      int sortTemp = savedInstanceState.getInt("songsort", -1);
      if (sortTemp != -1) {
        params.sort = SongSort.values()[sortTemp];
      }
      params.filter = SongFilter.values()[savedInstanceState.getInt("songfilter")];
      params.filterValue = savedInstanceState.getString("songfilterstring");
      params.pagingStart = savedInstanceState.getInt("pagingstart");
      params.pageSize = savedInstanceState.getInt("pageSize");
      params.avatarSize = savedInstanceState.getInt("avatarSize");
      int lastFocusTemp = savedInstanceState.getInt("lastFocusId");
      boolean tempShowingFragment = savedInstanceState.getBoolean(StateShowingWizardFragment);
      boolean tempShowCoverlist = savedInstanceState.getBoolean(StateShowingCover);
      // A saved None page is treated as the song list.
      Page pageTag = Page.values()[savedInstanceState.getInt("pagetag")];
      if(pageTag == Page.None) {
        pageTag = Page.SongList;
      }

      String serverNameTempApi = savedInstanceState.getString("servernameapi");
      String serverNameTempWeb = savedInstanceState.getString("servernameweb");
      String serverNameTempUpload = savedInstanceState.getString("servernameupload");

      // A non-empty saved name replaces the current server setting; a saved upload name also marks
      // the server list as downloaded.
      if(serverNameTempApi.length()>0) {
        SongtreeUrl.SetApiString(serverNameTempApi);
      }
      if(serverNameTempWeb.length()>0) {
        SongtreeUrl.SetWebString(serverNameTempWeb);
      }
      if(serverNameTempUpload.length()>0) {
        SongtreeUrl.SetUploadString(serverNameTempUpload);
        SongtreeUrl.SetServerDownloaded(true);
      }

      SongListView songListView = (SongListView) FindView(Page.SongList);
      Log.d("Serialization", "showingFragmentTemp: " + (tempShowingFragment ? "true" : "false")
          + " showCoverlistTemp: " + (tempShowCoverlist ? "true" : "false"));
      // Either overlay flag brings back the wizard and not the cover list.
      if (tempShowingFragment || tempShowCoverlist) {
        ShowSongtreeWizard();
      }
      else {
    	Log.d("REQUESTDEBUG", "Restoring view");
    	// Only Notifications, MyProfile and SongFocus are restored by name; any other page becomes
    	// the song list with the saved parameters.
    	if (pageTag == Page.Notifications) {
            LoadNotificationsPage();
          }
        else if (pageTag == Page.MyProfile) {
         	ShowMyProfile();
         }
        else if (pageTag==Page.SongFocus){
            ShowSongFocus(lastFocusTemp);
        }
        else {
          ShowSongList(params.sort, params.filter, params.filterValue, params.type);
        }
      }
    }
    else {
      Log.d("Serialization", "Instance state is null");
    }

    // A restore skips the default setup below, including SetupPlayerViewPanel.
    if(savedInstanceState!=null)	{
		  Log.d("Serialization", "Restoring from saved instance, skipping setup"); 
      return;
    }
    
    // On a fresh start, an entry seeded by initializeContent, or left in the retained back stack,
    // is shown first. Otherwise the Songtree build opens the wizard and asks for login when there
    // is no token, and other builds show the default song list.
    if (!CheckReloadBackStackHead()) {
      if (DiapasonApp.IsSongtree()) {
        ShowSongtreeWizard();
        if (!SongtreeApi.HaveUserToken())
        	communityListener.ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login, true);
      } else {
        LoadSongsPage();
      }        
    }

    // Shows or hides the player panel to match the current player.
    SetupPlayerViewPanel();    
  }
  
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  private boolean CheckReloadBackStackHead() {
    if (backStack.isEmpty()) return false;
    
    return ReloadView(backStack.get(backStack.size() - 1));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d("","PLAYSERV - on create view");
    // The inflated layout holds content_view and audio_player_panel, which the rest of the class
    // looks up by id.
    View view = inflater.inflate(R.layout.songtree_content, container, false);
    
    return view;
  }
    
  /**
   * Builds a spinner dialog with no title and a transparent background that a touch outside does
   * not cancel; the window feature is requested before the dialog is shown, as Android requires.
   */
  private void SetupProgress() {
    progress = new ProgressDialog(getActivity(), R.style.TransparentProgress);
    progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
    progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    progress.setIndeterminate(true);
    progress.setCanceledOnTouchOutside(false);
    progress.setOnDismissListener(new DialogInterface.OnDismissListener() {            
      @Override public void onDismiss(DialogInterface dialog) {
      }
    });
  }
  
  private void ShowProgress() {
    if (progress != null) progress.show();
  }
  
  private void HideProgress() {
    if (progress != null && progress.isShowing()) progress.dismiss();
  }

	@Override
	public void OnTopUserListReceived(UserProfileView view, List<SearchResult> list) {
		// The top-artist flag makes ShowFilterView build a dedicated results view.
		ShowFilterView(list, "Top Artists", true);
	}

	@Override
	public void OnGoToInboxClicked() {
		ShowMessages();
	}

	/**
	 * Going back from message info returns to the inbox list.
	 */
	@Override
	public void OnMessagesBackToInfoClicked() {
		ShowMessages();
	}

	@Override
	public void OnMessagesInfoClicked(MessagesFeedInfoView messageFeedView) {
		// Opens a conversation with the sender shown in the feed entry.
		ShowConversation(messageFeedView.getSenderId(), messageFeedView.getFriendName());
	}

	@Override
	public void OnMessageClicked(MessageInfoView messageFeedView) {}

	@Override
	public void OnFollowersListClicked(UserProfileView view) {
		// The title is built from the screen name, for example "Ann's followers".
		String title = view.GetUserInfo().screenname + "'s followers";						
		ShowFilterView(view.GetFollowers().GetResults(), title);
	}

	@Override
	public void OnFollowingListClicked(UserProfileView view) {
		String title = view.GetUserInfo().screenname + " is following";						
		ShowFilterView(view.GetFollowing().GetResults(), title);
	}

	@Override
	public void OnGoToMessagesClicked(String userName, int id) {
		ShowConversation(id, userName);
	}

	@Override
	public void OnSongFilterSelected(String value, SongFilter filter, boolean isLoops) {
		// Filter selections list songs by date, as Loops or Normal songs depending on the page
		// they came from.
		ShowSongList(SongSort.Date, filter, value, isLoops ? SongType.Loops : SongType.Normal);
	}

	@Override
	public void OnInviteEvent(InviteView view, InviteView.Event action) {
		// Goes back only when the completed invite view is the one on screen.
		if (action == InviteView.Event.InvitationCompleted) {
			if (view == FindView(R.id.content_view)) {
				OnBackPressed();
			}			
		}		
	}

	@Override
	public void OnCommentAvatarClicked(CommentInfo comment) {
		ShowUserProfile(comment.senderId);
	}

	/**
	 * Started cancels any pending hide and shows the panel; Stopping and Pausing schedule a hide
	 * 2.5 seconds later, so playback that resumes within that time keeps the panel visible.
	 */
	@Override
	public void OnAudioPlayerEvent(AudioPlayer player, AudioPlayer.Event event, SongInfo song) {
				
    if (getView() == null) return;
    
    switch (event) {
    	
      case Started : 
        CancelPlayerViewHiding();    	
        getView().findViewById(R.id.audio_player_panel).setVisibility(View.VISIBLE);        
        break;
        
      case Stopping :
      case Pausing :
        HidePlayerViewDelayed();        
        break;
        
      default: break;
    }  
  }

	@Override
	public void OnAudioPlayerViewEvent(AudioPlayerView playerView, AudioPlayerView.Event event) {
		// Panel events are ignored when nothing is playing, so each branch has a song to act on.
		if (GetPlayer() != null && GetPlayer().GetPlayingSong() != null) {
			switch (event) {
				case Overdub: OnRecClicked(GetPlayer().GetPlayingSong()); break;				
				case Avatar:  ShowUserProfile(GetPlayer().GetPlayingSong().memberId); break;
				case Panel:   ShowSongFocus(GetPlayer().GetPlayingSong().id); break;
			}
		}		
	}
	
	/**
	 * Binds the panel to the current player and shows it only while that player is playing; with
	 * no player, the panel is hidden and cleared.
	 */
	private void SetupPlayerViewPanel() {
		
		if (getView() == null) return;
		
		AudioPlayerView playerPanelView = (AudioPlayerView) getView().findViewById(R.id.audio_player_panel);						
		
		if (GetPlayer() == null) {
			playerPanelView.setVisibility(View.GONE);
			playerPanelView.SetPlayer(null);
			return;
		}
		
		playerPanelView.SetPlayer(GetPlayer());
		playerPanelView.SetListener(this);
			
		if (GetPlayer().IsPlaying()) {
			playerPanelView.setVisibility(View.VISIBLE);
		}
		else {				
			playerPanelView.setVisibility(View.GONE);
		}				
	}
	
	private void UpdatePlayerInChildrenViews() {
	}
	
	/**
	 * Created in onCreate on the main looper, so the hide runnable can touch views; it is null
	 * before onCreate, which HidePlayerViewDelayed and CancelPlayerViewHiding allow for.
	 */
	private Handler hidePlayerPanelHandler;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hidePlayerPanelHandler = new Handler(Looper.getMainLooper());
	}
	
  /**
   * The fragment instance is retained while its views are not, so stored views from the old
   * hierarchy are dropped and the player is released; SetPlayer must be called again after the
   * view is rebuilt.
   */
  @Override public void onDestroyView() {
		super.onDestroyView();
		ClearRecycledViews();
		
		ReleaseAudioPlayer();
	}

	/**
	 * Opens the photo picker as a dialog fragment for the given song, passing its current image
	 * id.
	 */
	public void SetSongAvatar(int songid, int existingImageId) {
		FragmentManager fragmentManager = getFragmentManager();
		PickUserPhoto fragment = new PickUserPhoto();
		fragment.songid = songid;
		fragment.existingImageId = existingImageId;
		fragment.show(fragmentManager, "pick_song");				
	}
	
	private Runnable hidePlayerPanel = new Runnable() {
		@Override public void run() {
			
			// The check covers a delayed run that arrives after the view was destroyed.
			if (getView() != null) getView().findViewById(R.id.audio_player_panel).setVisibility(View.GONE);
			
		}
	};	
	
	private void HidePlayerViewDelayed() {
		// Each call posts another delayed hide; CancelPlayerViewHiding removes all of them at
		// once.
		if (hidePlayerPanelHandler != null) hidePlayerPanelHandler.postDelayed(hidePlayerPanel, 2500L);
	}

	private void CancelPlayerViewHiding() {
		// A null token removes every pending callback and message on this handler; hidePlayerPanel
		// is the only one posted in this class.
		if (hidePlayerPanelHandler != null) hidePlayerPanelHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Unregisters first so no more player events arrive, then cancels the pending hide and clears
	 * the panel's player before dropping the reference.
	 */
	private void ReleaseAudioPlayer() {
		
		if (GetPlayer() == null) return;
		
		GetPlayer().RemoveListener(this);
    
    CancelPlayerViewHiding();
    
    if (getView() != null) {    
      ((AudioPlayerView)getView().findViewById(R.id.audio_player_panel)).SetPlayer(null);
    }
    
    player = null;
    
	}
	
	/**
	 * Dropping the stored views means the next visit to each page builds a new view.
	 */
	private void ClearRecycledViews() {
		storedViews.clear();
	}
}
