package lt.cyvania.visitvilnius.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Builds a query over one table or join. Clauses given to where are ANDed together, and columns
 * mapped with mapToTable are qualified with their table, so names shared by joined tables are
 * not ambiguous.
 */
public class SelectionBuilder {

    private String mTable;
    private final LinkedHashMap<String, String> mProjectionMap = new LinkedHashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    /**
     * The table or join text, e.g. "places INNER JOIN categories ON ...".
     */
    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Reads column from table: "text" mapped to "categories" is selected as
     * "categories.text AS text", and "*" mapped to "places" as "places.*".
     */
    public SelectionBuilder mapToTable(String column, String table) {
        if ("*".equals(column)) {
            mProjectionMap.put(column, table + ".*");
        } else {
            mProjectionMap.put(column, table + "." + column + " AS " + column);
        }
        return this;
    }

    /**
     * Adds a clause, ANDed with the earlier ones, with its "?" arguments. A null or empty
     * selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * Mapped columns of the projection are replaced by their qualified form; other entries, such
     * as expressions, are kept as given. A null projection selects every mapped column, in the
     * order they were mapped (all columns of the table when none is mapped).
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        String[] columns;
        if (projection == null) {
            columns = mProjectionMap.isEmpty() ? null
                    : mProjectionMap.values().toArray(new String[mProjectionMap.size()]);
        } else {
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String mapped = mProjectionMap.get(projection[i]);
                columns[i] = mapped != null ? mapped : projection[i];
            }
        }
        String selection = mSelection.length() > 0 ? mSelection.toString() : null;
        String[] selectionArgs = mSelectionArgs.isEmpty() ? null
                : mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
        return db.query(mTable, columns, selection, selectionArgs, null, null, orderBy);
    }
}
