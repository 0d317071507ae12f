/*
 * Starts and stops a background audio service through one shared controller, gated by the
 * BACKGROUND_AUDIO preference. ShowBackgroundService either attaches a listener to a running
 * service or starts a new one with the stored activity. The listener stops AudioDevice on
 * disconnect. StopBackgroundService sets a shared static flag before stopping, so a disconnect it
 * causes skips that stop; the next ShowBackgroundService clears the flag again.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.Service;
import android.graphics.drawable.BitmapDrawable;

import com.taltabex.studio.BackgroundAudioService;

public class BackgroundAudioServiceController {

    static BackgroundAudioServiceController instance;

    /**
     * Returns singleton instance of BackgroundAudioServiceController
     */
    public static BackgroundAudioServiceController Instance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null)
            instance = new BackgroundAudioServiceController();
        return instance;
    }

    Activity activity = null;

    public void SetActivity(Activity act) {
        activity = act;
    }

    /**
     * True only between an intentional StopBackgroundService and the next ShowBackgroundService;
     * both listeners read it to tell a requested stop from an unexpected disconnect.
     */
    static boolean disconnectedService;

    public void ShowBackgroundService() {
        if (PrefManager.LoadBool("BACKGROUND_AUDIO", false) == false) {
            // background audio disabled in settings
            return;
        }
        disconnectedService = false;
        try {
            BackgroundAudioService service = BackgroundAudioService.instance;
            if (service != null) {
                service.addListener(new BackgroundAudioService.OnServiceStartedListener() {
                    @Override
                    public void onDisconnect() {
                        if (!disconnectedService) {
                            AudioDevice.Stop();
                        }
                    }

                    @Override
                    public void serviceStarted() {
                    }
                });
            } else {
                // No service is running, so one is started with the stored activity and a bitmap
                // from the app drawable; SetActivity must have supplied a non-null activity first.
                BackgroundAudioService.startService(activity, new BackgroundAudioService.OnServiceStartedListener() {
                    @Override
                    public void onDisconnect() {
                        if (!disconnectedService) {
                            AudioDevice.Stop();
                        }
                    }

                    @Override
                    public void serviceStarted() {
                    }
                }, ((BitmapDrawable) activity.getResources().getDrawable(com.taltabex.studio.R.drawable.icon_studio_8)).getBitmap());
            }
        } catch (java.lang.IllegalStateException e) {
            nTrackLog.i("Background audio", "Error starting background audio service" + e.toString());
        }
    }

    public void StopBackgroundService() {
        Service service = BackgroundAudioService.instance;
        if (service != null) {
            disconnectedService = true;

            service.stopForeground(true);
            BackgroundAudioService.instance.stopSelf();
        }
    }
}
