package lt.cyvania.visitvilnius.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the app's server: POSTs the JSON request to the URL and reads the answer, which is
 * either {"result": ...} or {"error": {"code": ..., "message": ...}}. An error answer reaches the
 * error listener as ApiError(code, message); a result goes to doInBackground, on the network
 * thread, which turns it into the listener's type.
 */
public abstract class ApiRequest<T> extends Request<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";

    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private final Context mContext;
    private final Response.Listener<T> mListener;
    private final String mRequestBody;

    public ApiRequest(Context context, String url, JSONObject jsonRequest,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(context, Method.POST, url, jsonRequest, listener, errorListener);
    }

    /**
     * Without a JSON request the body is Volley's form encoding of getParams().
     */
    protected ApiRequest(Context context, int method, String url, JSONObject jsonRequest,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mContext = context;
        mListener = listener;
        mRequestBody = (jsonRequest == null) ? null : jsonRequest.toString();
        // Every JSON-RPC call posts to the same URL, so a stored answer of one call must never be
        // served for another.
        setShouldCache(false);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Builds the listener's object from the result. Runs on Volley's network thread.
     *
     * @param result     the "result" object of the answer; when the result is not an object
     *                   (true, a number, null), the whole answer {"result": ...}
     * @param cacheEntry the cache entry made from the response headers
     */
    protected abstract Response<T> doInBackground(JSONObject result, Cache.Entry cacheEntry);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, getCharset(response));
            JSONObject answer = new JSONObject(json);

            if (!answer.isNull("error")) {
                JSONObject error = answer.optJSONObject("error");
                if (error != null) {
                    return Response.error(new ApiError(error.optString("code", ""),
                            error.optString("message", "")));
                }
                return Response.error(new ApiError("", answer.optString("error")));
            }

            if (!answer.has("result")) {
                return Response.error(new ApiError(response));
            }

            JSONObject result = answer.optJSONObject("result");
            if (result == null) {
                result = answer;
            }
            return doInBackground(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ApiError(e));
        } catch (JSONException e) {
            return Response.error(new ApiError(e));
        }
    }

    /**
     * The charset named by the Content-Type header; JSON's UTF-8 when it names none.
     */
    private static String getCharset(NetworkResponse response) {
        String contentType = (response.headers == null) ? null
                : response.headers.get("Content-Type");
        if (contentType != null && contentType.contains("charset=")) {
            return HttpHeaderParser.parseCharset(response.headers);
        }
        return PROTOCOL_CHARSET;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        if (mRequestBody == null) {
            return super.getBodyContentType();
        }
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mRequestBody == null) {
            return super.getBody();
        }
        try {
            return mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
