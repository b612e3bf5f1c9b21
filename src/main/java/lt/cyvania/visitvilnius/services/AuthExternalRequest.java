/*
 * Turns the JSON reply of an external login into an ExternalAuth subtype. The subtype is chosen by
 * the auth type given at construction. The doInBackground override returns the result, or the
 * parse error, as a Volley Response.
 */
package lt.cyvania.visitvilnius.services;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Response;

import lt.cyvania.visitvilnius.auth.ExternalAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.auth.GAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthExternalRequest extends ApiRequest<ExternalAuth> {

    private final int mAuthType;

    public AuthExternalRequest(Context context, int authType, String url, JSONObject jsonRequest,
            Response.Listener<ExternalAuth> listener,
            Response.ErrorListener errorListener) {
        super(context, url, jsonRequest, listener, errorListener);
        mAuthType = authType;
    }

    /**
     * Type 1 builds FBAuth and type 2 builds GAuth; any other type throws
     * UnsupportedOperationException, which is not caught here. A JSONException from either
     * constructor is wrapped in an ApiError with an empty code, so ApiError.onError shows the
     * default server message.
     */
    @Override
    protected Response<ExternalAuth> doInBackground(JSONObject graph, Cache.Entry cacheEntry) {
        Response<ExternalAuth> response = null;
        try {
            ExternalAuth baseAuth;
            switch (mAuthType) {
                case 1: baseAuth = new FBAuth(graph);break; // Facebook
                case 2: baseAuth = new GAuth(graph);break; // Google
                default: throw new UnsupportedOperationException("Invalid type:" + mAuthType);
            }
            response = Response.success(baseAuth, cacheEntry);
        } catch (JSONException e) {
            e.printStackTrace();
            response = Response.error(new ApiError(e));
        }

        return response;

    }


}
