package lt.cyvania.visitvilnius.services;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Response;

import lt.cyvania.visitvilnius.model.ObjectGraph;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the data bundle through ObjectGraph and stores it before the listener gets the graph.
 */
public class ObjectGraphRequest extends ApiRequest<ObjectGraph> {

    public ObjectGraphRequest(Context context, String url, JSONObject jsonRequest, Response.Listener<ObjectGraph> listener, Response.ErrorListener errorListener) {
        super(context, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<ObjectGraph> doInBackground(JSONObject parsed, Cache.Entry cache) {
        Response<ObjectGraph> response;
        try {
            ObjectGraph object = ObjectGraph.newInstance(parsed);
            // Applied before the response is returned, so the data is already in the database
            // when listeners get the graph.
            object.applyBatch(getContext());

            response = Response.success(object, cache);

        } catch (JSONException e) {
            e.printStackTrace();
            response = Response.error(new ApiError(e));
        }

        return response;
    }
}
