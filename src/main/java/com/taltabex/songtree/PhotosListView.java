/*
 * Shows a member's photos as square tiles in a FlowLayout inside a vertical scroll view. DoInit
 * must run first, since it creates the container that every other method adds to or clears. A
 * search stores the id, puts up a spinner tile and asks SongtreeApi for the user's photos. The
 * response replaces the grid with an optional add-photo cell and requests every thumbnail, and
 * each downloaded image becomes a tile. Tapping a tile either sets it as a song's avatar or opens
 * an enlarged popup, and a shared delegate list lets avatar uploads elsewhere refresh the grid
 * while the view is attached.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class PhotosListView extends ScrollView {
    
    public static class PhotosListener {
        
        public void  OnAddPhoto(int assetId) {}
        
    }
    
    /**
     * Static, so it is shared by every instance. The add-photo cell reports taps here with the
     * current id, and a tap does nothing while this is null.
     */
    public static PhotosListener photosListener = null;

    
    public interface PhotosDialogListener {
        
        void OnSongAvatarUpdated();
        
    }
    
    public PhotosDialogListener dialogListener;
    
    /**
     * -1 means plain gallery mode. Any other value is the song id whose avatar a tile tap will
     * set; it also hides the add-photo cell and switches how tiles are sized.
     */
    public int pickingPhotoForSong = -1;
    
    /**
     * The tile with this id gets the picture badge, which wins over the main-image badge when both
     * ids match.
     */
    public int existingImageId = -1;
    
    protected FlowLayout container = null;

    /**
     * Receives both the photo list and each thumbnail. CancelAllRequests on it drops pending work
     * when a new search starts or the view detaches.
     */
    protected SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        
        @Override
        public void OnImageReceived(boolean success, String path, int assetId) {
       
            if (success) {

                AddView(assetId, path);
                
            }
            
        }
        
        @Override
        public void OnPhotosResponse(String url, int size, List<SearchResult> list) {
           
            OnSearchResponse(SongtreeApi.SearchAction.Song, url, "", list);
            
        }
        
        @Override
        public void OnSearchResponse(SongtreeApi.SearchAction action, String url, String content, List<SearchResult> list) {
            
            // A null list leaves the current tiles, including the spinner, in place.
            if (null == list) {
                
                return;
                
            }
            
            // Clearing here also removes the spinner tile that CallServerApi put at index 0.
            Clear();
            
            results = list;
            
            // If several results are flagged as main, the last one in the list wins.
            for (int i = 0; i < results.size(); i++) {
                
                if (results.get(i).isMainImage) {
                    
                    mainImageId = results.get(i).id;
                    
                }
                
            }
            
            // The add-photo cell goes in before any thumbnail arrives, so AddView's
            // insert-before-last keeps it at the end of the grid.
            AddExtraItems();
            
            GetAllAvatars();
            
        }
          
    };
    
    /**
     * Null before the first response and after every Clear.
     */
    List<SearchResult> results;
    
    /**
     * Id of the member last searched; it is also passed to OnAddPhoto and reused by Refresh.
     */
    int theId = -1;
    
    int mainImageId = -1;
    
    ProgressBar loadingSpinner;
    
    RelativeLayout spinnerLayout;
    
    public boolean isMyProfile = false;
    
    private BigAvatarPopup bigAvatar = null;
    
    private String bigAvatarPath = null;
    
    /**
     * Id for which a spinner tile was last added. CallServerApi adds a new spinner only when the
     * id changes, so resetting this to -1 forces one.
     */
    int lastMemberId = -1;
    
    SongtreeApi.SearchAction searchType;
    
    AvatarDelegate myDelegate;
            
    public PhotosListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);  
    }

    public PhotosListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PhotosListView(Context context) {
        super(context);
    }
    
    /**
     * Dismisses any open popup before making a new one, so only one enlarged image is showing. The
     * dismiss listener clears the field, which the full-res download callback checks before
     * touching the popup.
     */
    private void InitBigAvatar() {
        
        if (bigAvatar != null) {

            bigAvatar.dismiss();
            
        }

        bigAvatar = new BigAvatarPopup(getContext(), isMyProfile);

        bigAvatar.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override 
            public void onDismiss(DialogInterface dialog) {
                
                bigAvatar = null;
                
            }
            
        });

    }
    
    public void AddExtraItems() {
        
        // Only your own profile, outside song-avatar picking, gets the tappable add-photo cell.
        if (isMyProfile && (-1 == pickingPhotoForSong)) {
  
            TextView cell = new TextView(getContext());
            
            cell.setText(R.string.AddPhoto);
            
            cell.setGravity(Gravity.CENTER);
            
            cell.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
            
            cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
            
            int s = GetImageSize();
            
            cell.setLayoutParams(new FlowLayout.LayoutParams(s, s));
            
            cell.setBackgroundColor(getResources().getColor(R.color.songtree_main_dark));
            
            cell.setOnClickListener(new View.OnClickListener() {
                                
                @Override
                public void onClick(View view) {
                
                    if (null != photosListener) {
                        
                        photosListener.OnAddPhoto(theId);
                        
                    }
                    
                }
                
            });
            
            container.addView(cell);
        
        }
    
    }
    
    /**
     * In gallery mode three tiles fill a row: a 900-pixel-wide view gives 300. When picking for a
     * song, tiles are 40% of the shorter screen side, e.g. 432 on a 1080 by 1920 screen. getWidth
     * is 0 before layout, which would give 0-sized gallery tiles.
     */
    public int GetImageSize() {
        
        if (pickingPhotoForSong == -1) {
            
            return getWidth() / 3;
         
        }
              
        return (int)(Math.min(RenderingUtils.GetScreenWidth(), RenderingUtils.GetScreenHeight()) * 0.4);
        
    }
    
    /**
     * Upper bound used by GetAllAvatars; MAX_VALUE means every result is requested.
     */
    public int GetMaxImages() {
        
        return Integer.MAX_VALUE;
        
    }
    
    public void AddView(final int imageid, final String path) {
        
        // Tiles are tagged with the boxed id, so a thumbnail that arrives twice for the same id
        // adds only one tile.
        if (findViewWithTag(imageid) != null) {
            
            return; 
            
        }
               
        RelativeLayout rl = new RelativeLayout(getContext());
                
        ImageView imageTile = new ImageView(getContext());
        
        int s = GetImageSize();
        
        imageTile.setTag(imageid);
        
        imageTile.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View view) {
                
                // In picking mode the tap sends the tapped id as the song's avatar. Once the
                // server answers, it notifies the dialog listener and every registered avatar
                // delegate, which includes this view's own delegate while it is attached.
                if (pickingPhotoForSong != -1) {

                    int avatarId = imageid;
                    
                    SongtreeApi.SetSongAvatar(
                            getContext(),
                            pickingPhotoForSong, avatarId,
                            SongtreeApi.GetUserToken(), 
                            new SongtreeApi.RequestListener() {
                                
                                @Override
                                public void OnGenericRequestResult(String[] values, String content) {
                    
                                    if (null != dialogListener) {
                                        
                                        dialogListener.OnSongAvatarUpdated();
                                        
                                    }
                                    
                                    for (AvatarDelegate delegate: SongtreeCommunityFragment.avatarDelegate) {
                                        
                                        delegate.OnAvatarUploadedDelegate();
                                        
                                    }
                                    
                                }
                                
                            }
                    );
                    
                    return;
                    
                }
                
                // Reads the id back from the tag, which was set to imageid above.
                ShowBigAvatar(path, (int)view.getTag());
                
            }
            
        });
        
        // Missing paths, and the literal text null, show the default avatar instead of loading a
        // URI.
        if ((path == null) || path.isEmpty() || path.equalsIgnoreCase("null")) {
            
            imageTile.setImageResource(R.drawable.default_avatar);
            
        } else {
        
            imageTile.setImageURI(Uri.parse(path));        
                  
        }
        
        imageTile.setClickable(true);

        rl.addView(imageTile, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
          
        // Adds a font icon badge in the bottom-right corner for the existing image or the main
        // image.
        if ((imageid == existingImageId) || (imageid == mainImageId)) {
        
            TextView badgeIcon = new TextView(getContext());
            
            if (imageid == existingImageId) {
                
                badgeIcon.setText(R.string.fa_picture_o);
                
            } else {
                
                badgeIcon.setText(R.string.fa_user);
                
            }
            
            badgeIcon.setTypeface(Font.Awesome(getContext()));
            
            badgeIcon.setTextSize(26);
            
            badgeIcon.setTextColor(getContext().getResources().getColor(R.color.songtree_main));
            
            badgeIcon.setPadding(2, 2, RenderingUtils.DipToPix(6), 
                    RenderingUtils.DipToPix(3));
            
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            
            rl.addView(badgeIcon, rlParams);
            
        }
        
        // Inserting at childCount - 1 puts the tile before the current last child, which keeps the
        // add-photo cell last. On an empty container the index is -1, and addView appends.
        int at = container.getChildCount() - 1;
        
        rl.setLayoutParams(new FlowLayout.LayoutParams(s, s));
        
        container.addView(rl, at);
                  
    }
    
    /**
     * Removes every tile, the spinner and the add-photo cell. Results also goes null, so
     * GetFullResFromId must not run until the next response arrives.
     */
    public void Clear() {
        
        results = null;
        
        container.removeAllViews();
                 
    }
    
    public void DoInit() {
        
        setClickable(true);
        
        setHorizontalScrollBarEnabled(false);
                
        results = null;
                
        container = new FlowLayout(getContext());
      
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        container.setLayoutParams(flp);
        
        // Taps on empty grid space are forwarded as clicks on the scroll view itself.
        container.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                
                performClick();
                
            }   
            
        });
                
        addView(container, flp);
        
        setOverScrollMode(OVER_SCROLL_NEVER);
        
    }

    /**
     * An id of -1 is ignored. Earlier requests are cancelled and the grid cleared before the new
     * request goes out.
     */
    public void PerformSearch(SongtreeApi.SearchAction type, int id) {
        
        if (-1 == id) {
            
            return;
            
        }
        
        searchType = type;
        
        theId = id;

        apiListener.CancelAllRequests();
        
        Clear();
        
        CallServerApi(type, theId);
        
    }
    
    /**
     * Resetting lastMemberId makes CallServerApi show the spinner again for the same id.
     */
    public void Refresh() {
        
        lastMemberId = -1;
        
        apiListener.CancelAllRequests();
        
        Clear();
        
        CallServerApi(SongtreeApi.SearchAction.Song, this.theId);
        
    }
    
    /**
     * The spinner tile becomes the first child, sized like a thumbnail, and stays until
     * OnSearchResponse clears the grid.
     */
    public void CallServerApi(SongtreeApi.SearchAction action, int id) {
        
        if (lastMemberId != id) {
            
            lastMemberId = id;
            
            loadingSpinner = new ProgressBar(getContext());
        
            loadingSpinner.setIndeterminate(true);

            FlowLayout.LayoutParams clp = new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            loadingSpinner.setLayoutParams(clp);

            spinnerLayout = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            spinnerLayout.addView(loadingSpinner, rlp);

            int s = GetImageSize();

            container.addView(spinnerLayout, 0, new FlowLayout.LayoutParams(s, s));
            
        }
        
        theId = id;

        SongtreeApi.GetUserPhotos(SongtreeApi.GetUserToken(), id, apiListener);
        
    }
    
    /**
     * Shows the thumbnail at once, then downloads the full-resolution image and swaps it in if the
     * popup is still open. No download starts when the id has no full-res path.
     */
    public void ShowBigAvatar(String path, int imageId) {
        
        InitBigAvatar();
        
        bigAvatar.SetImage(path);
        
        bigAvatar.imageId = imageId;
        
        bigAvatar.show();
        
        String fullres = GetFullResFromId(imageId);
        
        if (fullres.length() > 0) {

            SongtreeApi.GetImage(fullres, imageId, new SongtreeApi.RequestListener() {
            
                @Override
                public void OnImageReceived(boolean success, String path, int id) {
                    
                    if (success && (null != bigAvatar)) {
                        
                        bigAvatar.SetImage(path);
                        
                        bigAvatar.show();
                    
                    }
                    
                }
                
            });

        }
        
    }
    
    /**
     * Linear search of results that returns the empty string when no result has the id; results
     * must be non-null.
     */
    public String GetFullResFromId(int id) {
 
        for (int i = 0; i < results.size(); i++) {

            if (results.get(i).id == id) {

                return results.get(i).avatarFullres;
        
            }
                 
        }
        
        return "";
        
    }
    
    public void GetAllAvatars() {
        
        if (null != results) {
        
            // Each thumbnail request carries the result id, which comes back to OnImageReceived
            // and becomes the tile's tag.
            for (int i = 0; i < results.size() && i < GetMaxImages(); i++) {

                SongtreeApi.GetImage(results.get(i).avatar, results.get(i).id, apiListener);

            }   
            
        }
        
    }
    
    public void ShowContent() {
        
        
    }
    
    public List<SearchResult> GetResults() {
        
        return results;
        
    }
    
    @Override
    public void onAttachedToWindow() {
        
        super.onAttachedToWindow();
        
        // Registers a delegate in the shared static list so that an avatar upload anywhere
        // refreshes this grid. It is removed again on detach.
        myDelegate = new AvatarDelegate() {

            @Override
            public void OnAvatarUploadedDelegate() {
                
                Refresh();
                
            }
            
        };

        SongtreeCommunityFragment.avatarDelegate.add(myDelegate);
      
        if ((-1 != theId) && (null == results)) {
            
            ShowContent();
            
        }
    
    }

    @Override
    public void onDetachedFromWindow() {
        
        // Cancels pending requests before clearing, and resets lastMemberId so the next load shows
        // the spinner again.
        apiListener.CancelAllRequests();
        
        SongtreeCommunityFragment.avatarDelegate.remove(myDelegate);
        
        Clear();
        
        lastMemberId = -1;
        
        super.onDetachedFromWindow();
        
    }

}
