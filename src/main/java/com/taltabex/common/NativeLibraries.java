/*
 * Loads the app's native libraries into the process in a fixed order and reports the outcome as a
 * return code. It also records failure in the static libraryLoadingError flag, which other classes
 * check before calling native code. Some libraries load only on SDK 23 and below, and the optional
 * ones only when neither exclude flag is set. Loading stops early if the device lacks NEON
 * support.
 */
package com.taltabex.common;

import android.os.Build;
import android.util.Log;

public class NativeLibraries {

    public interface Listener {
        void OnLoaded(int result);
    }

    public String lastLoadErrorMessage;
    private static volatile boolean loaded = false;
    private final java.util.concurrent.CountDownLatch loadDone = new java.util.concurrent.CountDownLatch(1);

    /**
     * Loads on a worker thread and reports Load's return code to the listener there.
     */
    public void Load(final boolean excludeOptional, final boolean excludeExtra, final Listener listener) {
        new Thread(() -> {
            int result = Load(excludeOptional, excludeExtra);
            loaded = true;
            loadDone.countDown();
            if (listener != null) listener.OnLoaded(result);
        }, "NativeLibrariesLoad").start();
    }

    public void WaitUntilLoaded() {
        try {
            loadDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True once a load has finished, whatever its outcome.
     */
    public static boolean IsLoaded() {
        return loaded;
    }

    public int Load(boolean excludeOptional, boolean excludeExtra) {
        try {
            Log.i("nTrack Application", "******************************************************");
            Log.i("nTrack Application", "*                  STARTING NTRACK                   *");
            Log.i("nTrack Application", "******************************************************");
            // Libraries load one by one. An UnsatisfiedLinkError from any of them jumps to the
            // catch, leaving the earlier ones loaded and the later ones not.
            System.loadLibrary("c++_shared");

            System.loadLibrary("minizip");
            System.loadLibrary("ntrackjc");

            int sdk = Build.VERSION.SDK_INT;
            // Only on API level 23 or lower: sdk 23 loads these, sdk 24 skips them.
            if (sdk <= 23) {
                System.loadLibrary("ntrackflac");
                System.loadLibrary("ntrckresdll_en");
            }

            // IsArmNeonSupported is itself native, so it can run only after the libraries above
            // are loaded. A zero result returns before the DSP and engine libraries are loaded.
            if (IsArmNeonSupported() == 0) {
                libraryLoadingError = true;
                Log.i("nTrackStartup", "Quitting for missing SIMD instructions");
                return RetCodeNeonFailure;
            }

            System.loadLibrary("ntrackusb");

            System.loadLibrary("nTrackFramework");
            System.loadLibrary("nTrackWinOnMac");

            System.loadLibrary("nTrackDSPDll");
            System.loadLibrary("nTrackNativeControls");

            // Both flags must be false for these libraries to load; either one being true skips
            // them, and the later optional blocks test the same way.
            if (!excludeOptional && !excludeExtra) {
                if (sdk <= 23) {
                    System.loadLibrary("sfsynth");
                    System.loadLibrary("ntrackmetronome");
                }
            }
            System.loadLibrary("audiomodule");
            System.loadLibrary("nTrackEngine");

            if (!excludeOptional && !excludeExtra && sdk <= 23) {
                System.loadLibrary("ntrackdrums");
            }

            System.loadLibrary("avutil");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");

            System.loadLibrary("ntrack_native_app");

            if (!excludeOptional && !excludeExtra) {
                if (sdk <= 23) {
                    System.loadLibrary("ntrackampsim");
                    System.loadLibrary("ntrackconvolverb");
                }
            }

            libraryLoadingError = false;
            return RetCodeSuccess;

        } catch (UnsatisfiedLinkError e) {
            Log.e("nTrack Application", "Error loading native lib: " + e.toString());
            lastLoadErrorMessage = e.getMessage();
            libraryLoadingError = true;
            return RetCodeLoadFailure;
        }
    }
    /**
     * Starts true, so guards on native calls stay closed until Load reaches the success return.
     */
    public static boolean libraryLoadingError = true;

    /**
     * Load returns exactly one of these three codes.
     */
    public static final int RetCodeSuccess = 100;
    public static final int RetCodeNeonFailure = -1;
    public static final int RetCodeLoadFailure = -2;
    public native int IsArmNeonSupported();
}
