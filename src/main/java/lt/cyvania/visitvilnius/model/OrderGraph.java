package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;

import lt.cyvania.utils.AppJson;
import lt.cyvania.utils.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every order parsed from one response, so all of them can be written in a single batch.
 */
public class OrderGraph {

    public ArrayList<Order> orders;

    public OrderGraph() {
        orders = new ArrayList<>();
    }

    /**
     * The same email is passed to every order. An empty "orders" array gives an empty graph.
     */
    public static OrderGraph newInstance(String email, JSONObject json) throws JSONException {
        OrderGraph orderGraph = new OrderGraph();
        JSONArray jArr = AppJson.getJsonArray(json,"orders");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject orderJson = jArr.getJSONObject(i);
            orderGraph.orders.add(Order.newInstance(email, orderJson));
        }
        return orderGraph;
    }
    /**
     * Returns 1 on success and 2 if building or applying the batch throws. Change notifications
     * are sent only after the batch applies. The authority string must match the one in the
     * content URIs.
     */
    public int applyBatch(Context context) {
        long start = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        try {
            for (Order order :orders) {
                batch.addAll(order.getBatch(context));
            }
            context.getContentResolver().applyBatch("lt.cyvania.visitvilnius", batch);
            context.getContentResolver().notifyChange(OrderPackages.CONTENT_URI, null);
            context.getContentResolver().notifyChange(OrderCouponGroup.CONTENT_URI, null);
            context.getContentResolver().notifyChange(OrderCoupon.CONTENT_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }

        // Integer division by 1000 truncates, e.g. 1999 ms is logged as 1 s.
        AppLog.d("Insert OrderGraph Batch [" + batch.size() + "] took:" + (System.currentTimeMillis() - start) / 1000 + " s");
        return 1;
    }
}
