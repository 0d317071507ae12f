package unnamed;

/**
 * String concatenation that can be appended to.
 */
public final class StringHelper {
    public static StringBuilder concat(final String a, final String b) {
        return new StringBuilder(a).append(b);
    }
}
