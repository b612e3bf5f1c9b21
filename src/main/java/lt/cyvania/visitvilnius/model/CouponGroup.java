/*
 * Models one coupon group in one language together with its list of coupons. From server JSON,
 * getCouponGroups picks the title entry matching the language, and newInstance then parses each
 * object_discounts element through Coupon.getCoupons. From a joined cursor, the Cursor overload
 * folds one row per coupon into groups. getBatch inserts the group row followed by its valid
 * coupons. The Parcel code writes the coupons as a typed list after the group's own fields, so
 * Coupon's Parcel order must stay fixed as well.
 */
package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds main information of a CouponGroup
 */
public class CouponGroup extends DbModel {

    public static final String TABLE_NAME = "coupon_group";
    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/coupon_group");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();
    /**
     * languageJoinCouponsPlacesUri appends a language to this, e.g. "en" gives
     * .../coupon_group/language_join_coupons_places/en.
     */
    public static final Uri CONTENT_URI_LANG_JOIN_COUPONS_PLACES = CONTENT_URI.buildUpon().appendPath("language_join_coupons_places").build();

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lt.cyvania.visitvilnius.coupon_group";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lt.cyvania.visitvilnius.coupon_group";

    public long id;

    public String title;

    public long packageId;

    public String lang;

    public int sortOrder;

    public String groupDiscount;

    /**
     * The Cursor overload replaces this with the list gathered for the group id, which holds at
     * least one coupon because every row adds one.
     */
    public ArrayList<Coupon> coupons = new ArrayList<Coupon>();

    public static Uri languageUri(String lang) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }

    public static Uri languageUri(String lang, long couponId) {
        // Appends the language and then the id, e.g. ("en", 4) gives
        // .../coupon_group/language/en/4.
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).appendPath(String.valueOf(couponId)).build();
    }

    public static Uri languageJoinCouponsPlacesUri(String lang) {
        return CONTENT_URI_LANG_JOIN_COUPONS_PLACES.buildUpon().appendPath(lang).build();
    }

    /**
     * Only the id is set; the cursor reader fills title, package and language afterwards.
     */
    public CouponGroup(long couponGroupId) {
        super();
        this.id = couponGroupId;
    }

    /**
     * The title comes from the caller's chosen language entry, while id, sort order and group
     * discount are read from the group JSON itself.
     */
    protected CouponGroup(long packageId, String lang, String title, JSONObject json) throws JSONException {
        this.id = AppJson.getLong(json, "id");
        this.packageId = packageId;
        this.lang = lang;
        this.title = title;
        this.sortOrder = AppJson.getInt(json, "sort_order_no");
        this.groupDiscount = AppJson.getString(json, "group_discount");
    }

    /**
     * Reads in the order writeToParcel writes: autoIncrementId, id, packageId, title, lang,
     * sortOrder, groupDiscount, then the coupon list through Coupon.CREATOR. readTypedList fills
     * the list already created by the field initializer.
     */
    public CouponGroup(Parcel in) {
        this.autoIncrementId = in.readLong();
        this.id = in.readLong();
        this.packageId = in.readLong();
        this.title = in.readString();
        this.lang = in.readString();
        this.sortOrder = in.readInt();
        this.groupDiscount = in.readString();
        in.readTypedList(coupons, Coupon.CREATOR);
    }

    public static CouponGroup newInstance(long packageId, String lang, String title, JSONObject json) throws JSONException {
        // Coupons are parsed after the constructor so they can carry this group's id and package
        // id.
        CouponGroup couponGroup = new CouponGroup(packageId, lang, title, json);
        couponGroup.coupons = getCoupons(couponGroup.packageId, couponGroup.id, lang, json);
        return couponGroup;
    }

    /**
     * Each object_discounts element contributes zero or one coupon for lang, so three elements,
     * one of which lacks a text in that language, yield two coupons.
     */
    protected static ArrayList<Coupon> getCoupons(long packageId, long couponGroupId, String lang, JSONObject data) throws JSONException {
        ArrayList<Coupon> coupons = new ArrayList<Coupon>();
        JSONArray jArr = AppJson.getJsonArray(data, "object_discounts");
        for( int i = 0; i < jArr.length(); i++ ) {
            JSONObject json = jArr.getJSONObject(i);
            ArrayList<Coupon> cp = Coupon.getCoupons(packageId, couponGroupId, lang, json);
            coupons.addAll(cp);
        }
        return coupons;
    }

    /**
     * One group is built for each title entry whose lang equals the requested one. The list is
     * empty when no title matches, and it has two entries with the same id and coupons if the
     * language appears twice.
     */
    public static ArrayList<CouponGroup> getCouponGroups(long packageId, String lang, JSONObject json) throws JSONException {
        ArrayList<CouponGroup> couponGroups = new ArrayList<CouponGroup>();
        JSONArray jArr = AppJson.getJsonArray(json, "title");
        for( int i = 0; i < jArr.length(); i++ ) {
            JSONObject titleJson = jArr.getJSONObject(i);
            String currentLang = AppJson.getString(titleJson, "lang");
            if( currentLang.equals(lang) ) {
                CouponGroup couponGroup = CouponGroup.newInstance(packageId, currentLang, AppJson.getString(titleJson, "text"), json);
                couponGroups.add(couponGroup);
            }
        }
        return couponGroups;
    }

    @Override
    public boolean validate(Context context) {
        // A group needs a positive server id to count as valid, the same rule Coupon applies to
        // its coupons.
        return id > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.autoIncrementId);
        parcel.writeLong(this.id);
        parcel.writeLong(this.packageId);
        parcel.writeString(title);
        parcel.writeString(lang);
        parcel.writeInt(this.sortOrder);
        parcel.writeString(groupDiscount);
        // The coupon list is written last and the Parcel constructor reads it last; both sides
        // must keep the same order.
        parcel.writeTypedList(coupons);
    }

    public static final Parcelable.Creator<CouponGroup> CREATOR = new Parcelable.Creator<CouponGroup>() {
        public CouponGroup createFromParcel(Parcel in) {
            return new CouponGroup(in);
        }

        public CouponGroup[] newArray(int size) {
            return new CouponGroup[size];
        }
    };

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // The group row is inserted first, then each coupon whose validate passes; coupons without
        // a positive id are left out of the batch.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
        builder.withValues(getContentValues());
        batch.add(builder.build());

        for(Coupon coupon : coupons) {
            if( coupon.validate(context) ) {
                batch.addAll(coupon.getBatch(context));
            }
        }

        return batch;
    }

    /**
     * Folds joined rows, one per coupon, into groups. The LinkedHashMap keeps groups in the order
     * their id first appears, and a second map collects coupons per group id. Rows (group 5,
     * coupon 1), (group 7, coupon 2), (group 5, coupon 3) give [5: 1, 3] and [7: 2]. Reading
     * starts after the cursor's current position. sortOrder and groupDiscount are not read, so
     * they stay 0 and null.
     */
    public static ArrayList<CouponGroup> getCouponGroups(Cursor cursor) {
        ArrayList<CouponGroup> couponGroupList = new ArrayList<CouponGroup>();
        HashMap<Long, ArrayList<Coupon>> couponMap = new HashMap<Long, ArrayList<Coupon>>();
        HashMap<Long, CouponGroup> couponGroupMap = new LinkedHashMap<Long, CouponGroup>();

        while(cursor.moveToNext()) {
            CouponGroup cg = new CouponGroup(AppCursor.getLong(cursor, CouponGroup.Columns.COUPON_GROUP_ID));
            cg.title = AppCursor.getString(cursor, CouponGroup.Columns.TITLE);
            cg.packageId = AppCursor.getLong(cursor, CouponGroup.Columns.PACKAGE_ID);
            cg.lang = AppCursor.getString(cursor, CouponGroup.Columns.LANG);

            // A later row for the same id replaces the stored object, so the group's fields come
            // from its last row, while its map position stays where the id first appeared.
            couponGroupMap.put(cg.id, cg);
            // Place title and logo are read by the literal column names pl_title and
            // pl_logo_image_url, which the joined rows must supply.
            Coupon coupon = Coupon.newInstance(cg.packageId, cg.id,
                    AppCursor.getLong(cursor, Coupon.Columns.COUPON_ID), cg.lang,
                    AppCursor.getString(cursor, Coupon.Columns.DISCOUNT_TEXT),
                    AppCursor.getString(cursor, Coupon.Columns.DISCOUNT_AMOUNT),
                    AppCursor.getLong(cursor, Coupon.Columns.PLACE_ID),
                    AppCursor.getString(cursor, "pl_title"),
                    AppCursor.getString(cursor, "pl_logo_image_url")
            );
            if (couponMap.containsKey(cg.id)) {
                couponMap.get(cg.id).add(coupon);
            } else {
                ArrayList<Coupon> couponList = new ArrayList<Coupon>();
                couponList.add(coupon);
                couponMap.put(cg.id, couponList);
            }
        }

        for (Long key : couponGroupMap.keySet()) {
            CouponGroup cgroup = couponGroupMap.get(key);
            cgroup.coupons = couponMap.get(key);
            couponGroupList.add(cgroup);
        }

        return couponGroupList;
    }

    @Override
    protected void fillContentValues(ContentValues cv) {
        // Coupons are not written here; getBatch adds their inserts separately after this row.
        cv.put(Columns.PACKAGE_ID, packageId);
        cv.put(Columns.COUPON_GROUP_ID, this.id);
        cv.put(Columns.SORT_ORDER, this.sortOrder);
        cv.put(Columns.GROUP_DISCOUNT, groupDiscount);
        cv.put(Columns.TITLE, this.title);
        cv.put(Columns.LANG, this.lang);
    }

    public static void getCreatedScript(SQLiteDatabase db, Context context) {
        // IF NOT EXISTS lets this run on a database that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ CouponGroup.TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY,"
                + "created INTEGER,"
                + "modified INTEGER, "
                + Columns.PACKAGE_ID + " INTEGER , "
                + Columns.COUPON_GROUP_ID + " INTEGER , "
                + Columns.SORT_ORDER + " INTEGER , "
                + Columns.GROUP_DISCOUNT + " TEXT , "
                + Columns.TITLE + " TEXT , "
                + Columns.LANG + " TEXT "
                + ");"
        );
    }

    public static void getIndexScript(SQLiteDatabase db, Context context) {
        // The unique index allows one row per package, group and language.
        db.execSQL("CREATE UNIQUE INDEX couponGroup_id_packageId_lang ON " + TABLE_NAME +"("+Columns.PACKAGE_ID + "," + Columns.COUPON_GROUP_ID+","+Columns.LANG+")");
        db.execSQL("CREATE INDEX couponGroup_id ON " + TABLE_NAME + "("+Columns.COUPON_GROUP_ID+")");
        db.execSQL("CREATE INDEX couponGroup_packageId ON " + TABLE_NAME + "("+Columns.PACKAGE_ID+")");
    }

    @Override
    public String toString() {
        // Includes each coupon through its own toString, so output grows with the list.
        return "CouponGroup{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", lang='" + lang + '\'' +
                ", sortOrder=" + sortOrder +
                ", groupDiscount='" + groupDiscount + '\'' +
                ", packageId=" + packageId +
                ", coupons=" + coupons +
                "} " + super.toString();
    }

    /**
     * Shares package_id, coupon_group_id and lang with the coupon table, while title, discount and
     * sort order carry a cg_ prefix, which keeps them distinct from the coupon's sort_order and c_
     * columns in a joined cursor.
     */
    public static class Columns extends DbModel.Columns {

        public static final String PACKAGE_ID = "package_id";
        public static final String COUPON_GROUP_ID = "coupon_group_id";
        public static final String LANG = "lang";
        public static final String TITLE = "cg_title";
        public static final String GROUP_DISCOUNT = "cg_group_discount";
        public static final String SORT_ORDER = "cg_sort_order";

        protected Columns(){}

    }
}
