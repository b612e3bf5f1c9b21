/*
 * Models one language version of a category as a row of the categories table. Instances come from
 * a cursor row, or from JSON, where a single object holding a "title" array yields one Category
 * per language, all sharing the id, image URLs and type. The class also creates its table and
 * indexes, moves its fields through a Parcel in a fixed order, and turns itself into ContentValues
 * and a one-item insert batch. The row key, created and modified fields are inherited from
 * DbModel.
 */
package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for category
 */
public class Category extends DbModel {

    public static final String TABLE_NAME = "categories";

    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/categories");

    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of items.
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.categories";

    /**
     * The MIME type of a {@link #CONTENT_URI} a single item.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.categories";
    public int type;
    public long id;
    public String lang;
    public String text;
    public String imageUrl;
    public String imageMapUrl;

    private Category(long id) {
        this.id = id;
    }

    public static Uri languageUri(String lang) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }

    /**
     * Columns are read by name, and created and modified are read as strings even though the table
     * declares them INTEGER.
     */
    public static Category newInstance(Cursor cursor) {

        Category category = new Category(AppCursor.getLong(cursor, Columns.CATEGORY_ID));
        category.autoIncrementId = AppCursor.getLong(cursor, "_id");
        category.created = AppCursor.getString(cursor, "created");
        category.modified = AppCursor.getString(cursor, "modified");

        category.lang = AppCursor.getString(cursor, Columns.LANG);
        category.text = AppCursor.getString(cursor, Columns.TEXT);
        category.imageUrl = AppCursor.getString(cursor, Columns.IMAGE_URL);
        category.imageMapUrl = AppCursor.getString(cursor, Columns.IMAGE_MAP_URL);
        category.type = AppCursor.getInt(cursor, Columns.TYPE);

        return category;
    }


    /**
     * Builds one language entry: lang and text come from the given title object, and the other
     * values come from the parent JSON object.
     */
    public static Category newInstance(long id, String imageUrl, String imageMapUrl, int type, JSONObject jsonObject)
            throws JSONException {

        Category category = new Category(id);

        category.imageUrl = imageUrl;
        category.imageMapUrl = imageMapUrl;
        category.lang = AppJson.getString(jsonObject, "lang");
        category.text = AppJson.getString(jsonObject, "text");
        category.type = type;

        return category;
    }

    /**
     * A title array with two objects gives two Categories that share one id but differ in lang; an
     * empty array gives an empty list.
     */
    public static ArrayList<Category> getCategories(JSONObject jsonObject)
            throws JSONException {
        long id = AppJson.getLong(jsonObject, "id");

        String imageUrl = AppJson.getString(jsonObject, "image_url");
        String imageMapUrl = AppJson.getString(jsonObject, "image_map_url");
        int type = AppJson.getInt(jsonObject, "type");

        JSONArray jArr = AppJson.getJsonArray(jsonObject, "title");
        ArrayList<Category> categories = new ArrayList<>();

        for (int i = 0; i < jArr.length(); i++) {
            categories.add(newInstance(id, imageUrl, imageMapUrl, type, jArr.getJSONObject(i)));
        }

        return categories;
    }

    /**
     * _id is the SQLite row key. The server category id is kept separately in the categoryId
     * column.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY , " +
                "created INTEGER, " +
                "modified INTEGER, " +
                Columns.CATEGORY_ID + " TEXT, " +
                Columns.LANG + " TEXT, " +
                Columns.TEXT + " TEXT, " +
                Columns.IMAGE_URL + " TEXT, " +
                Columns.IMAGE_MAP_URL + " TEXT, " +
                Columns.TYPE + " INTEGER" +
                ");");
    }

    /**
     * These statements have no IF NOT EXISTS, so they must run once, after the table exists. The
     * unique index allows one row per (categoryId, lang) pair, so inserting the same pair again
     * fails the constraint.
     */
    public static final void getIndexScript(SQLiteDatabase db, Context context) {

        db.execSQL("CREATE UNIQUE INDEX category_id_lang ON "
                + TABLE_NAME + "(" + Columns.CATEGORY_ID + "," + Columns.LANG + ")");
        db.execSQL("CREATE INDEX category_id ON " + TABLE_NAME + "(" + Columns.CATEGORY_ID + ")");
        db.execSQL("CREATE INDEX category_lang ON " + TABLE_NAME + "(" + Columns.LANG + ")");
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other mixes up the values.
     */
    public Category(Parcel in) {
        autoIncrementId = in.readLong();
        created = in.readString();
        modified = in.readString();
        id = in.readLong();
        lang = in.readString();
        text = in.readString();
        imageUrl = in.readString();
        imageMapUrl = in.readString();
        type = in.readInt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeLong(autoIncrementId);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeLong(id);
        dest.writeString(lang);
        dest.writeString(text);
        dest.writeString(imageUrl);
        dest.writeString(imageMapUrl);
        dest.writeInt(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void fillContentValues(ContentValues contentValues) {
        // Only the domain columns are filled; _id, created and modified are not written here.
        contentValues.put(Columns.CATEGORY_ID, id);
        contentValues.put(Columns.LANG, lang);
        contentValues.put(Columns.TEXT, text);
        contentValues.put(Columns.IMAGE_URL, imageUrl);
        contentValues.put(Columns.IMAGE_MAP_URL, imageMapUrl);
        contentValues.put(Columns.TYPE, type);
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> list = new ArrayList<>();

        ContentProviderOperation.Builder builder;

        //category insert
        builder = ContentProviderOperation.newInsert(CONTENT_URI)
                /**
                 * We add {@link #getContentValues()} to {@link android.content.ContentProviderOperation}
                 */
                .withValues(getContentValues());
        // Lets a batch applied through a content provider yield its transaction after this insert.
        builder.withYieldAllowed(true);

        list.add(builder.build());

        return list;
    }

    @Override
    public boolean validate(Context context) {
        // A row is valid only with a positive id and a non-empty language, so id 0 or lang "" is
        // rejected.
        return id > 0 && !TextUtils.isEmpty(lang);
    }

    /**
     * Required by Parcelable to rebuild Category objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", lang='" + lang + '\'' +
                ", text='" + text + '\'' +
                '}';
    }

    /**
     * Column names shared by the table script, cursor reads and ContentValues.
     */
    public static class Columns extends DbModel.Columns {
        public final static String CATEGORY_ID = "categoryId";

        public static final String LANG = "lang";

        public static final String TEXT = "text";

        public static final String IMAGE_URL = "image_url";

        public static final String IMAGE_MAP_URL = "image_map_url";

        public static final String TYPE = "type";


        /**
         * Private constructor to prevent instantiation
         */
        private Columns() {
        }
    }
}
