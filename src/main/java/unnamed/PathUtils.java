package unnamed;

import android.util.Log;

/**
 * String joins used to build paths and messages.
 */
public final class PathUtils {
    public static String join(final String a, final String b) {
        return a + b;
    }

    /**
     * extension includes its dot, e.g. ".jpg".
     */
    public static String withExtension(final String path, final String extension) {
        return path + extension;
    }

    public static StringBuilder concat(final String a, final String b) {
        return new StringBuilder(a).append(b);
    }

    /**
     * a + first + b + second + c.
     */
    public static StringBuilder interleave(final String a, final String b, final String c, final int first, final int second) {
        return new StringBuilder(a).append(first).append(b).append(second).append(c);
    }

    public static void logError(final String message) {
        Log.e("PathUtils", message);
    }
}
