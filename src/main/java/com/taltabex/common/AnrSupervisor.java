/*
 * The constructor starts a background thread. Every five seconds it posts a flag-setting task to
 * the main looper and logs a warning if that task has not run by the end of the sleep. stop ends
 * the loop.
 */
package com.taltabex.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches the main thread and logs when it stops answering for more than five seconds.
 */
public class AnrSupervisor {
    private static final long TIMEOUT_MS = 5000;
    private volatile boolean running = true;
    private final Thread thread;

    public AnrSupervisor() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        thread = new Thread(() -> {
            while (running) {
                // A fresh array each round means a late answer from an earlier round can't count.
                // An array is used because the lambda needs an effectively final holder.
                final boolean[] answered = { false };
                mainHandler.post(() -> answered[0] = true);
                try {
                    Thread.sleep(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                // Checking running here means a stop during the sleep logs nothing.
                if (running && !answered[0])
                    Log.w("AnrSupervisor", "The main thread has not answered for " + TIMEOUT_MS + " ms");
            }
        }, "AnrSupervisor");
        thread.start();
    }

    public void stop() {
        running = false;
        // The interrupt wakes the sleep, so the thread exits at once instead of after up to five
        // seconds.
        thread.interrupt();
    }
}
