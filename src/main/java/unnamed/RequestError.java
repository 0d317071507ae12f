/*
 * A Volley error type whose constructors take no detail, a network response or a wrapped cause,
 * each passed straight to VolleyError.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class RequestError extends VolleyError {



    public RequestError() {
    }

    public RequestError(NetworkResponse response) {
        super(response);
    }

    public RequestError(Throwable cause) {
        super(cause);
    }
}
