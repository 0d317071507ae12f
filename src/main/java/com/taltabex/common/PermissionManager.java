/*
 * Requests and caches the audio and storage runtime permissions. requestPermissions refreshes the
 * static cached flags, collects whichever requested permissions are not yet granted and asks the
 * system for them, or reports success at once; the system's answer comes back through
 * onRequestPermissionsResult. The listener of the pending request is kept in
 * audioPermissionListener between these calls, and RequestPermissionsAgain reuses it. A
 * PermissionStateChangeListener, when set, is told to show or close the snackbar and to recheck
 * storage.
 */
package com.taltabex.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.ArrayList;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    /**
     * Every request is sent with code 1, which is the only code onRequestPermissionsResult
     * handles; the change-audio-settings constant shares that value.
     */
    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    private final int MY_PERMISSIONS_CHANGE_AUDIO_SETTINGS = 1;
    private final int MY_PERMISSIONS_EXTERNAL_STORAGE = 2;
    
    /**
     * Static, so shared by all instances; the audio flag is mirrored to native code through
     * SetAudioPermissionGranted.
     */
    private static boolean audioPermissionGranted = false;
    private static boolean storagePermissionGranted = false;
    
    /**
     * The result is 1 when permissions are granted or nothing is left to ask, and 0 for a denial;
     * fromCallback is true only when reported from onRequestPermissionsResult.
     */
    public interface requestPermissionResultListener {
        public abstract void onPermissionResult(int result, boolean fromCallback);
        public abstract boolean wantRetry();
        public abstract Activity getActivity();
    }
    
    public interface PermissionStateChangeListener {
        public abstract void CheckForStorageState();
        public abstract void CheckShowSnackbar(Activity ctx, View view, boolean audioPermissionGranted);
        public abstract void CloseSnackbar();
        public abstract void SetLastShowSnackbar(boolean lastShowSnackbar);
    }
    
    requestPermissionResultListener audioPermissionListener;

    PermissionStateChangeListener permissionStateChangeListener;
    
    /**
     * Time in ms of the last system request, used by the 20 s throttle.
     */
    private long lastAskedPermission = 0;

    CommonUtilities commonUtilities;
    
    public PermissionManager(CommonUtilities commonUtilities_, PermissionStateChangeListener listener_) {
        commonUtilities = commonUtilities_;
        permissionStateChangeListener = listener_;
    }

    public static boolean isAudioPermissionGranted(Context activity) {
        int recordAudioPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        
        return recordAudioPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStoragePermissionGranted(Context activity) {
        int recordStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);        
        return recordStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean GetAudioPermissionGranted() {
        return audioPermissionGranted;
    }
    
    public static boolean GetStoragePermissionGranted() {
        return storagePermissionGranted;
    }
    
    public native void SetAudioPermissionGrantedNative(boolean granted);
    public native void onStoragePermissionGrantedNative();
    
    public void SetAudioPermissionGranted(boolean granted) {
        audioPermissionGranted = granted;
        SetAudioPermissionGrantedNative(granted);
    }

    public void SetPermissionStateChangeListener(PermissionStateChangeListener listener_) {
        permissionStateChangeListener = listener_;
    }

    /**
     * Re-asks with the stored listener, unthrottled and with the snackbar flag true; does nothing
     * when no listener is pending or its activity is finishing or destroyed.
     */
    public void RequestPermissionsAgain(final String[] permissions_snack) {
        
       
        if(audioPermissionListener != null) {
            Activity activity_ = audioPermissionListener.getActivity();

            if(activity_ != null && activity_ != null && !activity_.isFinishing() && !activity_.isDestroyed())
                requestPermissions(activity_, audioPermissionListener, permissions_snack, false, true);
        
        }
    }
    
    public void requestPermissions(final Activity ctx, requestPermissionResultListener listener, final String[] permissions, boolean preventDublicate, boolean lastShowSnackbar) {
        // The cached flags are refreshed from the real state on every call, even when nothing is
        // requested.
        SetAudioPermissionGranted(isAudioPermissionGranted(ctx));
        storagePermissionGranted = isStoragePermissionGranted(ctx);
        
        // A null or empty list counts as success, reported with fromCallback false and without
        // storing the listener.
        if(permissions == null || permissions.length == 0) {
            listener.onPermissionResult(1, false);
            return;
        }
        
        String[] permissions_snack = null;
        
        // Stored even when everything turns out to be granted, so it stays pending until a result
        // clears it or a later call replaces it.
        audioPermissionListener = listener;
        
        if(permissionStateChangeListener != null)
         permissionStateChangeListener.SetLastShowSnackbar(lastShowSnackbar);

        {
            ArrayList<String> list = null;

            // Each permission still missing is requested, whether or not a rationale would be
            // shown.
            for(int ic = 0; ic < permissions.length; ++ic) {
                int recordPermission = ContextCompat.checkSelfPermission(ctx, permissions[ic]);

                if( recordPermission != PackageManager.PERMISSION_GRANTED) {

                    boolean showRat = ActivityCompat.shouldShowRequestPermissionRationale(ctx, permissions[ic]);

                    if(list == null)
                        list = new ArrayList<>();
                    if (showRat) {
                        list.add(permissions[ic]);
                    } else {
                        list.add(permissions[ic]);
                    }
                }
            }

            if(list != null && list.size() > 0)
                permissions_snack = list.toArray(new String[list.size()]);
        }
       
        // With nothing missing, success is reported at once with fromCallback false.
        if(permissions_snack != null && permissions_snack.length > 0) {
        
            // With preventDublicate, a call within 20000 ms of the last request returns without
            // asking and without calling the listener; for example, after a request at 0 ms, a
            // call at 15000 ms is dropped and one at 20001 ms asks again.
            if(preventDublicate && System.currentTimeMillis() - lastAskedPermission <= 20000)
                return;

            lastAskedPermission = System.currentTimeMillis();

            // The answer arrives later in onRequestPermissionsResult under this code.
            ActivityCompat.requestPermissions(ctx, permissions_snack, MY_PERMISSIONS_RECORD_AUDIO);
        } else
            listener.onPermissionResult(1, false);

    }

    /**
     * Each grant is applied even when others are denied. Other request codes are ignored. Empty
     * grantResults count as a denial.
     */
    public void onRequestPermissionsResult(Activity ctx, View view_, int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_RECORD_AUDIO: {
                boolean allSuccessful = grantResults.length > 0;
                // Example: RECORD_AUDIO granted and WRITE_EXTERNAL_STORAGE denied sets the audio
                // flag true, leaves storage untouched and reports 0 to the listener.
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allSuccessful = false;
                    } else {
                        if (permissions[i].equals(Manifest.permission.RECORD_AUDIO))
                            SetAudioPermissionGranted(true);
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            onStoragePermissionGranted(ctx);
                    }
                }

                // Read after the grants are applied, so any cached flag the listener reads is
                // already updated.
                requestPermissionResultListener listener = audioPermissionListener;
                if (allSuccessful) {
                    if (listener != null)
                        listener.onPermissionResult(1, true);

                    // Full success clears the pending listener and closes the snackbar.
                    audioPermissionListener = null;
                    
                    if(permissionStateChangeListener != null)
                     permissionStateChangeListener.CloseSnackbar();
                } else {
                    if (listener != null) {
                        listener.onPermissionResult(0, true);
                        
                        // On denial, the listener is kept only if it wants a retry. The cached
                        // audio flag is passed as the snackbar's audioPermissionGranted.
                        if(listener.wantRetry()) {
                            if (permissionStateChangeListener != null)
                                permissionStateChangeListener.CheckShowSnackbar(ctx, view_, audioPermissionGranted);
                        }
                        else
                            audioPermissionListener = null;
                    }
                }
            }

            break;
        }
    }
    
    /**
     * Called from onRequestPermissionsResult; the storage path is reset before native code is
     * told, and the state listener is asked to recheck storage last.
     */
    public void onStoragePermissionGranted(Activity ctx)
    {
        storagePermissionGranted = true;
        commonUtilities.ResetStoragePath(ctx);
        onStoragePermissionGrantedNative();
        
        if(permissionStateChangeListener != null)
         permissionStateChangeListener.CheckForStorageState();
    }
}
