/*
 * Puts an indeterminate spinner in the centre of a FrameLayout and returns a Controller that
 * removes it. AttachTo also queues the Controller's stop as an engine startup task, so the spinner
 * goes away when startup tasks run, or earlier if the caller stops it.
 */
package com.taltabex.common;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows a spinning progress indicator in a container until the startup tasks have run, or until
 * stopped.
 */
public class LoadingProgressIndicator {

    public static class Controller {
        private final FrameLayout container;
        private final ProgressBar progressBar;

        Controller(FrameLayout container, ProgressBar progressBar) {
            this.container = container;
            this.progressBar = progressBar;
        }

        public void stop() {
            // A second stop, from the caller and then the startup task, finds the bar no longer a
            // child and removes nothing.
            container.removeView(progressBar);
        }
    }

    public static Controller AttachTo(FrameLayout container) {
        ProgressBar progressBar = new ProgressBar(container.getContext());
        progressBar.setIndeterminate(true);
        container.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Controller controller = new Controller(container, progressBar);
        NativeUtility.EnqueStartupTask(controller::stop, Integer.MIN_VALUE);
        return controller;
    }
}
