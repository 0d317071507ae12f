package unnamed;

import android.util.Log;

import com.facebook.GraphResponse;
import com.facebook.login.DeviceAuthDialog;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The four arguments are typed by mode. A caller must pass them in the order each case casts them,
 * or a ClassCastException is thrown.
 */
public final class ResponseCallback implements GraphCallback {
    public final int mode;
    public final Object arg1, arg2, arg3, arg4;

    public ResponseCallback(Object arg1, Object arg2, Object arg3,
                             Object arg4, int mode) {
        this.mode = mode;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    @Override
    public final void onCompleted(GraphResponse response) {

        // Modes 0 and 1 have their own handling; every other value goes to the default case.
        switch(mode) {
            case 0:
                AtomicBoolean permissionsCallSuccess = (AtomicBoolean) arg1;
                HashSet<String> requestedPermissions = (HashSet<String>) arg2;
                HashSet<String> declinedPermissions = (HashSet<String>) arg3;
                HashSet<String> expiredPermissions = (HashSet<String>) arg4;

                JSONObject result = response.e;

                if (result != null) {
                    JSONArray dataArray = result.optJSONArray("data");
                    if (dataArray != null) {
                        // Success is set once a data array exists, even if it is empty or every
                        // entry is skipped.
                        permissionsCallSuccess.set(true);
                        int length = dataArray.length();
                        for (int i = 0; i < length; ++i) {
                            JSONObject permissionJSON = dataArray.optJSONObject(i);
                            if (permissionJSON == null) {
                                continue;
                            }

                            String permission = permissionJSON.optString("permission");
                            String status = permissionJSON.optString("status");
                            // Entries lacking a permission or status are skipped without logging.
                            if (!Utils.isNullOrEmpty(permission) && !Utils.isNullOrEmpty(status)) {
                                // Locale.US keeps lowercasing independent of the device locale, so
                                // status names still match the literal cases.
                                status = status.toLowerCase(Locale.US);
                                switch (status) {
                                    case "granted":
                                        requestedPermissions.add(permission);
                                        break;
                                    case "declined":
                                        declinedPermissions.add(permission);
                                        break;
                                    case "expired":
                                        expiredPermissions.add(permission);
                                        break;
                                    default:
                                        // An unknown status is only logged; the permission goes
                                        // into none of the sets.
                                        Log.w("AccessTokenManager",
                                                StringUtils.concat(status,
                                                        "Unexpected status: "));
                                        break;
                                }
                            }
                        }
                    }
                }
                break;

            case 1:
                AccessToken2 accessToken = (AccessToken2) arg1;
                Permissions requestedPermissions2 = (Permissions) arg2;
                Session session = (Session) arg3;
                Listener listener = (Listener) arg4;
                // When CrashGuard lists RequestHandler as disabled, the response is dropped.
                // Otherwise any Throwable goes to CrashGuard instead of reaching the caller.
                if (!CrashGuard.disabledClasses.contains(RequestHandler.class)) {
                    try {
                        RequestHandler.handleResponse(accessToken, requestedPermissions2, response, session, listener);
                    } catch (Throwable exc) {
                        CrashGuard.handleThrowable(RequestHandler.class, exc);
                    }
                }
                break;

            default:
                DeviceAuthDialog.p(
                        (DeviceAuthDialog) arg1, (String) arg2, (Date) arg3, (Date) arg4, response);
                break;
        }
    }
}
