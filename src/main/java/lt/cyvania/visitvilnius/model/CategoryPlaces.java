/*
 * Models one row of the places_category join table, linking a category id to a place id. Rows are
 * built from a cursor or from a pair of ids, created with their indexes, parcelled in a fixed
 * field order, and turned into a one-item insert batch. The class declares its own created and
 * modified fields, which hide any inherited fields of the same name.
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

import java.util.ArrayList;

import lt.cyvania.utils.AppCursor;

/**
 * Model for places_category table
 */
public class CategoryPlaces extends DbModel {
    public static final String TABLE_NAME = "places_category";

    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/places_category");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of items.
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.places_category";

    /**
     * The MIME type of a {@link #CONTENT_URI} a single item.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.places_category";

    /**
     * Only these two ids are stored by fillContentValues; created and modified travel only through
     * cursors and Parcels.
     */
    public long categoryId;
    public long placesId;
    public String created;
    public String modified;

    private CategoryPlaces(long categoryId, long placesId) {
        this.categoryId = categoryId;
        this.placesId = placesId;
    }

    /**
     * Reads both ids, plus the row key and timestamps, by column name.
     */
    public static CategoryPlaces newInstance(Cursor cursor) {

        CategoryPlaces places = new CategoryPlaces(AppCursor.getLong(cursor, Columns.CATEGORY_ID),
                AppCursor.getLong(cursor, Columns.PLACES_ID));

        places.autoIncrementId = AppCursor.getLong(cursor, "_id");
        places.created = AppCursor.getString(cursor, "created");
        places.modified = AppCursor.getString(cursor, "modified");

        return places;
    }

    /**
     * Creates an unsaved link; the row key and timestamps stay unset.
     */
    public static CategoryPlaces newInstance(long categoryId, long placeId) {

        return new CategoryPlaces(categoryId, placeId);
    }


    /**
     * Both id columns are INTEGER, unlike the TEXT categoryId column in the categories table.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY," +
                "created INTEGER," +
                "modified INTEGER, " +
                Columns.PLACES_ID + " INTEGER , " +
                Columns.CATEGORY_ID + " INTEGER " +
                ");");
    }

    /**
     * Must run once after the table exists, since the statements lack IF NOT EXISTS. The unique
     * index rejects a second row for the same category and place pair.
     */
    public static final void getIndexScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE UNIQUE INDEX categoryPlace_id_placeId ON "
                + TABLE_NAME + "(" + Columns.CATEGORY_ID + "," + Columns.PLACES_ID + ")");
        db.execSQL("CREATE INDEX categoryPlace_categoryId ON " + TABLE_NAME + "(" + Columns.CATEGORY_ID + ")");
        db.execSQL("CREATE INDEX categoryPlace_placeId ON " + TABLE_NAME + "(" + Columns.PLACES_ID + ")");
    }


    /**
     * The order here is placesId then categoryId, which must match writeToParcel.
     */
    public CategoryPlaces(Parcel in) {
        autoIncrementId = in.readLong();
        created = in.readString();
        modified = in.readString();
        placesId = in.readLong();
        categoryId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void fillContentValues(ContentValues contentValues) {
        contentValues.put(Columns.PLACES_ID, placesId);
        contentValues.put(Columns.CATEGORY_ID, categoryId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(autoIncrementId);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeLong(placesId);
        dest.writeLong(categoryId);
    }

    /**
     * Unlike the Category insert, this operation does not allow yielding.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> list = new ArrayList<>();

        //place category insert
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(CONTENT_URI)
                .withValues(getContentValues());
        list.add(builder.build());

        return list;
    }

    @Override
    public boolean validate(Context context) {
        // Both ids must be positive; for example, (5, 0) is rejected.
        return categoryId > 0 && placesId > 0;
    }


    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<CategoryPlaces> CREATOR = new Parcelable.Creator<CategoryPlaces>() {
        @Override
        public CategoryPlaces createFromParcel(Parcel source) {
            return new CategoryPlaces(source);
        }

        @Override
        public CategoryPlaces[] newArray(int size) {
            return new CategoryPlaces[size];
        }
    };

    public static class Columns extends DbModel.Columns {
        public static final String CATEGORY_ID = "categoryId";

        public static final String PLACES_ID = "placesId";

        /**
         * Private constructor to prevent instantiation
         */
        private Columns() {
        }
    }
}
