package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import lt.cyvania.visitvilnius.helper.TimeHelper;

/**
 * Base of the models stored by DataProvider. Each table has "_id", "created" and "modified"
 * columns besides the model's own; the dates are TimeHelper's GMT date text.
 */
public abstract class DbModel implements Parcelable {

    /**
     * The row's "_id"; 0 for a model not read from the database.
     */
    public long autoIncrementId;
    public String created;
    public String modified;

    /**
     * The model's own columns, then "created" (kept when already set, otherwise now) and
     * "modified" (now). "_id" is left to the database.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        fillContentValues(values);
        String now = getNowDate();
        values.put("created", TextUtils.isEmpty(created) ? now : created);
        values.put("modified", now);
        return values;
    }

    /**
     * Puts the model's own columns, without "_id", "created" and "modified".
     */
    protected abstract void fillContentValues(ContentValues values);

    /**
     * The operations that store this model, with its dependent rows.
     */
    public abstract ArrayList<ContentProviderOperation> getBatch(Context context);

    /**
     * Whether the model may be stored.
     */
    public abstract boolean validate(Context context);

    /**
     * Now as GMT date text, the form of "created" and "modified".
     */
    protected static String getNowDate() {
        return TimeHelper.getNowDateGMT();
    }

    @Override
    public String toString() {
        return "DbModel{" +
                "autoIncrementId=" + autoIncrementId +
                ", created='" + created + '\'' +
                ", modified='" + modified + '\'' +
                '}';
    }

    /**
     * Base of the models' column name holders.
     */
    public static class Columns {

        protected Columns() {
        }
    }
}
