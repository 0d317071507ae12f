/*
 * Hosts the recorder screen in a fragment and passes its button and lifecycle callbacks on to a
 * RecorderHelper. CreateView builds a full-size RecorderView, whose native methods handle the
 * drawing surface and whose public methods forward actions to the helper or the hosting activity.
 * The view owns the helper, so GetHelper and the avatar setters only act while a view exists. The
 * fragment listens to AudioDevice from onCreate to onDestroy and forwards device changes to the
 * helper, which closes any open latency estimator. onDestroyView does the same before it drops the
 * view reference.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.NativeView;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.studio.nTrackFragment;

import java.io.File;
import java.util.List;

public class RecorderFragment extends nTrackFragment implements AudioDevice.AudioDeviceListener {
    public static final String TAG = "Songtree recorder fragment";

    private RecorderView recView = null;

    /**
     * Surface callbacks go to native code. The public methods cast getContext() to Activity or
     * nTrackBaseActivity, so the view must be built with the hosting activity as its context.
     */
    public static class RecorderView extends NativeView {
        RecorderView(Context context_) {
            super(context_);
        }

        RecorderHelper helper = new RecorderHelper();

        protected native long OnSurfaceCreated1(Surface surface, int w, int h, int nflags);

        public long OnSurfaceCreated(Surface surface, int w, int h, int nflags) {
            return OnSurfaceCreated1(surface, w, h, nflags);
        }

        public native void OnSurfaceDestroyed(long nativeViewHandle);

        public native long OnSurfaceChanged(Surface surface, int w, int h, int nflags, long native_view_handle);

        /**
         * When song setup completes, the latency check runs, and that check may open the latency
         * estimator.
         */
        public void OnSongSetupCompleted() {
            Log.i(TAG, "SNG - fragment - On song setup completed...");
            helper.OnSongSetupCompleted(getContext());
        }

        /**
         * Runs once the native view exists. It re-applies any non-empty avatar paths held in the
         * fields, so a path stored before creation is still shown.
         */
        @Override
        public void AfterNativeViewCreated() {
            if (userAvatarPath != null && userAvatarPath.length() > 0) {
                DoSetUserAvatar(userAvatarPath);
            }
            if (parentAvatarPath != null && parentAvatarPath.length() > 0) {
                DoSetParentAvatar(parentAvatarPath);
            }
        }

        public void onTakeModeClicked()
        {
            ((nTrackBaseActivity)getContext()).ShowTakeMode();
        }

        /**
         * Returns false when the check opened the latency estimator, and true when no estimation
         * was started.
         */
        public boolean checkLatency()
        {
            return helper.CheckLatency(getContext());
        }

        /**
         * The hosting activity is finished before the community activity starts, so Back does not
         * return to this recorder.
         */
        public void OnCommunityButtonClicked() {
            Intent intent = new Intent(getContext(), CommunityActivityFullscreen.class);
            ((Activity) getContext()).finish();
            getContext().startActivity(intent);
        }

        public void OnMetronomeButtonClicked() {
            helper.ShowMetronome(getContext());
        }

        public void OnShareButtonClicked() {
            SongtreeCommunityFragment.OnShareButtonClicked(getContext(), "Recorder");
        }

        public void OnSettingsClicked() {
            ((nTrackBaseActivity) getContext()).ShowAudioSettingsDialog(true);
        }

        String userAvatarPath;
        String parentAvatarPath;
        public native void DoSetUserAvatar(String path);
        /**
         * The path is kept so that AfterNativeViewCreated can apply it again once the native view
         * has been created.
         */
        public void SetUserAvatar(String path) {
            userAvatarPath = path;
            DoSetUserAvatar(path);
        }

        public native void DoSetParentAvatar(String path);
        public void SetParentAvatar(String path) {
            parentAvatarPath = path;
            DoSetParentAvatar(path);
        }

        /**
         * Opens the shared file browser with filter value 2. On confirm, the browser is removed
         * first and the chosen files are then imported through the helper. On cancel, the browser
         * is only removed.
         */
        public void SongtreeImportAudioFile() {
            final Activity pthis = (Activity) getContext();
            helper.OpenFileBrowser(pthis, 2, new FilebrowserFragment.FilebrowserListener() {
                @Override
                public void OnFilebrowserCancel(FilebrowserFragment dialog) {
                    helper.CloseFileBrowser(pthis);
                }

                public void OnFilebrowserConfirm(FilebrowserFragment dialog, List<File> selectedFiles, FilebrowserFragment.SeparateStemsMode separateStemsMode) {
                    helper.CloseFileBrowser(pthis);
                    helper.ImportFile(pthis, selectedFiles, separateStemsMode);
                }
            }, null);
        }
    }

    public static RecorderFragment Create() {
        return new RecorderFragment();
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "SONGTREE - recorder fragment createview");
        // getActivity() becomes the view's context, which the view's casts to Activity and
        // nTrackBaseActivity depend on.
        recView = new RecorderView(getActivity());
        recView.SetGesturesEnabled(true);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recView.setLayoutParams(p);
        return recView;
    }

    /**
     * Before CreateView or after onDestroyView there is no view, so the path is dropped rather
     * than queued.
     */
    public void SetUserAvatar(String path) {
        if (recView != null) {
            recView.SetUserAvatar(path);
        }
    }

    public void SetParentAvatar(String path) {
        if (recView != null) {
            recView.SetParentAvatar(path);
        }
    }

    public RecorderHelper GetHelper() {
        return recView != null ? recView.helper : null;
    }

    /**
     * Only a change code of 1 is acted on, and every other code is ignored.
     */
    @Override
    public void OnDeviceChanged(int changed) {
        if (changed == 1) {
            if (recView != null && recView.helper != null) {
                recView.helper.OnDeviceChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "LATEN - Recorder fragment onCreate!");
        AudioDevice.AddListener(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "LATEN - Recorder fragment onDestroy!");
        AudioDevice.RemoveListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "SNG - fragment rec on destroy view...");
        super.onDestroyView();
        if (recView != null && recView.helper != null) {
            Log.i(TAG, "LATEN - ...dismiss latency estimator");
            recView.helper.OnDestroyView();
        }
        // Clearing the reference makes GetHelper return null and turns the avatar setters into
        // no-ops until CreateView runs again.
        recView = null;
    }
}
