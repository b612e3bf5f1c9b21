package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coupon group as bought in one order. Rows are unique per order, package, group and language,
 * so the same group can be stored once for each order.
 */
public class OrderCouponGroup extends CouponGroup {
    // Order information
    public long orderId;

    // Uris
    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/order_coupon_group");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();
    public static final Uri CONTENT_URI_LANGUAGE_JOIN_COUPONS = CONTENT_URI.buildUpon().appendPath("language_join_coupons").build();

    // MYME
    public static final String TABLE_NAME = "order_coupon_group";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.order_coupon_group";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.order_coupon_group";

    public static Uri languageJoinCouponsUri(String lang) {
        return CONTENT_URI_LANGUAGE_JOIN_COUPONS.buildUpon().appendPath(lang).build();
    }

    public static Uri languageUri(String language) {
        return CONTENT_URI_LANG.buildUpon().appendPath(language).build();
    }

    /**
     * Appends the language and then the id, e.g. ("en", 42) gives
     * .../order_coupon_group/language/en/42.
     */
    public static Uri languageUri(final String lang, final long serverId) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).appendPath(String.valueOf(serverId)).build();
    }

    protected OrderCouponGroup(long groupId) {
        super(groupId);
    }

    protected OrderCouponGroup(long packageId, long orderId, String lang, String title, JSONObject json) throws JSONException {
        super(packageId, lang, title, json);
        this.orderId = orderId;
    }

    /**
     * Coupons are built after the constructor because they take packageId and id from the
     * constructed group.
     */
    public static OrderCouponGroup newInstance(long packageId, long orderId, String lang, String title, JSONObject json) throws JSONException {
        OrderCouponGroup orderCouponGroup = new OrderCouponGroup(packageId, orderId, lang, title, json);
        orderCouponGroup.coupons = OrderCouponGroup.getCoupons(orderCouponGroup.packageId, orderCouponGroup.id, orderCouponGroup.orderId, lang, json);
        return orderCouponGroup;
    }

    /**
     * Each "object_discounts" entry may yield several coupons, and all of them are appended in
     * array order. An empty array gives an empty list.
     */
    protected static ArrayList<Coupon> getCoupons(long packageId, long couponGroupId, long orderId, String lang, JSONObject json) throws JSONException {
        ArrayList<Coupon> coupons = new ArrayList<>();
        JSONArray jArr = AppJson.getJsonArray(json, "object_discounts");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject couponJson = jArr.getJSONObject(i);
            ArrayList<Coupon> cp = OrderCoupon.getCoupons(packageId, couponGroupId, orderId, lang, couponJson);
            coupons.addAll(cp);
        }
        return coupons;
    }

    /**
     * Only title entries whose "lang" equals lang produce a group. Each such group is built from
     * the whole json, so it gets the same coupons. With no matching language the list is empty.
     */
    public static ArrayList<OrderCouponGroup> getOrderCouponGroups(long packageId, long orderId, String lang, JSONObject json) throws JSONException {
        ArrayList<OrderCouponGroup> couponGroups = new ArrayList<>();
        JSONArray jArr = AppJson.getJsonArray(json, "title");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject titleJson = jArr.getJSONObject(i);
            String currentLang = AppJson.getString(titleJson, "lang");
            if (currentLang.equals(lang)) {
                OrderCouponGroup cg = OrderCouponGroup.newInstance(packageId, orderId, currentLang, AppJson.getString(titleJson, "text"), json);
                couponGroups.add(cg);
            }
        }
        return couponGroups;
    }

    /**
     * order_id is part of the unique index, so it has to be written alongside the base columns.
     */
    @Override
    protected void fillContentValues(ContentValues values) {
        super.fillContentValues(values);
        values.put(Columns.ORDER_ID, orderId);
    }

    /**
     * These column names must match the ones written by fillContentValues and read in
     * getCouponGroups. IF NOT EXISTS makes a repeated call harmless.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
                .append("_id").append(" INTEGER PRIMARY KEY,")
                .append("created").append(" INTEGER,")
                .append("modified").append(" INTEGER, ")
                .append("package_id").append(" INTEGER , ")
                .append("coupon_group_id").append(" INTEGER , ")
                .append("cg_sort_order").append(" INTEGER , ")
                .append(OrderCouponGroup.Columns.ORDER_ID).append(" INTEGER , ")
                .append("cg_group_discount").append(" TEXT , ")
                .append("cg_title").append(" TEXT , ")
                .append("lang").append(" TEXT ")
                .append(");")
                .toString());
    }

    /**
     * Run only after the table exists, and only once per database. These statements have no IF NOT
     * EXISTS.
     */
    public static final void getIndexScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE UNIQUE INDEX orderCouponGroup_uniq ON "+ TABLE_NAME + "("
                +OrderCouponGroup.Columns.ORDER_ID + ","
                +"package_id" + "," +
                    "coupon_group_id" + ","+
                    "lang"+")");
        db.execSQL("CREATE INDEX orderCouponGroup_id ON "+ TABLE_NAME + "("+"coupon_group_id"+")");
        db.execSQL("CREATE INDEX orderCouponGroup_packageId ON "+ TABLE_NAME + "("+"package_id"+")");
    }


    /**
     * The group insert comes before its coupons' inserts. Coupons that fail validate are left out.
     * Every coupon must be an OrderCoupon, or the cast throws.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
        builder.withValues(getContentValues());
        batch.add(builder.build());

        for (Coupon coupon : coupons) {
            OrderCoupon orderCoupon = (OrderCoupon) coupon;
            if (orderCoupon.validate(context)) {
                batch.addAll(orderCoupon.getBatch(context));
            }
        }
        return batch;
    }

    /**
     * Expects a joined cursor with one row per coupon, read from its current position onward. Rows
     * sharing a coupon_group_id merge into one group. The LinkedHashMap keeps groups in first-seen
     * order, but the title and lang come from the last row for that id. An empty cursor gives an
     * empty list.
     */
    public static ArrayList<CouponGroup> getCouponGroups(Cursor cursor) {
        ArrayList<CouponGroup> couponGroupList = new ArrayList<>();

        HashMap<Long,ArrayList<Coupon>> couponMap = new HashMap<>();
        HashMap<Long,CouponGroup> couponGroupMap = new LinkedHashMap<>();

        while(cursor.moveToNext()) {
            // The group id comes from coupon_group_id, not from _id.
            CouponGroup cg = new OrderCouponGroup(AppCursor.getLong(cursor, "coupon_group_id"));
            cg.title = AppCursor.getString(cursor, "cg_title");
            cg.packageId = AppCursor.getLong(cursor, "package_id");
            cg.lang = AppCursor.getString(cursor, "lang");

            couponGroupMap.put(cg.id, cg);

            Coupon coupon = new OrderCoupon(cg.packageId, cg.id, AppCursor.getLong(cursor, "coupon_id"),
                    AppCursor.getLong(cursor, "order_id"),cg.lang,AppCursor.getString(cursor, "c_discount_text"),
                    AppCursor.getString(cursor, "c_discount_amount"), AppCursor.getLong(cursor, "place_id"),
                    AppCursor.getString(cursor, "place_title"), AppCursor.getString(cursor, "place_logo"));

            if (couponMap.containsKey(cg.id)) {
                couponMap.get(cg.id).add(coupon);
            }
            else {
                ArrayList<Coupon> couponList = new ArrayList<>();
                couponList.add(coupon);
                couponMap.put(cg.id,couponList);
            }
        }

        // Both maps are filled for every row, so each group key always has a coupon list.
        for (Long key : couponGroupMap.keySet()) {
            CouponGroup cgroup = couponGroupMap.get(key);
            cgroup.coupons = couponMap.get(key);
            couponGroupList.add(cgroup);
        }

        return couponGroupList;
    }

    public static class Columns extends CouponGroup.Columns{
        public static final String ORDER_ID = "order_id";

        private Columns() {}
    }

    @Override
    public String toString() {
        return "OrderCouponGroup{" +
                "coupons=" + coupons +
                "} " + super.toString();
    }
}
