/*
 * Stores a coupon as it appears in a user's order: a Coupon with the order id, place title and
 * place logo added, kept in its own order_coupon table. getCoupons turns one coupon's multilingual
 * JSON into at most one OrderCoupon, for the requested language. Each object gives its column
 * values through fillContentValues and a single insert through getBatch. The static scripts create
 * the table and its indexes.
 */
package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import lt.cyvania.utils.AppJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCoupon extends Coupon {
    /**
     * Id of the order this coupon belongs to. It is part of the unique key, so the same coupon can
     * be stored once per order.
     */
    public long orderId;
    public static final String TABLE_NAME = "order_coupon";
    /**
     * The mime type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lt.cyvania.visitvilnius.order_coupon";
    /**
     * The mime type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lt.cyvania.visitvilnius.order_coupon";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "lt.cyvania.visitvilnius" + "/order_coupon");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon()
            .appendPath("language").build();

    public static final Uri CONTENT_URI_LANG_JOIN_CATEGORY = CONTENT_URI
            .buildUpon().appendPath("language_join_category").build();

    public static Uri languageUri(String lang) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }

    public static Uri languageUri(String lang, long packageGroupId) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang)
                .appendPath(String.valueOf(packageGroupId)).build();
    }

    /**
     * Adds the three order-only column names to those inherited from Coupon.Columns; the
     * constructor is protected, so the class can still be extended.
     */
    public static class Columns extends Coupon.Columns {


        protected Columns() {
        }

        public static final String PLACE_LOGO = "place_logo";
        public static final String PLACE_TITLE = "place_title";
        public static final String ORDER_ID = "order_id";

    }

    /**
     * Takes every value directly, with no JSON, and hands all but the order id to Coupon.
     */
    protected OrderCoupon(long packageId, long couponGroupId, long couponId, long orderId, String lang,
                String discounText, String amount, long placeId, String placeTitle, String placeLogo) {
        super(packageId, couponGroupId, couponId, lang, discounText, amount, placeId, placeTitle, placeLogo);
        this.orderId = orderId;

    }

    /**
     * Lets the Coupon constructor read the remaining fields from json, then sets the order id and
     * place title and reads the logo from object_logo_image. placeTitle is assigned after super,
     * so the localized title passed in here is the one kept.
     */
    protected OrderCoupon(long packageId, long couponGroupId,long orderId, String lang, String discounText, String amount,String placeTitle,JSONObject json ) throws JSONException {
        super(packageId,couponGroupId,lang,discounText,amount,json);
        this.orderId = orderId;
        this.placeTitle = placeTitle;
        placeLogo = AppJson.getString(json,"object_logo_image");

    }


    /**
     * Each of discount_text, discount_amount and object_title is an array of {lang, text} entries
     * collected into per-language maps; a repeated language keeps the last text. Only the
     * requested language becomes a coupon, so the list holds one element or none. For example,
     * with texts in en and lt and lang "lt", there is one coupon with the lt texts; with lang
     * "de", the list is empty.
     */
    public static ArrayList<Coupon> getCoupons(long packageId,long couponGroupId,long orderId,String lang,JSONObject json) throws JSONException {
        ArrayList<Coupon> coupons = new ArrayList<Coupon>();
        HashMap<String, String> discountText = new HashMap<String, String>();
        HashMap<String, String> placeTitle = new HashMap<String, String>();
        HashMap<String, String> discountAmmount = new HashMap<String, String>();



        JSONArray jArr = AppJson.getJsonArray(json,"discount_text");
        for (int i = 0;i<jArr.length();i++){
            JSONObject jObj = jArr.getJSONObject(i);
            discountText.put(AppJson.getString(jObj,"lang"),AppJson.getString(jObj,"text"));
        }
        jArr = AppJson.getJsonArray(json,"discount_amount");
        for (int i = 0;i<jArr.length();i++){
            JSONObject jObj = jArr.getJSONObject(i);
            discountAmmount.put(AppJson.getString(jObj,"lang"),AppJson.getString(jObj,"text"));
        }
        jArr = AppJson.getJsonArray(json,"object_title");
        for (int i = 0;i<jArr.length();i++){
            JSONObject jObj = jArr.getJSONObject(i);
            placeTitle.put(AppJson.getString(jObj,"lang"),AppJson.getString(jObj,"text"));
        }
        // Only the coupon in the requested language is kept
        for (String key : discountText.keySet()) {
            String discountString = discountText.get(key);
            // A title or amount missing for this language leaves null in that field.
            String placeString = placeTitle.get(key);
            String amountString = discountAmmount.get(key);
            if(key.equals(lang)){
                OrderCoupon coupon = new OrderCoupon(packageId,couponGroupId,orderId,key,discountString,amountString,placeString,json);

                coupons.add(coupon);
            }

        }
        return coupons;
    }



    /**
     * The inherited column values are put first, then the three order-only ones.
     */
    @Override
    protected void fillContentValues(ContentValues values) {
        super.fillContentValues(values);
        values.put(Columns.PLACE_LOGO, placeLogo);
        values.put(Columns.PLACE_TITLE, placeTitle);
        values.put(Columns.ORDER_ID, orderId);
    }

    /**
     * Creates the table if it is missing, with the coupon columns plus place logo, place title and
     * order id; order_id is an INTEGER column holding the long orderId.
     */
    public static final void getCreatedScript(SQLiteDatabase db,
                                              Context context) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "created" + " INTEGER,"
                + "modified" + " INTEGER, "
                + "coupon_id" + " INTEGER, "
                + "place_id" + " INTEGER , "
                + "package_id" + " INTEGER , "
                + "coupon_group_id" + " INTEGER , "
                + "sort_order" + " INTEGER , "
                + "c_discount_text" + " TEXT , "
                + "c_discount_amount" + " TEXT , "
                + "lang" + " TEXT , "
                + Columns.PLACE_LOGO + " TEXT , "
                + Columns.PLACE_TITLE + " TEXT , "
                + Columns.ORDER_ID + " INTEGER "
                + ");");
    }

    /**
     * The unique index allows one row per order, package, coupon group, coupon and language; the
     * three single-column indexes serve lookups by coupon, package and coupon group.
     */
    public static final void getIndexScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE UNIQUE INDEX orderCoupon_uniq ON "
                + TABLE_NAME + "(" + Columns.ORDER_ID + "," + "package_id" + ","
                + "coupon_group_id" + ","
                + "coupon_id" + ","
                + "lang" + ")");


        db.execSQL("CREATE INDEX orderCoupon_id ON "
                + TABLE_NAME + "(" + "coupon_id" +  ")");

        db.execSQL("CREATE INDEX orderCoupon_packageId ON "
                + TABLE_NAME + "(" + "package_id" +  ")");

        db.execSQL("CREATE INDEX orderCoupon_couponGroupId ON "
                + TABLE_NAME + "(" + "coupon_group_id" +  ")");
    }

    /**
     * One insert into order_coupon; unlike Event.getBatch, it marks no yield point.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder opBuilder = null;

        opBuilder = ContentProviderOperation.newInsert(CONTENT_URI);

        opBuilder.withValues(getContentValues());

        batch.add(opBuilder.build());

        return batch;
    }

    /**
     * Shows the order-only place fields, then the text from Coupon.
     */
    @Override
    public String toString() {
        return "OrderCoupon{" +
                "placeLogo='" + placeLogo + '\'' +
                ", placeTitle='" + placeTitle + '\'' +
                '}'+" "+ super.toString();
    }
}
