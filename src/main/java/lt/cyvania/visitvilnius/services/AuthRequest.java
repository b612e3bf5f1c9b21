/*
 * Turns an auth call's result into an auth object on Volley's network thread. The type fixed at
 * construction picks which of four auth classes reads the result, and that object goes to the
 * listener with the response's cache entry. If the class cannot read the result and throws
 * JSONException, the listener is skipped and the error listener gets an ApiError.
 */
package lt.cyvania.visitvilnius.services;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Response;

import lt.cyvania.visitvilnius.auth.AnonymousAuth;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.auth.GAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the auth object of the request's auth type from the result.
 */
public class AuthRequest extends ApiRequest<BaseAuth> {

    private final int mAuthType;

    public AuthRequest(Context context, int authType, String url, JSONObject jsonRequest,
            Response.Listener<BaseAuth> listener,
            Response.ErrorListener errorListener) {
        super(context, url, jsonRequest, listener, errorListener);
        mAuthType = authType;
    }

    @Override
    protected Response<BaseAuth> doInBackground(JSONObject graph, Cache.Entry cacheEntry) {
        Response<BaseAuth> response = null;
        try {
            BaseAuth baseAuth;
            // Types 1 to 4 pick the class, e.g. authType 3 reads the result with NativeAuth. Any
            // other value throws UnsupportedOperationException, which this method does not catch.
            switch (mAuthType) {
                case 1: baseAuth = new FBAuth(graph);break; // Facebook
                case 2: baseAuth = new GAuth(graph);break; // Google
                case 3: baseAuth = new NativeAuth(graph);break; // e-mail and password
                case 4: baseAuth = new AnonymousAuth(graph);break; // device only
                default: throw new UnsupportedOperationException("Invalid type:" + mAuthType);
            }
            response = Response.success(baseAuth, cacheEntry);
        } catch (JSONException e) {
            e.printStackTrace();
            // A result the auth class cannot read is reported as an error, not as a success.
            response = Response.error(new ApiError(e));
        }

        return response;

    }
}
