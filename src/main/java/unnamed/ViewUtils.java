package unnamed;

import android.view.View;

import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;

/**
 * Runs an action once a view has been laid out.
 */
public final class ViewUtils {
    public static void runWhenReady(final View view, final Runnable action) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested())
            action.run();
        else
            OneShotPreDrawListener.add(view, action);
    }
}
