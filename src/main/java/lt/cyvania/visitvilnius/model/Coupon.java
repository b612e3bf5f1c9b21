/*
 * Models one place discount in a single language. It can be built from server JSON (getCoupons
 * picks the entry for the requested language), from joined cursor rows through the nine-value
 * factory, or from a Parcel. Stored rows reach the coupon table through a one-insert batch, and
 * the static scripts create that table and its indexes. The Parcel reader and writer share a fixed
 * field order. The SQL scripts, fillContentValues and the nested Columns names all use the same
 * column strings, so a renamed column must change in each place.
 */
package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import lt.cyvania.utils.AppJson;
import lt.cyvania.visitvilnius.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds main information of a Coupon
 */
public class Coupon extends DbModel {

    public static final String TABLE_NAME = "coupon";
    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/coupon");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();

    public static final Uri CONTENT_URI_LANG_JOIN_CATEGORY = CONTENT_URI.buildUpon().appendPath("language_join_category").build();

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lt.cyvania.visitvilnius.coupon";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lt.cyvania.visitvilnius.coupon";


    /**
     * Server-side coupon id, stored as coupon_id and separate from the table's own _id key;
     * validate accepts the coupon only when this is positive.
     */
    public long id;

    public long packageId;

    public long placeId;

    public long couponGroupId;

    public int sortOrder;

    public String lang;

    public String discountText;

    /**
     * Can be null when the JSON lists a discount text for the language but has no matching entry
     * in discount_amount.
     */
    public String discountAmmount;

    /**
     * There is no column for this or placeLogo in the coupon table, so they exist only on objects
     * built from the joined cursor or a Parcel.
     */
    public String placeTitle;

    public String placeLogo;


    /**
     * Used for rows of the joined coupon-group query, where place title and logo come from the
     * place columns; sortOrder is not passed in and remains 0.
     */
    protected Coupon(long packageId, long couponGroupId, long couponId, String lang, String discounText, String amount, long placeId, String placeTitle, String placeLogo) {
        this.id = couponId;
        this.packageId = packageId;
        this.couponGroupId = couponGroupId;
        this.lang = lang;
        this.discountText = discounText;
        this.discountAmmount = amount;
        this.placeTitle = placeTitle;
        this.placeLogo = placeLogo;
        this.placeId = placeId;
    }

    public static Uri languageUri(String lang) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }

    /**
     * Adds the coupon id after the language, so ("en", 12) yields .../coupon/language/en/12.
     */
    public static Uri languageUri(String lang, long couponId) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).appendPath(String.valueOf(couponId)).build();
    }

    /**
     * Builds the place logo url; width and height are only appended when positive.
     */
    public String getPlaceImageUrl(int w, int h) {
        // The logo path follows the app-wide image base URL and is followed by an api_key query
        // parameter, so sizes come as extra parameters; w=200, h=0 ends the URL with &w=200 and no
        // &h.
        String url = App.instance().imageBaseUrl + this.placeLogo + "?api_key=YOUR_API_KEY";
        if( w > 0 ) {
            url = url + "&w=" + w;
        }
        if( h > 0 ) {
            url = url + "&h=" + h;
        }
        return url;
    }

    private Coupon(long id) {
        this.id = id;
    }

    /**
     * Builds at most one coupon from one discount element. Both lang/text arrays become maps keyed
     * by language, where a repeated language keeps its last text, and only the key equal to lang
     * produces a coupon. With discount_text holding en and lt and lang "lt", the result is a
     * single lt coupon. Its amount is looked up in discount_amount, or is null if that array lacks
     * lt; with no lt text the list is empty.
     */
    public static ArrayList<Coupon> getCoupons(long packageId, long couponGroupId, String lang, JSONObject data) throws JSONException {
        ArrayList<Coupon> coupons = new ArrayList<Coupon>();
        HashMap<String, String> discountAmmount = new HashMap<String, String>();
        HashMap<String, String> discountText = new HashMap<String, String>();
        JSONArray jArr = AppJson.getJsonArray(data, "discount_amount");
        for( int i = 0; i < jArr.length(); i++ ) {
            JSONObject jObj = jArr.getJSONObject(i);
            discountAmmount.put(AppJson.getString(jObj, "lang"), AppJson.getString(jObj, "text"));
        }
        jArr = AppJson.getJsonArray(data, "discount_text");
        for( int i = 0; i < jArr.length(); i++ ) {
            JSONObject jObj = jArr.getJSONObject(i);
            discountText.put(AppJson.getString(jObj, "lang"), AppJson.getString(jObj, "text"));
        }

        for( String key : discountText.keySet() ) {
            String amount = discountAmmount.get(key);
            String discount = discountText.get(key);
            if( key.equals(lang) ) {
                // The coupon's id, sort order and place id are read from data itself, not from the
                // per-language entries.
                Coupon coupon = Coupon.newInstance(packageId, couponGroupId, key, discount, amount, data);
                coupons.add(coupon);
            }
        }
        return coupons;
    }

    /**
     * Place title and logo stay null here. Only the cursor-based and Parcel constructors fill them.
     */
    protected Coupon(long packageId, long couponGroupId, String lang, String discountText, String discountAmmount, JSONObject json) throws JSONException {
        this.id = AppJson.getLong(json, "id");
        this.packageId = packageId;
        this.couponGroupId = couponGroupId;
        this.lang = lang;
        this.discountText = discountText;
        this.discountAmmount = discountAmmount;
        this.sortOrder = AppJson.getInt(json, "sort_order_no");
        this.placeId = AppJson.getLong(json, "object_id");
    }

    public static Coupon newInstance(long packageId, long couponGroupId, String lang, String discountText, String discountAmmount, JSONObject json) throws JSONException {
        return new Coupon(packageId, couponGroupId, lang, discountText, discountAmmount, json);
    }

    public static Coupon newInstance(long packageId, long couponGroupId, long couponId, String lang, String discountText, String discountAmmount, long placeId, String placeTitle, String placeLogo) {
        return new Coupon(packageId, couponGroupId, couponId, lang, discountText, discountAmmount, placeId, placeTitle, placeLogo);
    }

    @Override
    public boolean validate(Context context) {
        // A coupon without a positive server id is skipped by CouponGroup.getBatch, so it is never
        // inserted.
        return id > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: four longs, one int,
     * three strings, then the id and the place's title and logo. Any change to one side must be made to the other, or every later field
     * shifts.
     */
    public Coupon(Parcel in) {
        // autoIncrementId is inherited and set by no other constructor here; it travels first in
        // the Parcel.
        this.autoIncrementId = in.readLong();
        this.packageId = in.readLong();
        this.placeId = in.readLong();
        this.couponGroupId = in.readLong();
        this.sortOrder = in.readInt();
        this.discountText = in.readString();
        this.discountAmmount = in.readString();
        this.lang = in.readString();
        this.id = in.readLong();
        this.placeTitle = in.readString();
        this.placeLogo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the same eleven values in the order the Parcel constructor reads them; the
        // strings may be null, which Parcel.writeString accepts.
        parcel.writeLong(this.autoIncrementId);
        parcel.writeLong(this.packageId);
        parcel.writeLong(this.placeId);
        parcel.writeLong(this.couponGroupId);
        parcel.writeInt(this.sortOrder);
        parcel.writeString(discountText);
        parcel.writeString(discountAmmount);
        parcel.writeString(lang);
        parcel.writeLong(id);
        parcel.writeString(placeTitle);
        parcel.writeString(placeLogo);
    }

    /**
     * CouponGroup's Parcel constructor passes this to readTypedList to rebuild each coupon in a
     * group's list.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // A single insert into CONTENT_URI; a row repeating package, group, coupon id and language
        // collides with the unique index made in getIndexScript.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
        builder.withValues(getContentValues());
        batch.add(builder.build());
        return batch;
    }

    @Override
    protected void fillContentValues(ContentValues cv) {
        // Only the eight coupon columns are written; place title and logo have no column here and
        // are never stored.
        cv.put(Columns.COUPON_ID, this.id);
        cv.put(Columns.COUPON_GROUP_ID, this.couponGroupId);
        cv.put(Columns.PACKAGE_ID, this.packageId);
        cv.put(Columns.PLACE_ID, this.placeId);
        cv.put(Columns.SORT_ORDER, this.sortOrder);
        cv.put(Columns.DISCOUNT_TEXT, this.discountText);
        cv.put(Columns.LANG, this.lang);
        cv.put(Columns.DISCOUNT_AMOUNT, this.discountAmmount);
    }

    public static void getCreatedScript(SQLiteDatabase db, Context context) {
        // IF NOT EXISTS lets this run on a database that already has the table without error.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ Coupon.TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY,"
                + "created INTEGER,"
                + "modified INTEGER, "
                + Columns.COUPON_ID + " INTEGER, "
                + Columns.PLACE_ID + " INTEGER , "
                + Columns.PACKAGE_ID + " INTEGER , "
                + Columns.COUPON_GROUP_ID + " INTEGER , "
                + Columns.SORT_ORDER + " INTEGER , "
                + Columns.DISCOUNT_TEXT + " TEXT , "
                + Columns.DISCOUNT_AMOUNT + " TEXT , "
                + Columns.LANG + " TEXT "
                + ");"
        );
    }

    public static void getIndexScript(SQLiteDatabase db, Context context) {
        // The unique index allows one row per package, coupon group, coupon and language, so the
        // same coupon id may appear in several groups or languages.
        db.execSQL("CREATE UNIQUE INDEX " + TABLE_NAME + "_uniq" + " ON " + TABLE_NAME+"(" +Columns.PACKAGE_ID + "," +Columns.COUPON_GROUP_ID + "," +Columns.COUPON_ID+","+Columns.LANG + ")");
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_id" + " ON " + TABLE_NAME+"(" +Columns.COUPON_ID + ")");
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_packageId" + " ON " + TABLE_NAME+"(" +Columns.PACKAGE_ID + ")");
        db.execSQL("CREATE INDEX " + TABLE_NAME + "_couponGroupId" + " ON " + TABLE_NAME+"(" +Columns.COUPON_GROUP_ID + ")");
    }

    @Override
    public String toString() {
        // Leaves out the discount amount and the place title and logo; super.toString() appends
        // the DbModel part.
        return "Coupon{" +
                "id=" + id +
                ", packageId=" + packageId +
                ", couponGroupId=" + couponGroupId +
                ", placeId=" + placeId +
                ", sortOrder=" + sortOrder +
                ", discountText='" + discountText + '\'' +
                ", lang='" + lang + '\'' +
                "} " + super.toString();
    }

    /**
     * Column names for the coupon table; the c_ prefixed discount names and plain sort_order stay
     * distinct from the coupon group's cg_ columns when both tables share one joined cursor.
     */
    public static class Columns extends DbModel.Columns {

        public static final String PLACE_ID = "place_id";
        public static final String PACKAGE_ID = "package_id";
        public static final String COUPON_GROUP_ID = "coupon_group_id";
        public static final String COUPON_ID = "coupon_id";
        public static final String LANG = "lang";
        public static final String DISCOUNT_TEXT = "c_discount_text";
        public static final String DISCOUNT_AMOUNT = "c_discount_amount";
        public static final String SORT_ORDER = "sort_order";

        protected Columns() {
        }
    }
}
