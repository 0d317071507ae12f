/*
 * Builds the shared GOOGLE_SIGN_IN_API constant once, when the class loads, from new options and
 * scopes objects.
 */
package unnamed;

public abstract class AuthConstants {

    public static final fw GOOGLE_SIGN_IN_API;


    static {
        final AuthOptionsBuilder options = new AuthOptionsBuilder();
        final AuthScopes scopes = new AuthScopes(4);

        GOOGLE_SIGN_IN_API = new fw("Auth.GOOGLE_SIGN_IN_API", scopes, options);

    }
}
