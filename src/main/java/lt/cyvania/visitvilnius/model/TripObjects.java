/*
 * Models one link from a trip to an object id with its place in the trip's order, stored as a row
 * of the trip_places table. Trip's JSON parsing builds links through newInstance(tripId, objectId,
 * sortOrder). Links can also be rebuilt from a Cursor row or a Parcel. getBatch returns one plain
 * insert, and Trip.getBatch places it ahead of the trip's own insert.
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
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

import lt.cyvania.utils.AppCursor;

public class TripObjects extends DbModel {

	public static final String TABLE_NAME = "trip_places";
	public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/" + TABLE_NAME);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius." + TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius." + TABLE_NAME;

	private static final  String TAG = "TripObjects model";


	//--------------------------------------
    // Columns
    //--------------------------------------

	public static class Columns extends DbModel.Columns {
		public static final String TRIP_ID = "trip_id";
		public static final String PLACE_ID = "place_id";
		public static final String SORT_ORDER = "sort_order_no";

		private Columns() {
		}
	}

	//--------------------------------------
    // Fields
    //--------------------------------------

	public long tripId;
	public long placeId;
	public int sortOrder;
	public String created;
	public String modified;
	

	//--------------------------------------
    // Constructor
    //--------------------------------------
	
	private TripObjects(long tripId, long placeId, int sortOrder) {
		this.tripId = tripId;
		this.placeId = placeId;
		this.sortOrder = sortOrder;
	}

	//--------------------------------------
    // Create TripObjects object from peristent storage
    //--------------------------------------

	public static TripObjects newInstance(Cursor cursor) {
		// Fills the three link values from their columns, then adds the row id and timestamps.
		TripObjects tripObj = new TripObjects(
				AppCursor.getLong(cursor, Columns.TRIP_ID), 
				AppCursor.getLong(cursor, Columns.PLACE_ID),
				AppCursor.getInt(cursor, Columns.SORT_ORDER));
		tripObj.autoIncrementId = AppCursor.getLong(cursor, "_id");
		tripObj.created = AppCursor.getString(cursor, "created");
		tripObj.modified = AppCursor.getString(cursor, "modified");
		return tripObj;
	}


	/**
	 * The object id from the trip JSON is stored as placeId and written to the place_id column.
	 */
	public static TripObjects newInstance(long tripId, long objectId, int sortOrder) {
		Log.d(TAG, "Recieved values - trip ID: "+tripId+" object ID: "+objectId+" sort order: "+sortOrder);
		return new TripObjects(tripId, objectId, sortOrder);
	}


	//--------------------------------------
    // Parcelable stuff
    //--------------------------------------

	public TripObjects(Parcel p) {
		// Reads fields in the same order writeToParcel writes them: row id, created, modified,
		// trip id, place id, sort order.
		autoIncrementId = p.readLong();
		created = p.readString();
		modified = p.readString();
		tripId = p.readLong();
		placeId = p.readLong();
		sortOrder = p.readInt();
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TripObjects> CREATOR = new Creator<TripObjects>() {

		@Override
		public TripObjects createFromParcel(Parcel p) {
			return new TripObjects(p);
		}

		@Override
		public TripObjects[] newArray(int size) {
			return new TripObjects[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(autoIncrementId);
		dest.writeString(created);
		dest.writeString(modified);
		dest.writeLong(tripId);
		dest.writeLong(placeId);
		dest.writeInt(sortOrder);
	}
	

	
	//--------------------------------------
    // Set Content values before putting
    //--------------------------------------

	@Override
	public void fillContentValues(ContentValues cv) {
		// Only the link's own three columns are written. _id, created and modified are left out.
		cv.put(Columns.PLACE_ID, placeId);
		cv.put(Columns.TRIP_ID, tripId);
		cv.put(Columns.SORT_ORDER, sortOrder);
	}
	
	//--------------------------------------
	// Batch operations
	//--------------------------------------
	

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Unlike Trip.getBatch, this insert sets no yield point.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
		builder.withValues(getContentValues());
		operations.add(builder.build());
		return operations;
	}
	
	
	//--------------------------------------
    // Validation and Debug
    //--------------------------------------
    @Override
    public boolean validate(Context context) {
        // Both ids must be positive; any sort order, including zero or a negative one, is
        // accepted.
        if (tripId <= 0 || placeId <= 0) {
            return false;
        }
        return true;
    }

	
	@Override
	public String toString() {
		// The parts are joined with no separator, so trip 5, place 9, order 2 print as
		// TripObjects{tripId='5'placeId='9'sortOrder=2} followed by the base class's text.
		return "TripObjects{" +
				"tripId='" + tripId + '\'' +
				"placeId='" + placeId + '\'' +
				"sortOrder=" + sortOrder +
				"} "
				+ super.toString();
	}


	//--------------------------------------
	// SQL functions
	//--------------------------------------

	public static final void getCreatedScript(SQLiteDatabase db, Context context) {
		String createTableSql = null;
		// IF NOT EXISTS lets this run again on a database that already has the table. Unlike
		// trips, the trip_id column here is INTEGER.
		createTableSql= "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
							BaseColumns._ID + " INTEGER PRIMARY KEY,"+
							"created" + " INTEGER , "+
							"modified" + " INTEGER , "+
							Columns.PLACE_ID + " INTEGER , "+
							Columns.TRIP_ID + " INTEGER , "+
							Columns.SORT_ORDER + " INTEGER "+
							");";
		db.execSQL(createTableSql);
	}


	public static final void getIndexScript(SQLiteDatabase db, Context context) {
		// The unique index allows only one row for each pair of trip and place. The statements
		// have no IF NOT EXISTS, so a second run on the same database throws.
		String createIndexSql ="CREATE UNIQUE INDEX tripObjects_id ON "+TABLE_NAME+"("+Columns.TRIP_ID+","+Columns.PLACE_ID+")";
		db.execSQL(createIndexSql);
		createIndexSql ="CREATE INDEX tripObjects_tripId ON "+TABLE_NAME+"("+Columns.TRIP_ID+")";
		db.execSQL(createIndexSql);
		createIndexSql ="CREATE INDEX tripObjects_placeId ON "+TABLE_NAME+"("+Columns.PLACE_ID+")";
		db.execSQL(createIndexSql);
	}

}
