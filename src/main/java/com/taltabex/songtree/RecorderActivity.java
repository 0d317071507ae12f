/*
 * Hosts the recorder fragment in the activity's content view. onCreate and onResume find the
 * fragment by tag or create it, and onPause removes it again. When the fragment's view comes up,
 * the parent song from the launching intent is set up and the user and parent-song avatars are
 * loaded. Pressing back removes the fragment and opens the review screen unless the selected take
 * is empty. It also sets a flag, so the activity finishes once the fragment's view is destroyed.
 */
package com.taltabex.songtree;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.FileUtils;
import com.taltabex.common.Intents;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.studio.FragmentViewListener;
import com.taltabex.studio.Transport;
import com.taltabex.studio.nTrackFragment;

public class RecorderActivity extends nTrackBaseActivity implements FragmentViewListener  {

    private static final String TAG = "Songtree Recorder Activity";
    /**
     * Static, so it is shared across instances; a back press sets it to true.
     */
    public static boolean mergeMode = true;
    FrameLayout container = null;
    protected nTrackFragment recFrag = null;
    Intent theIntent = null;
    /**
     * Set by a back press, so that the next teardown of the fragment view finishes this activity.
     */
    protected boolean createNextActivity = false;
    public static final String RECORDER_TAG = "the_recorder";
    
    /**
     * Runs from OnFragmentViewDestroyed. A removal from onPause alone leaves the flag false, so
     * the activity stays open.
     */
    public void CheckCreateNextActivity() {
        
        if (createNextActivity) {
            
            createNextActivity = false;
            
            finish();
            
        }
        
    }

    @Override
    public void ShowEffectBox(int effectType) {
        
    }

    @Override
    public void OnFragmentViewCreated(Fragment f, View view, ViewParent vp) {

        Log.i(TAG, "SNG -  Songtree Recorder activity: OnFragmentViewCreated(f)");

        // theIntent is null after a restore, so the parent song set up here comes only from a
        // fresh launch.
        SongtreeUtils.SetupParentSong(theIntent, isSimpleRecorder());

        // Removing the song extras means a later view creation from the same intent does not find
        // them again.
        if (null != theIntent) {
            
            theIntent.removeExtra("Songtree_intent_extra_song_json_info");
            
            theIntent.removeExtra("Songtree_intent_extra_song_filename");
            
        }
        
        SetUserAvatar(SongtreeApi.GetUserAvatar());

        SongInfo song = SongtreeUtils.LoadParentSongInfo();

        // With a parent song, its avatar downloads through apiListener. Without one, the saved
        // avatar and the fragment's parent avatar are both set to empty.
        if (song != null) {

            Log.i(TAG, " SNG - set parent avatar: " + song.avatar);

            FileUtils.getFileNameWithoutPath(song.avatar);

            SongtreeApi.GetImage(song.avatar, song.id, apiListener);

        } else {

            Log.i(TAG, " SNG - set no parent avatar");

            SongtreeUtils.SaveParentDownloadedAvatar("");

            SetParentAvatar("", false);

        }

        AfterFragmentCreated();
        
        Log.i("", "   SNG - on fragment view created over");

    }

    public void AfterFragmentCreated() {
        
        
        
    }

    @Override
    public void OnFragmentViewDestroyed(Fragment f) {
       
        apiListener.CancelAllRequests();
        
        CheckCreateNextActivity();
        
    }
    
    @Override
    public boolean WantAds() {
        
        return false;
        
    }

    public void SetParentAvatar(String parentAvatarCacheFileName, boolean fromDownloader) {

        ((RecorderFragment)GetRecorderFragment()).SetParentAvatar(parentAvatarCacheFileName);

    }

    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {

        @Override
        public void OnImageReceived(boolean result, String path, int imageId) {

            // A failed download still goes on to save and show whatever path came back, with null
            // turned into an empty string.
            if (!result) {

                QuickAlert.Simple("Error getting parent song profile picture");

            }

            if (path == null) {
                
                path = "";
                
            }

            SongtreeUtils.SaveParentDownloadedAvatar(path);

            SetParentAvatar(path, true);

        }

        @Override
        public void OnRequestCancelled(SongtreeApi.SongtreeAsyncRequest request) {
        }
        
        @Override
        public void OnLoginRequestCompleted(LoginResult result) {
            
            // Holds the details shown in the error alert; it stays as the text null when no result
            // arrived.
            String r = "null";
            
            if (null != result) {
                
                r = "name: " + result.screenName + "\n" + 
                        "tok:" + result.token +  "\n" + 
                        "err: " + result.errorCode + "\n" + 
                        "err desc: " + result.errorDescription;
                
            }
            
            // Success needs a non-null result that is flagged valid.
            if ((null != result) && result.valid) {
                
                QuickAlert.Toast("Login successful!");
                
            } else {
                
                QuickAlert.Info("Login error", "Login error, please retry. If the issue persists, please contact us. Details: \n" + r);
                
            }
         
            
        }

    };

    public nTrackFragment CreateRecorderFragment() {

        return RecorderFragment.Create();
        
    }

    public void SetUserAvatar(String avatar) {

        RecorderFragment f = (RecorderFragment) GetRecorderFragment();
        
        f.SetUserAvatar(avatar);
        
    }

    public nTrackFragment GetRecorderFragment() {

        return recFrag;
        
    }

    public boolean wantRemoveNativeFragment() {
        return true;
    }

    /**
     * The fragment is removed through its own manager, and DoRemoveNativeFragments lets subclasses
     * add more removals to the same transaction. commitAllowingStateLoss lets the commit go
     * through even after the activity state is saved.
     */
    public void RemoveNativeFragment() {

        if (recFrag == null) {
            return;
        }

        FragmentManager fm = recFrag.getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.remove(recFrag);

        DoRemoveNativeFragments(ft);

        ft.commitAllowingStateLoss();

        // Null makes a second call a no-op until the fragment is set again.
        recFrag = null;

    }

    public void DoRemoveNativeFragments(FragmentTransaction ft) {}
    
    @Override
    public void OnSongBeforeOpen() {
        
    }
    
    @Override
    public void OnSongBeforeClose() {
        
    }

    @Override
    public void onBackPressed() {
        
        // A back press restores take mode and merge mode before leaving.
        SongtreeUtils.SetTakeMode(true);
        
        RecorderActivity.mergeMode = true;
        
        boolean emptyTake = SongtreeUtils.IsSelectedTakeEmpty();
        
        // When the fragment is removable, back does not leave directly. The review screen opens
        // for a non-empty take, and finishing waits until the fragment's view is destroyed.
        if(wantRemoveNativeFragment()) {
            
            if (!emptyTake) {
            
                Intent inte = new Intent(this, ReviewRecordingActivity.class);

                startActivity(inte);
                
            }
            
            createNextActivity = true;
            
            RemoveNativeFragment();
            
        } else {

            super.onBackPressed();         
            
        }

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    { 
        // After the share-link flow, the invite view is shown if it can be; otherwise the
        // song-uploaded step runs.
        if(Intents.ShareLinkActivityResult == requestCode) {
            
            if (!InviteView.PrepareShow(this, SongtreeCommunityFragment.lastUploadedSongId)) {
                
                SongtreeCommunityFragment.OnSongUploaded(this);
                
            }
            
        }
        
        // A login dialog, if one is showing, gets the result first. When it handles the result,
        // the base class never sees it.
        SongtreeLoginDialog slog = (SongtreeLoginDialog) Find("only_one_songtree_login_dialog_at_a_time");
        
        if (null != slog) {
            
            if (slog.HandleActivityResult(requestCode, resultCode, data)) {
                
                return;
                
            }
            
        }
        
        super.onActivityResult(requestCode, resultCode, data);
        
    }
    
    public void StartCommunity() {

        Intent intent = new Intent(this, CommunityActivityFullscreen.class);

        startActivity(intent);

    }

    public void CheckOnCreate() {
        
        
    }
    
    public boolean isSimpleRecorder() {
        
        return false;
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        if (!CreateOk()) {

            return;

        }

        Log.e(TAG, "SNG - ******************************");
        Log.e(TAG, "SNG - * RECORDER activity onCreate *");
        Log.e(TAG, "SNG - ******************************");

        CheckOnCreate();

        // A fresh launch keeps the intent for OnFragmentViewCreated. After a restore, the fragment
        // is looked up by tag and the intent dropped, so the parent song is not set up again.
        if (savedInstanceState == null) {

            Log.i(TAG, "SNG - activity oncreate: " + "brand new");

            theIntent = getIntent();
            
        } else {

            Log.i(TAG, "SNG -  activity oncreate: " + "after rotation...");

            recFrag = (RecorderFragment) Find(RECORDER_TAG);
            
            theIntent = null;

        }

        if (recFrag == null) {

            recFrag = CreateRecorderFragment();
            
        }

        recFrag.AddListener(this);

        AddRecorderFragment();
        
        // Because wantRemoveNativeFragment returns true here, take mode starts false.
        SongtreeUtils.SetTakeMode(wantRemoveNativeFragment() == false);
        
        Transport.Rewind();

    }
    
    public void AddRecorderFragment() {
        
        getFragmentManager().beginTransaction().
                add(android.R.id.content, 
                        recFrag, RecorderActivity.RECORDER_TAG).
                        commitAllowingStateLoss();
        
    }
    
    @Override
    public void onDestroy() {
        
        if (null != GetRecorderFragment()) {
            
            GetRecorderFragment().RemoveListener(this);
            
        }
        
        super.onDestroy();
        
    }

    @Override
    public void onPause() {
        
        // The fragment is removed on every pause and added back in onResume. Unless back set
        // createNextActivity, the teardown does not finish the activity.
        RemoveNativeFragment();
        
        super.onPause();

    }

    @Override
    public void onResume() {
        
        super.onResume();
        
        // Nothing is rebuilt when CreateOk fails.
        if (!CreateOk()) {
            
            return;
            
        }
        
        AudioDevice.ApplyFastPathSettingsNow();
        
        // After onPause removed the fragment, the tag lookup can come back empty; then a new
        // fragment is created, registered and added.
        recFrag = (nTrackFragment) Find(RECORDER_TAG);
        
        if (recFrag == null) {
            
            recFrag = CreateRecorderFragment();
            
            recFrag.AddListener(this);
            
            AddRecorderFragment();
            
        }
        
    }

    @Override
    public void onStart() {

        super.onStart();
        
        AnalyticsTracker.SendScreenView("Recorder Activity");
        
    }
    
    @Override
    public void ShowLatencyEstimationDialog(boolean on) {
        
        // Latency dialogs go through the fragment's helper, and nothing happens when it has none.
        RecorderHelper helper = ((RecorderFragment) recFrag).GetHelper();
        
        if (null != helper) {
            
            helper.ShowLatencyEstimator(this, on);
            
        }
        
    }

    @Override
    public void DismissLatencyEstimationDialog() {
        
        RecorderHelper helper = ((RecorderFragment) recFrag).GetHelper();
        
        if (null != helper) {
            
            helper.DismissLatencyEstimationDialog();
            
        }
        
    }
    
    @Override
    public void OnLatencyEstimationRefused() {
        
        // Refusing the latency estimate starts recording straight away.
        Transport.StartRecord();
        
    }

}
