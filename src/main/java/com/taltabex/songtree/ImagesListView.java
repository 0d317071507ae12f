/*
 * Shows a horizontal row of small square images without a scroll bar, one image per search result,
 * loaded through callbacks. PerformSearch stores the action and id, cancels pending requests,
 * clears the row and calls CallServerApi. The shared listener then stores the results, lets
 * AddExtraItems add items and requests each result's avatar through GetAllAvatars. AddView inserts
 * each received image and tags it with its token. GetMaxImages, GetImageSizeDip, AddExtraItems,
 * CallServerApi and ShowContent are overridable defaults, and the last three are empty here.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.R;

import java.util.List;

public class ImagesListView extends HorizontalScrollView {

	/**
	 * The scroll view's single child; every image goes into it.
	 */
	protected LinearLayout container=null;
	List<SearchResult> results;
	SongtreeApi.SearchAction searchType;
	/**
	 * Id of the last search; -1 means none, and each constructor starts it there.
	 */
	int theId;
	protected SongtreeApi.RequestListener apiListener;
	
	public ImagesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		results=null;
		container=new LinearLayout(getContext());
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT
				));
		// Taps on the row are forwarded to the scroll view's own click handling. Images are made
		// non-clickable in AddView, so taps on them fall through to this listener.
		container.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				performClick();
			}
		});		
		addView(container);
		
	    apiListener=new SongtreeApi.RequestListener() {
	        @Override
	        public void OnImageReceived(boolean success, String url, int token)
	        {
	        	if(success)
	        	{
	        		AddView(token,url);
	        	}
	        }

			@Override
			public void OnPhotosResponse(String requestId, int restId,
					List<SearchResult> searchResults) 
			{
				// Photo responses take the search path as a Song search with an empty next page.
				this.OnSearchResponse(SongtreeApi.SearchAction.Song, requestId,"", searchResults);
			}

			@Override
			public void OnSearchResponse(SongtreeApi.SearchAction action, String requestId,
					String nextPage, List<SearchResult> searchResults) 
			{			
				// A null list is ignored and the current row stays. Otherwise the row is rebuilt
				// with extra items added first, so the last child already exists when AddView
				// starts inserting images before it.
				if(searchResults==null) return;
				Clear();
				results=searchResults;
				AddExtraItems();
				GetAllAvatars();
			}
	    };
	    
	    theId=-1;
	}

	/**
	 * Same setup as the three-argument constructor; keep all three in step.
	 */
	public ImagesListView(Context context, AttributeSet attrs) {		
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		results=null;
		container=new LinearLayout(getContext());
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT
				));
		container.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				performClick();
			}
		});		
		addView(container);
		
	    apiListener=new SongtreeApi.RequestListener() {
	        @Override
	        public void OnImageReceived(boolean success, String url, int token)
	        {
	        	if(success)
	        	{
	        		AddView(token,url);
	        	}
	        }

			@Override
			public void OnPhotosResponse(String requestId, int restId,
					List<SearchResult> searchResults) 
			{
				this.OnSearchResponse(SongtreeApi.SearchAction.Song, requestId,"", searchResults);
			}

			@Override
			public void OnSearchResponse(SongtreeApi.SearchAction action, String requestId,
					String nextPage, List<SearchResult> searchResults) 
			{			
				if(searchResults==null) return;
				Clear();
				results=searchResults;
				AddExtraItems();
				GetAllAvatars();
			}
	    };
	    
	    theId=-1;
	}
	
	public ImagesListView(Context context) {
		super(context);

		setHorizontalScrollBarEnabled(false);
		results=null;
		container=new LinearLayout(getContext());
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT
				));
		container.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				performClick();
			}
		});		
		addView(container);
		
	    apiListener=new SongtreeApi.RequestListener() {
	        @Override
	        public void OnImageReceived(boolean success, String url, int token)
	        {
	        	if(success)
	        	{
	        		AddView(token,url);
	        	}
	        }

			@Override
			public void OnPhotosResponse(String requestId, int restId,
					List<SearchResult> searchResults) 
			{
				this.OnSearchResponse(SongtreeApi.SearchAction.Song, requestId,"", searchResults);
			}

			@Override
			public void OnSearchResponse(SongtreeApi.SearchAction action, String requestId,
					String nextPage, List<SearchResult> searchResults) 
			{			
				if(searchResults==null) return;
				Clear();
				results=searchResults;
				AddExtraItems();
				GetAllAvatars();
			}
	    };
	    
	    theId=-1;
	}
	
	public List<SearchResult> GetResults()
	{
		return results;
	}
	
	public int GetMaxImages()
	{
		// No cap by default; GetAllAvatars requests at most this many images.
		return Integer.MAX_VALUE;
	}
	
	public int GetImageSizeDip()
	{
		return 30;
	}
	
	public void AddExtraItems()
	{
		
	}
	
	public void Clear()
	{
		results=null;
		container.removeAllViews();
	}
	
	public void AddView(int id,String url)
	{		
		ImageView image=new ImageView(getContext());
		// Both sides are GetImageSizeDip converted to pixels, which is 30dip by default.
		final int totalSize=RenderingUtils.DipToPix(GetImageSizeDip());
		image.setLayoutParams(new LinearLayout.LayoutParams(totalSize, totalSize));
		image.setTag(id);
		// An empty URL or the literal text "null" counts as no picture, so the default avatar is
		// shown.
		if(url==null||url.isEmpty()||url.equalsIgnoreCase("null"))
			image.setImageResource(R.drawable.default_avatar);
		else
			image.setImageURI(Uri.parse(url));
		image.setClickable(false);			
		
		// insert before the last child
		final int pos=container.getChildCount()-1;
		// With 0 children pos is -1, which ViewGroup treats as append. With 3 children pos is 2,
		// so the image lands before the third child.
		container.addView(image,pos);
	}
	
	public void GetAllAvatars()
	{		
		if(results!=null)
		{
			// The loop stops at the smaller of the result count and GetMaxImages: for example, 10
			// results with a max of 4 request 4 images. Images are added as their callbacks
			// arrive.
			for(int i=0;i<results.size()&&i<GetMaxImages();i++)
			{
				SongtreeApi.GetImage(results.get(i).avatar, results.get(i).id, apiListener);
			}
		}
	}
	
	    
    public void CallServerApi(SongtreeApi.SearchAction action, int theId)
    {
    	
    }
    
    public void PerformSearch(SongtreeApi.SearchAction action, int theId)
    {
    	// -1 is the no-id value; in that case the call returns without changing any state.
    	if(-1==theId) return;
     	
    	searchType=action;
    	this.theId=theId;
    	
    	// Pending requests are cancelled and the row is cleared before the new request, so the row
    	// is empty while CallServerApi runs.
    	apiListener.CancelAllRequests();
    	Clear();   
    	
    	CallServerApi(action,theId);
    }
    
    public void ShowContent()
    {
    	
    }
    
    @Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
    	// onDetachedFromWindow clears results, so a view that is attached again with a stored id
    	// calls ShowContent to rebuild its row.
    	if(-1!=theId&&results==null) ShowContent();					
	}
    
    @Override
    public void onDetachedFromWindow() 
    {
    	apiListener.CancelAllRequests();
    	// Clear nulls results as well as removing the images, which is the condition
    	// onAttachedToWindow checks.
    	Clear();
    	super.onDetachedFromWindow();
    }
    
    
    
}
