/*
 * Sends a server call in one of two ways: a JSON body POSTed by ApiRequest, or name-value pairs
 * form-encoded with a chosen method. Either way, ApiRequest removes the envelope from the answer,
 * and the result is passed to the listener unchanged.
 */
package lt.cyvania.visitvilnius.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * A server call whose listener gets the result object as it came.
 */
public class JsonRequest extends ApiRequest<JSONObject> {

    private final Map<String, String> mParams;

    /**
     * POSTs the JSON request.
     */
    public JsonRequest(Context context, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, url, jsonRequest, listener, errorListener);
        // Left null because, with a JSON body, ApiRequest's getBody sends the JSON and never asks
        // getParams.
        mParams = null;
    }

    /**
     * Sends the parameters form-encoded (application/x-www-form-urlencoded) with the given method.
     */
    public JsonRequest(Context context, int method, String url, List<NameValuePair> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null JSON request makes ApiRequest fall back to Volley's form encoding of getParams.
        super(context, method, url, null, listener, errorListener);
        // LinkedHashMap keeps the pairs in the order given, and a repeated name keeps only its
        // last value.
        mParams = new LinkedHashMap<>();
        for (NameValuePair pair : params) {
            mParams.put(pair.getName(), pair.getValue());
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<JSONObject> doInBackground(JSONObject result, Cache.Entry cacheEntry) {
        // A result that is not an object, such as true, arrives as the whole answer {"result":
        // true}.
        return Response.success(result, cacheEntry);
    }
}
