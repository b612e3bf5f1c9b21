/*
 * Carries a server error code and message through Volley's error path, and turns any VolleyError
 * into a short toast. Only the two-string constructor sets code and message. The other
 * constructors leave both empty, so onError shows the default server message for them.
 */
package lt.cyvania.visitvilnius.services;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import lt.cyvania.visitvilnius.R;

public class ApiError extends VolleyError {

    /**
     * Empty by default, so onError can call equals on errors built from a network response or a
     * cause.
     */
    public String code = "";
    public String message = "";

    public ApiError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ApiError(String code, String message) {
        // The code also becomes the exception message inherited from VolleyError.
        super(code);
        this.code = code;
        this.message = message;
    }

    public ApiError(Throwable cause) {
        super(cause);
    }

    /**
     * Puts the code and message in front of VolleyError's own description.
     */
    public String toString() {
        return "ApiError{code='" + code + "', message='" + message + "'} "
                + super.toString();
    }

    /**
     * Compares the code with the Api error constants in order and shows the matching string
     * resource. An unknown or empty code falls to the default server message; so does DB_ERROR,
     * which has no branch. Any error that is not an ApiError, such as a Volley timeout, is
     * reported as a network error.
     */
    public static void onError(Context context, VolleyError error) {
        if(error instanceof  ApiError) {
            ApiError err = (ApiError) error;
            if (err.code.equals(Api.ERROR_BAD_PARAMS)) {
                Toast.makeText(context, R.string.server_error_bad_params, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_USER_EXISTS)) {
                Toast.makeText(context, R.string.server_error_user_exists, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_TOKEN)) {
                Toast.makeText(context, R.string.server_error_bad_token, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_TOKEN_IS_EMPTY)) {
                Toast.makeText(context, R.string.server_error_token_empty, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_AUTHENTIFICATION_FAILED)) {
                Toast.makeText(context, R.string.server_error_authentification_failed, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_FIRST_NAME)) {
                Toast.makeText(context, R.string.server_error_first_name, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_LAST_NAME)) {
                Toast.makeText(context, R.string.server_error_last_name, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_EMAIL)) {
                Toast.makeText(context, R.string.server_error_email, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_PASSWORD)) {
                Toast.makeText(context, R.string.server_error_password, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_PHONE_NO)) {
                Toast.makeText(context, R.string.server_error_phone_no, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_AGE)) {
                Toast.makeText(context, R.string.server_error_age_of_birth, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.ERROR_BAD_GENDER)) {
                Toast.makeText(context, R.string.server_error_gender, Toast.LENGTH_SHORT).show();
            } else if (err.code.equals(Api.BAD_REQUEST_ID)) {
                Toast.makeText(context, R.string.server_error_bad_request_id, Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, R.string.server_error_default, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    }
}
