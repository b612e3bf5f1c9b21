/*
 * Turns a parsed JSON API response into an OrderGraph for the given email and passes it to
 * applyBatch with the request context before handing it to the listener. When hideResponse is set,
 * parsing is skipped and a null success is returned instead. A JSONException is caught and
 * reported to the error listener as an ApiError.
 */
package lt.cyvania.visitvilnius.services;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Response;

import lt.cyvania.visitvilnius.model.OrderGraph;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGraphRequest extends ApiRequest<OrderGraph> {

    private final String email;
    private final boolean hideResponse;

    public OrderGraphRequest(Context context, String url, String email, boolean hideResponse, JSONObject jsonRequest, Response.Listener<OrderGraph> listener, Response.ErrorListener errorListener) {
        super(context, url, jsonRequest, listener, errorListener);
        this.email = email;
        this.hideResponse = hideResponse;
    }

    @Override
    protected Response<OrderGraph> doInBackground(JSONObject parsed, Cache.Entry cache) {
        Response<OrderGraph> response;
        try {
            // With hideResponse true, nothing is parsed or applied, but the success still carries
            // the cache entry.
            if (hideResponse) {

                response = Response.success(null, cache);

            } else {

                OrderGraph object = OrderGraph.newInstance(email, parsed);
                // applyBatch runs before the success is built, so a JSONException from newInstance
                // skips it entirely.
                object.applyBatch(getContext());

                response = Response.success(object, cache);

            }

        } catch (JSONException e) {
            // The parse failure is turned into an error response here rather than thrown.
            e.printStackTrace();
            response = Response.error(new ApiError(e));

        }

        return response;
    }
}
