/*
 * Models a package record that moves between server JSON, a SQLite table reached through a content
 * provider, cursors and Parcels. getPackageArray turns one JSON package into one instance per
 * language listed in its title array. Each instance carries the shared non-localized fields and
 * its own coupon groups. getBatch turns an instance into provider operations, and rows read back
 * through the cursor constructor have no coupon groups until populateCouponGroupsIfNeeded loads
 * them. The names in Columns link the content values, the cursor reader and the table built by
 * getCreatedScript and getIndexScript.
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

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;
import lt.cyvania.visitvilnius.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packages extends DbModel {

    public static final String TABLE_NAME = "packages";
    public static final Uri CONTENT_URI =
            Uri.parse("content://lt.cyvania.visitvilnius/" + Packages.TABLE_NAME);
    public static final Uri CONTENT_URI_LANG =
            CONTENT_URI.buildUpon().appendPath("language").build();
    public static final Uri CONTENT_URI_LANG_JOIN_CATEGORY =
            CONTENT_URI.buildUpon().appendPath("language_join_category").build();
    /**
     * The MIME type of a directory of packages
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius." + Packages.TABLE_NAME;
    /**
     * The MIME type of a single package
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius." + Packages.TABLE_NAME;
    /**
     * Distinct integer status codes from 0 to 4; no method in this class reads or writes them.
     */
    public static final int STATUS_NOT_ACTIVATED = 0;
    public static final int STATUS_ACTIVATED = 1;
    public static final int STATUS_ACTIVATION_EXPIRED = 2;
    public static final int STATUS_PACKAGE_EXPIRED = 3;
    public static final int STATUS_PACKAGE_USER_DELETED = 4;

    public static Uri languageUri(String lang) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }

    /**
     * Example: languageUri("en", 5) yields .../packages/language/en/5; the id is appended as its
     * decimal text.
     */
    public static Uri languageUri(String lang, long id) {
        return CONTENT_URI_LANG.buildUpon()
                .appendPath(lang).appendPath(String.valueOf(id)).build();
    }

    /**
     * Column names shared by fillContentValues, the cursor constructor and the CREATE TABLE
     * statement, so renaming one must be done in all three places.
     */
    public static class Columns extends DbModel.Columns {
        public static final String PACKAGE_ID = "package_id";
        public static final String SORT_ORDER = "sort_order";
        public static final String TITLE = "p_title";
        public static final String SUBTITLE = "p_subtitle";
        public static final String LOGO_IMAGE_URL = "p_logo_image_url";
        public static final String PACKAGE_IMAGE_URL = "p_package_image_url";
        public static final String START_DATE = "p_start_date";
        public static final String END_DATE = "p_end_date";
        public static final String COST= "p_cost";
        public static final String DISCOUNT_CURRENCY= "p_discount_currency";
        public static final String DISCOUNT_PERCENTAGE= "p_discount_percentage";
        public static final String DESCRIPTION= "p_description";
        public static final String PACKAGE_DURATION= "p_package_duration";
        public static final String LANG = "lang";

        protected Columns() {
        }
    }

    /************************
     * INSTANCE
     *************************/
    public long id;
    public int sortOrder;
    public String title;
    public String subtitle;
    public String logoImageUrl;
    public String imageUrl;
    public String startDate;
    public String endDate;
    public double cost;
    public int discountPercentage;
    public double discountCurrency;
    public String description;
    public String lang;
    /**
     * Starts empty rather than null; populateCouponGroupsIfNeeded relies on size() == 0 to decide
     * whether to query.
     */
    public ArrayList<CouponGroup> couponGroups = new ArrayList<>();
    public int packageDuration;

    protected Packages(long id) {
        this.id = id;
    }

    /**
     * Appends the key parameter to the base URL and relative path, then adds w and h only when
     * they are positive. For example, width 200 and height 0 gives base + path + key + "&w=200"
     * with no h parameter.
     */
    public String getLogoImageUrl(int width, int height) {
        String url = App.instance().imageBaseUrl + logoImageUrl + "?api_key=YOUR_API_KEY";
        if (width > 0) {
            url = url + "&w=" + width;
        }
        if (height > 0) {
            url = url + "&h=" + height;
        }
        return url;
    }

    public String getImageUrl(int width, int height) {
        String url = App.instance().imageBaseUrl + imageUrl + "?api_key=YOUR_API_KEY";
        if (width > 0) {
            url = url + "&w=" + width;
        }
        if (height > 0) {
            url = url + "&h=" + height;
        }
        return url;
    }

    /**
     * Reads one row by column name, including the base _id, created and modified columns.
     * couponGroups is left empty here; populateCouponGroupsIfNeeded fills it later.
     */
    protected Packages(Cursor c) {
        id = AppCursor.getLong(c, Columns.PACKAGE_ID);
        autoIncrementId = AppCursor.getLong(c, "_id");
        created = AppCursor.getString(c, "created");
        modified = AppCursor.getString(c, "modified");
        packageDuration = AppCursor.getInt(c, Columns.PACKAGE_DURATION);
        sortOrder = AppCursor.getInt(c, Columns.SORT_ORDER);
        title = AppCursor.getString(c, Columns.TITLE);
        subtitle = AppCursor.getString(c, Columns.SUBTITLE);
        logoImageUrl = AppCursor.getString(c, Columns.LOGO_IMAGE_URL);
        imageUrl = AppCursor.getString(c, Columns.PACKAGE_IMAGE_URL);
        startDate = AppCursor.getString(c, Columns.START_DATE);
        endDate = AppCursor.getString(c, Columns.END_DATE);
        cost = AppCursor.getDouble(c, Columns.COST);
        discountPercentage = AppCursor.getInt(c, Columns.DISCOUNT_PERCENTAGE);
        description = AppCursor.getString(c, Columns.DESCRIPTION);
        discountCurrency = AppCursor.getDouble(c, Columns.DISCOUNT_CURRENCY);
        lang = AppCursor.getString(c, Columns.LANG);
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, with lang between endDate and
     * cost. Any change to one method must be mirrored in the other, or every later field is
     * misread.
     */
    protected Packages(Parcel p) {
        autoIncrementId = p.readLong();
        id = p.readLong();
        sortOrder = p.readInt();
        title = p.readString();
        subtitle = p.readString();
        logoImageUrl = p.readString();
        imageUrl = p.readString();
        startDate = p.readString();
        endDate = p.readString();
        lang = p.readString();
        cost = p.readDouble();
        discountPercentage = p.readInt();
        discountCurrency = p.readDouble();
        description = p.readString();
        p.readTypedList(couponGroups, CouponGroup.CREATOR);
        packageDuration = p.readInt();
    }

    /**
     * Localized strings come from the caller, not from o, because o holds them as arrays for every
     * language. couponGroups stays empty until newInstance sets it.
     */
    protected Packages(JSONObject o, String lang,
                       String title, String subtitle, String description)
            throws JSONException {
        id = AppJson.getLong(o, "id");
        this.lang = lang;
        this.title = title;
        this.subtitle = subtitle;
        sortOrder = AppJson.getInt(o, "sort_order_no");
        this.description = description;
        logoImageUrl = AppJson.getString(o, "logo_image_url");
        imageUrl = AppJson.getString(o, "package_image_url");
        startDate = AppJson.getString(o, "start_date");
        endDate = AppJson.getString(o, "end_date");
        cost = AppJson.getDouble(o, "cost");
        discountCurrency = AppJson.getDouble(o, "discount_by_currency");
        discountPercentage = AppJson.getInt(o, "discount_by_percentage");
        packageDuration = AppJson.getInt(o, "duration");
    }

    /**
     * Each element of object_group may expand into several CouponGroup objects, which are
     * flattened into one list tagged with this package id and language.
     */
    protected static ArrayList<CouponGroup> getCouponGroups
            (long packageId, String lang, JSONObject o)
            throws JSONException {
        ArrayList<CouponGroup> couponGroups = new ArrayList<>();
        JSONArray jArr = AppJson.getJsonArray(o, "object_group");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject couponJson = jArr.getJSONObject(i);
            ArrayList<CouponGroup> cp = CouponGroup.getCouponGroups(packageId, lang, couponJson);
            couponGroups.addAll(cp);
        }
        return couponGroups;
    }

    /**
     * The instance is built first so that its parsed id can be passed to getCouponGroups for the
     * same JSON object.
     */
    public static Packages newInstance(JSONObject o, String lang,
                                       String title, String subtitle, String description)
            throws JSONException {
        Packages instance = new Packages(o, lang, title, subtitle, description);
        instance.couponGroups = Packages.getCouponGroups(instance.id, lang, o);
        return instance;
    }

    public static Packages newInstance(Cursor c) {
        return new Packages(c);
    }

    /**
     * Builds language-to-text maps from the title, subtitle and description arrays, then creates
     * one Packages per language key in the title map. A language that appears only in subtitle or
     * description is dropped. A title language with no subtitle or description gets null for those
     * fields. If a language is repeated in one array, the later text replaces the earlier one.
     * Output order follows HashMap iteration, not JSON order.
     */
    public static ArrayList<Packages> getPackageArray(JSONObject o)
            throws JSONException {
        ArrayList<Packages> packagesList = new ArrayList<Packages>();
        HashMap<String, String> title = new HashMap<String, String>();
        HashMap<String, String> subtitle = new HashMap<String, String>();
        HashMap<String, String> description = new HashMap<String, String>();
        JSONArray jArr;
        jArr = AppJson.getJsonArray(o, "title");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject titleJson = jArr.getJSONObject(i);
            title.put(AppJson.getString(titleJson, "lang"),
                    AppJson.getString(titleJson, "text"));
        }
        jArr = AppJson.getJsonArray(o, "subtitle");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject subtitleJson = jArr.getJSONObject(i);
            subtitle.put(AppJson.getString(subtitleJson, "lang"),
                    AppJson.getString(subtitleJson, "text"));
        }
        jArr = AppJson.getJsonArray(o, "description");
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject descriptionJson = jArr.getJSONObject(i);
            description.put(AppJson.getString(descriptionJson, "lang"),
                    AppJson.getString(descriptionJson, "text"));
        }
        // Each iteration reparses the shared non-localized fields and the coupon groups from the
        // same object o.
        for (String key : title.keySet()) {
            String titleString = title.get(key);
            String subtitleString = subtitle.get(key);
            String descriptionString = description.get(key);
            packagesList.add(Packages.newInstance(o, key, titleString, subtitleString,
                    descriptionString));
        }
        return packagesList;
    }

    @Override
    public boolean validate(Context context) {
        // Rejects instances whose server id is zero or negative, such as ones built from a cursor
        // with no package_id value.
        return id > 0;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(autoIncrementId);
        dest.writeLong(id);
        dest.writeInt(sortOrder);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(logoImageUrl);
        dest.writeString(imageUrl);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(lang);
        dest.writeDouble(cost);
        dest.writeInt(discountPercentage);
        dest.writeDouble(discountCurrency);
        dest.writeString(description);
        // Coupon groups travel inside the parcel, so a parceled instance keeps whatever list it
        // had, including an empty one.
        dest.writeTypedList(couponGroups);
        dest.writeInt(packageDuration);
    }

    @Override
    protected void fillContentValues(ContentValues values) {
        // Puts only package columns; the _id, created and modified values are not set here.
        values.put(Columns.PACKAGE_ID, id);
        values.put(Columns.SORT_ORDER, sortOrder);
        values.put(Columns.TITLE, title);
        values.put(Columns.SUBTITLE, subtitle);
        values.put(Columns.LOGO_IMAGE_URL, logoImageUrl);
        values.put(Columns.PACKAGE_IMAGE_URL, imageUrl);
        values.put(Columns.START_DATE, startDate);
        values.put(Columns.END_DATE, endDate);
        values.put(Columns.COST, cost);
        values.put(Columns.DISCOUNT_PERCENTAGE, discountPercentage);
        values.put(Columns.DISCOUNT_CURRENCY, discountCurrency);
        values.put(Columns.DESCRIPTION, description);
        values.put(Columns.LANG, lang);
        values.put(Columns.PACKAGE_DURATION, packageDuration);
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Coupon group operations are queued before the package insert. Groups that fail their own
        // validate are left out without affecting the package row.
        for (CouponGroup couponGroup : couponGroups) {
            if (couponGroup.validate(context)) {
                batch.addAll(couponGroup.getBatch(context));
            }
        }
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(Packages.CONTENT_URI);
        builder.withValues(getContentValues());
        // Allows the provider to yield between this insert and the next operation when the batch
        // is applied.
        builder.withYieldAllowed(true);
        batch.add(builder.build());
        return batch;
    }

    public static void getCreatedScript(SQLiteDatabase db, Context context) {
        // IF NOT EXISTS makes table creation harmless when the table is already present. The
        // created and modified columns are declared INTEGER, while the cursor constructor reads
        // them as strings.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY," +
                "created INTEGER," +
                "modified INTEGER, " +
                Columns.PACKAGE_ID + " INTEGER, " +
                Columns.SORT_ORDER + " INTEGER , " +
                Columns.TITLE + " TEXT , " +
                Columns.SUBTITLE + " TEXT , " +
                Columns.LOGO_IMAGE_URL + " TEXT , " +
                Columns.PACKAGE_IMAGE_URL + " TEXT , " +
                Columns.START_DATE + " TEXT , " +
                Columns.END_DATE + " TEXT , " +
                Columns.COST + " REAL , " +
                Columns.DISCOUNT_CURRENCY + " TEXT , " +
                Columns.DISCOUNT_PERCENTAGE + " TEXT , " +
                Columns.DESCRIPTION + " TEXT , " +
                Columns.PACKAGE_DURATION + " INTEGER , " +
                Columns.LANG + " TEXT " +
                ");");
    }

    public static void getIndexScript(SQLiteDatabase db, Context context) {
        // The unique index on (package_id, lang) allows only one row per package per language. A
        // second insert of the same pair fails with a constraint error. The index name built here
        // is package_id_lang.
        db.execSQL("CREATE UNIQUE INDEX " +
                Columns.PACKAGE_ID + "_" + Columns.LANG + " ON " + TABLE_NAME
                + "(" + Columns.PACKAGE_ID + ","
                + Columns.LANG + ")");
        // This index is named package_id, the same text as the column it covers.
        db.execSQL("CREATE INDEX " + Columns.PACKAGE_ID + " ON " + TABLE_NAME
                + "(" + Columns.PACKAGE_ID + ")");
        db.execSQL("CREATE INDEX package_lang ON " + TABLE_NAME
                + "(" + Columns.LANG + ")");
        db.execSQL("CREATE INDEX package_sort ON " + TABLE_NAME
                + "(" + Columns.SORT_ORDER + ")");
    }

    /**
     * Queries only when the list is empty, using the app's current locale rather than this
     * instance's lang. If the query returns no rows, the list stays empty and the next call
     * queries again. The selection concatenates the numeric id, e.g. "coupon_group.package_id =
     * 42".
     */
    public void populateCouponGroupsIfNeeded(Context context) {
        if (couponGroups.size() == 0) {
            String lang = App.instance().locale;
            Uri uri = CouponGroup.languageJoinCouponsPlacesUri(lang);
            String selection = "coupon_group.package_id = " + id;
            ContentResolver contentResolver = context.getContentResolver();
            Cursor c = contentResolver.query(uri, null, selection, null, null);
            if (c != null) {
                if (c.getCount() != 0) {
                    couponGroups = CouponGroup.getCouponGroups(c);
                }
                // Closes the cursor whether or not it had rows; a null cursor leaves the list
                // unchanged.
                c.close();
            }
        }
    }

    /**
     * Used by Parcel to rebuild instances through the Parcel constructor, so reads mirror
     * writeToParcel.
     */
    public static final Parcelable.Creator<Packages> CREATOR = new Parcelable.Creator<Packages>() {
        public Packages createFromParcel(Parcel in) {
            return new Packages(in);
        }

        public Packages[] newArray(int size) {
            return new Packages[size];
        }
    };

    @Override
    public String toString() {
        // Lists only the identifying, date and pricing fields plus the coupon groups, then appends
        // the base class's own string.
        return "Packages{" +
                "id=" + id +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", lang='" + lang + '\'' +
                ", discountPercentage=" + discountPercentage +
                ", discountCurrency=" + discountCurrency +
                ", packageDuration=" + packageDuration +
                ", couponGroups=" + couponGroups +
                "} " + super.toString();
    }
}
