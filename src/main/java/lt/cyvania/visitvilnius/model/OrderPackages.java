package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;
import lt.cyvania.visitvilnius.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A package as bought in one order. Rows are unique per order, package and language, and each row
 * carries the order's status and date plus the package's own status and activation date.
 */
public class OrderPackages extends Packages {
    // Order Information
    public long orderId;
    public int orderStatus;
    public String orderDate;

    // Package Information
    public int packageStatus = 0;
    public String activationDate;
    public String email;

    // Uris
    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/order_packages");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();
    public static final Uri CONTENT_URI_LANG_JOIN_CATEGORY = CONTENT_URI.buildUpon().appendPath("language_join_category").build();

    // MYME
    public static final String TABLE_NAME = "order_packages";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.order_packages";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.order_packages";

    public static Uri languageUri(String language) {
        return CONTENT_URI_LANG.buildUpon().appendPath(language).build();
    }

    public static Uri languageUri(final String lang, final long serverId) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).appendPath(String.valueOf(serverId)).build();
    }

    public static final Parcelable.Creator<OrderPackages> CREATOR = new Parcelable.Creator<OrderPackages>() {
        @Override
        public OrderPackages createFromParcel(Parcel source) {
            return new OrderPackages(source);
        }

        @Override
        public OrderPackages[] newArray(int size) {
            return new OrderPackages[size];
        }
    };

    /**
     * email is not read from the cursor here, so it stays null.
     */
    private OrderPackages(Cursor cursor) {
        super(cursor);
        // Order information
        orderId = AppCursor.getLong(cursor, Columns.ORDER_ID);
        orderStatus = AppCursor.getInt(cursor, Columns.ORDER_STATUS);
        orderDate = AppCursor.getString(cursor, Columns.ORDER_DATE);

        // Package information
        packageStatus = AppCursor.getInt(cursor, Columns.PACKAGE_STATUS);
        activationDate = AppCursor.getString(cursor, Columns.PACKAGE_ACTIVATION_DATE);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the base class
     * fields. Any mismatch shifts every later value.
     */
    private OrderPackages(Parcel in) {
        super(in);
        // Order information
        orderId = in.readLong();
        orderStatus = in.readInt();
        orderDate = in.readString();

        packageStatus = in.readInt();
        activationDate = in.readString();

        email = in.readString();
    }

    /**
     * Keep this order in step with the Parcel constructor: orderId, orderStatus, orderDate,
     * packageStatus, activationDate, email.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order information
        dest.writeLong(orderId);
        dest.writeInt(orderStatus);
        dest.writeString(orderDate);

        // Package information
        dest.writeInt(packageStatus);
        dest.writeString(activationDate);

        dest.writeString(email);
    }

    /**
     * The order fields come from the caller. packageStatus and activationDate come from this
     * package's own "status" and "activation_date".
     */
    protected OrderPackages(JSONObject json, String lang, String title, String subtitle, String description, long orderId, int orderStatus, String orderDate, String email) throws JSONException {
        super(json, lang, title, subtitle, description);
        this.orderId = orderId;
        this.orderStatus = orderStatus;
        this.orderDate = orderDate;

        this.packageStatus = AppJson.getInt(json, "status");
        this.activationDate = AppJson.getString(json, "activation_date");

        this.email = email;
    }

    public static OrderPackages newInstance(Cursor cursor) {
        return new OrderPackages(cursor);
    }

    /**
     * Each "object_group" entry may give zero or more groups, and only those titled in lang are
     * kept.
     */
    protected static ArrayList<CouponGroup> getCouponGroups(long id, long orderId, String lang, JSONObject json) throws JSONException {
        ArrayList<CouponGroup> couponGroups = new ArrayList<>();
        JSONArray jArr = AppJson.getJsonArray(json, "object_group");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject couponJson = jArr.getJSONObject(i);
            ArrayList<OrderCouponGroup> cp = OrderCouponGroup.getOrderCouponGroups(id, orderId, lang, couponJson);
            couponGroups.addAll(cp);
        }
        return couponGroups;
    }

    /**
     * Coupon groups are built after the constructor because they need packages.id as set by the
     * base constructor.
     */
    public static OrderPackages newInstance(JSONObject json, String lang, String title, String subtitle, String description, long orderId, int orderStatus, String orderDate, String email) throws JSONException {
        OrderPackages packages = new OrderPackages(json, lang, title, subtitle, description, orderId, orderStatus, orderDate, email);
        packages.couponGroups = OrderPackages.getCouponGroups(packages.id, packages.orderId, lang, json);
        return packages;
    }

    /**
     * Builds one package per language listed in "title". A language missing from "subtitle" or
     * "description" gets a null there. Languages found only in those arrays are ignored. If a
     * language appears twice in one array, the later entry wins. The result order follows HashMap
     * iteration and is not fixed.
     */
    public static ArrayList<OrderPackages> getOrderPackageArray(JSONObject json, long orderId, int orderStatus, String orderDate, String email) throws JSONException {
        ArrayList<OrderPackages> packages = new ArrayList<>();

        HashMap<String, String> title = new HashMap<>();
        HashMap<String, String> subtitle = new HashMap<>();
        HashMap<String, String> description = new HashMap<>();

        JSONArray jArr = AppJson.getJsonArray(json, "title");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject titleJson = jArr.getJSONObject(i);
            title.put(AppJson.getString(titleJson, "lang"), AppJson.getString(titleJson, "text"));
        }

        jArr = AppJson.getJsonArray(json, "subtitle");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject subtitleJson = jArr.getJSONObject(i);
            subtitle.put(AppJson.getString(subtitleJson, "lang"), AppJson.getString(subtitleJson, "text"));
        }

        jArr = AppJson.getJsonArray(json, "description");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject descriptionJson = jArr.getJSONObject(i);
            description.put(AppJson.getString(descriptionJson, "lang"), AppJson.getString(descriptionJson, "text"));
        }

        for (String key : title.keySet()) {
            String titleString = title.get(key);
            String subtitleString = subtitle.get(key);
            String descriptionString = description.get(key);

            OrderPackages orderPackage = OrderPackages.newInstance(json, key, titleString, subtitleString, descriptionString, orderId, orderStatus, orderDate, email);
            packages.add(orderPackage);
        }
        return packages;
    }

    /**
     * Returns 1 when the row is updated, 3 when validate fails, and 2 when anything throws. The
     * in-memory modified and packageStatus are set before the update, so they keep their new
     * values even if the update throws. activationDate is written back as it is held in memory.
     */
    public int updateStatus(Context context, int packageStatus) {
        int result = 2;

        try {
            if (validate(context)) {
                modified = getNowDate();
                this.packageStatus = packageStatus;

                ContentValues values = new ContentValues();
                values.put("modified", modified);
                values.put(Columns.PACKAGE_STATUS, this.packageStatus);
                values.put(Columns.PACKAGE_ACTIVATION_DATE, this.activationDate);

                // The filter has no language, so the update hits every language row of this order
                // and package, e.g. "order_id = 7 AND package_id = 42".
                String where = new StringBuilder().append(Columns.ORDER_ID).append(" = ").append(orderId).append(" AND ").append("package_id").append(" = ").append(id).toString();
                context.getContentResolver().update(OrderPackages.CONTENT_URI, values, where, null);
                result = 1;
            } else {
                result = 3;
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void fillContentValues(ContentValues values) {
        super.fillContentValues(values);
        values.put(Columns.ORDER_ID, orderId);
        values.put(Columns.ORDER_STATUS, orderStatus);
        values.put(Columns.ORDER_DATE, orderDate);

        values.put(Columns.PACKAGE_STATUS, packageStatus);
        values.put(Columns.PACKAGE_ACTIVATION_DATE, activationDate);

        values.put(Columns.USER_EMAIL, email);
    }

    /**
     * These column names must match the ones in Columns, the base class columns, and the values
     * written by fillContentValues.
     */
    public static void getCreatedScript(SQLiteDatabase db, Context context) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
                .append("_id").append(" INTEGER PRIMARY KEY,")
                .append("created").append(" INTEGER,")
                .append("modified").append(" INTEGER, ")
                .append("package_id").append(" INTEGER, ")
                .append("sort_order").append(" INTEGER , ")
                .append(OrderPackages.Columns.ORDER_ID).append(" INTEGER , ")
                .append(OrderPackages.Columns.ORDER_STATUS).append(" INTEGER , ")
                .append(OrderPackages.Columns.PACKAGE_STATUS).append(" INTEGER , ")
                .append("p_package_duration").append(" INTEGER , ")
                .append(OrderPackages.Columns.PACKAGE_ACTIVATION_DATE).append(" TEXT , ")
                .append(OrderPackages.Columns.ORDER_DATE).append(" TEXT , ")
                .append("p_title").append(" TEXT , ")
                .append("p_subtitle").append(" TEXT , ")
                .append("p_logo_image_url").append(" TEXT , ")
                .append("p_package_image_url").append(" TEXT , ")
                .append("p_start_date").append(" TEXT , ")
                .append("p_end_date").append(" TEXT , ")
                .append("p_cost").append(" REAL , ")
                .append("p_discount_currency").append(" TEXT , ")
                .append("p_discount_percentage").append(" TEXT , ")
                .append("p_description").append(" TEXT , ")
                .append(OrderPackages.Columns.USER_EMAIL).append(" TEXT , ")
                .append("lang").append(" TEXT ")
                .append(");")
                .toString());
    }

    /**
     * Run only after the table exists, and only once per database. These statements have no IF NOT
     * EXISTS.
     */
    public static void getIndexScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE UNIQUE INDEX orderPackage_uniq ON "+ TABLE_NAME + "("
                    +OrderPackages.Columns.ORDER_ID + ","
                    +"package_id" + ","
                    +"lang"+")");
        db.execSQL("CREATE INDEX orderPackage_id ON "+ TABLE_NAME + "("+"package_id"+")");
        db.execSQL("CREATE INDEX orderPackage_lang ON "+ TABLE_NAME + "("+"lang"+")");
        db.execSQL("CREATE INDEX orderPackage_sort ON "+ TABLE_NAME + "("+"sort_order"+")");
        db.execSQL("CREATE INDEX orderPackage_email ON "+ TABLE_NAME + "("+OrderPackages.Columns.USER_EMAIL+")");
        db.execSQL("CREATE INDEX orderPackage_status ON "+ TABLE_NAME + "("+OrderPackages.Columns.PACKAGE_STATUS+")");
        // Composite index matching lookups by status, then email, then language.
        db.execSQL("CREATE INDEX orderPackage_status_email_lang ON "+ TABLE_NAME + "("+OrderPackages.Columns.PACKAGE_STATUS+","+OrderPackages.Columns.USER_EMAIL+","+"lang"+")");
    }

    @Override
    public boolean validate(Context context) {
        return super.validate(context);
    }

    /**
     * Group and coupon operations come first and the package insert comes last. Because yield is
     * allowed only on the package insert, the provider can yield only after a whole package with
     * its groups.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (CouponGroup group : couponGroups) {
            OrderCouponGroup orderGroup = (OrderCouponGroup) group;
            if (orderGroup.validate(context)) {
                batch.addAll(orderGroup.getBatch(context));
            }
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
        builder.withValues(getContentValues());
        builder.withYieldAllowed(true);
        batch.add(builder.build());
        return batch;
    }

    /**
     * Loads groups only when none are held. It uses the app locale, not this package's lang. An
     * empty cursor leaves the list as it is.
     */
    @Override
    public void populateCouponGroupsIfNeeded(Context context) {
        if (couponGroups.size() == 0) {
            String lang = App.instance().locale;
            Uri uri = OrderCouponGroup.languageJoinCouponsUri(lang);
            // The column is prefixed with the table name so it stays unambiguous in the joined
            // query.
            String where = new StringBuilder()
                    .append(OrderCouponGroup.TABLE_NAME).append(".")
                    .append("package_id")
                    .append(" = ").append(id).toString();
            Cursor cursor = context.getContentResolver().query(uri, null, where, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }
                couponGroups = OrderCouponGroup.getCouponGroups(cursor);
                cursor.close();
            }
        }
    }

    public static class Columns extends Packages.Columns {
        public static final String ORDER_ID = "order_id";
        public static final String ORDER_STATUS = "order_status";
        public static final String ORDER_DATE = "order_date";

        public static final String PACKAGE_STATUS = "package_status";
        public static final String PACKAGE_ACTIVATION_DATE = "package_activation_date";

        public static final String USER_EMAIL = "user_email";
    }

    @Override
    public String toString() {
        return "OrderPackages{" +
                "orderId=" + orderId +
                ", orderStatus=" + orderStatus +
                ", orderDate='" + orderDate + '\'' +
                ", packageStatus=" + packageStatus +
                ", activationDate='" + activationDate + '\'' +
                "} " + super.toString();
    }
}
