/*
 * Static helpers: concat joins two strings, logError writes to the Android error log under the tag
 * DelayedTask, and the Context overload of reportError puts the context's toString in front of the
 * message.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Error reporting: logError only logs, reportError throws.
 */
public final class DelayedTask {
    public static String concat(final String a, final String b) {
        return a + b;
    }

    public static void logError(final String message) {
        Log.e("DelayedTask", message);
    }

    public static void reportError(final String message) {
        throw new RuntimeException(message);
    }

    public static void reportError(final Context context, final String message) {
        throw new RuntimeException(context.toString() + message);
    }
}
