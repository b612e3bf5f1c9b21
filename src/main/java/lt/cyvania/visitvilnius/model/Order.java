/*
 * Describes one purchase order from the server: its id, date, status and the packages bought. Each
 * package is parsed into OrderPackages entries that carry the order's id, status, date and the
 * buyer's email. getBatch collects insert operations for the valid entries without applying them,
 * and destroyPurchases removes all stored order data from three tables.
 */
package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;

import lt.cyvania.utils.AppJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    public long orderId;
    public String orderDate;
    public int orderStatus;
    public ArrayList<OrderPackages> packageses = new ArrayList<OrderPackages>();

    /**
     * Values expected in orderStatus, which is read from the JSON key status.
     */
    public static final int STATUS_M_PAYMENT_FAILED = 0;
    public static final int STATUS_M_PAYMENT_COMPLETED = 1;
    public static final int STATUS_M_PAYMENT_PENDING = 2;
    public static final int STATUS_M_PAYMEN_EXTRA_INFO = 3;
    public static final int STATUS_PAYMENT_INITIALIZED = 4;

    /**
     * The email is not stored on the order; it is only passed down to each OrderPackages entry,
     * together with the order's id, status and date.
     */
    public static Order newInstance(String email, JSONObject json) throws JSONException {
        Order object = new Order();
        object.orderId = AppJson.getLong(json, "id");
        object.orderDate = AppJson.getString(json, "date");
        object.orderStatus = AppJson.getInt(json, "status");
        JSONArray jArr = AppJson.getJsonArray(json, "packages");
        for (int i = 0; i < jArr.length(); i++) {
            ArrayList<OrderPackages> packagesList = OrderPackages.getOrderPackageArray(jArr.getJSONObject(i),object.orderId,object.orderStatus,object.orderDate,email);
            object.packageses.addAll(packagesList);
        }
        return object;
    }

    /**
     * Only builds the operation list, and the caller must apply it. Packages that fail validate
     * are left out, so an order with none valid gives an empty list.
     */
    public ArrayList<ContentProviderOperation> getBatch(Context context){
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for (OrderPackages orderPack : packageses) {
            if(orderPack.validate(context)){
                batch.addAll(orderPack.getBatch(context));

            }
        }
        return batch;
    }


    @Override
    public String toString() {
        return "Order{" +
                "packageses=" + packageses +
                '}'+" ";
    }

    /**
     * Deletes every row of the three order tables, with no selection, through three separate
     * resolver calls rather than one batch.
     */
    public static void destroyPurchases(Context context)
    {
        ContentResolver cr = context.getContentResolver();

        cr.delete(OrderPackages.CONTENT_URI, null, null);
        cr.delete(OrderCouponGroup.CONTENT_URI, null, null);
        cr.delete(OrderCoupon.CONTENT_URI, null, null);




    }


}
