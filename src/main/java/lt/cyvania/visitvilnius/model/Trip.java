/*
 * Models a trip as one row per trip and language in the trips table, with the trip's object ids
 * kept in one column as a JSON array string. Server JSON enters through getTrips, which turns one
 * record into a Trip for each title language. newInstance(JSONObject) also builds TripObjects link
 * records, and getBatch turns them into provider inserts placed ahead of the trip's own insert.
 * Trips read back from a Cursor or a Parcel get their objects from that JSON string, and their
 * tripObjects stays empty. On a new database getCreatedScript must run before getIndexScript.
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
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;
import lt.cyvania.visitvilnius.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip extends DbModel {

	public static final String TABLE_NAME = "trips";
	/**
	 * Collection URI for the trips table; getBatch inserts through it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/" + TABLE_NAME);
	public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius." + TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius." + TABLE_NAME;
	
	private static final  String TAG = "Trip model";

	public static Uri languageUri(String lang) {
		return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
	}

	/* 
	 * Columns 
	 */
	public static class Columns extends DbModel.Columns {
		public static final String TRIP_ID = "trip_id";
		public static final String LANG = "lang";
		public static final String TITLE = "title";
		public static final String IMAGE_URL = "image_url";
		public static final String SORT_ORDER = "sort_order_no";
		public static final String OBJECTS = "objects";

		private Columns() {
		}
	}

	//--------------------------------------
    // Fields
    //--------------------------------------

	public long id;
	public String lang;
	public String title;
	/**
	 * Object ids in the order the server listed them. tripObjects holds the matching link records
	 * with sort order, and only the JSON parser fills it.
	 */
	public ArrayList<Long> objects = new ArrayList<Long>();
	public ArrayList<TripObjects> tripObjects = new ArrayList<TripObjects>();
	public String imageUrl;
	public int sortOrder;
	
	public String getImageUrl(int w, int h) {
		// The base query string already begins with '?', so sizes are appended with '&'. A width
		// or height of zero or less is left out, so w=300 and h=0 add only "&w=300".
		String url = App.instance().imageBaseUrl+ imageUrl + "?api_key=YOUR_API_KEY";
		if (w>0) {
			url+="&w="+w;
		}
		if (h>0) {
			url+="&h="+h;
		}
		return url;
	}
	

	//--------------------------------------
    // Constructor
    //--------------------------------------
	
	private Trip(long tripId) {
		id = tripId;
	}


	//--------------------------------------
    // Create Trip object from JSON
    //--------------------------------------
	
	public static Trip newInstance(String lang, String title, JSONObject json) throws JSONException {
		// Builds one language's Trip from a server record; the lang and title come from the caller
		// because the record holds every translation.
		long tripId = AppJson.getLong(json, "id");
		Trip trip = new Trip(tripId);
		JSONArray jArr = AppJson.getJsonArray(json, "trip_objects");
		Log.d(TAG, "Json array:"+jArr.toString());
		// An entry missing object_id or sort_order_no is logged and skipped, and the remaining
		// entries are still read.
		for (int i=0; i< jArr.length(); i++) {
			try {
				JSONObject j = jArr.getJSONObject(i);
				long objId = j.getLong("object_id");
				int sortOrder = j.getInt("sort_order_no");
				trip.tripObjects.add(TripObjects.newInstance(tripId, objId,sortOrder));
				// Both lists are appended only after both fields have been read, so a skipped
				// entry leaves objects and tripObjects with the same length and order.
				trip.objects.add(objId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		
		trip.lang = lang;
		trip.title = title;
		trip.imageUrl = AppJson.getString(json, Columns.IMAGE_URL);
		// The image URL and sort order are read from top-level keys that share the column names.
		trip.sortOrder = AppJson.getInt(json, Columns.SORT_ORDER);
		return trip;
	}
	
	//--------------------------------------
    // Create Trip object from Json with translations
    //--------------------------------------
	
	public static ArrayList<Trip> getTrips(JSONObject json) throws JSONException {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		// Maps language to title text. A language listed twice keeps only its last text, so no
		// duplicate Trip is made for it.
		HashMap<String, String> titles = new HashMap<String,String>();
		JSONArray jArr = AppJson.getJsonArray(json, Columns.TITLE);
		for (int i=0; i< jArr.length(); i++) {
			JSONObject j = jArr.getJSONObject(i);
			titles.put(AppJson.getString(j, "lang"), AppJson.getString(j, "text"));
		}
		
		Set<String> keys = titles.keySet();
		// Trips come out in HashMap order, not input order. Each newInstance call parses
		// trip_objects again, so every language's Trip gets its own copy of the same link records.
		for (String lang : keys) {
			String tripTitle = titles.get(lang);
			trips.add(Trip.newInstance(lang, tripTitle, json));
		}
		return trips;
	}

	//--------------------------------------
    // Create Trip object from peristent storage
    //--------------------------------------

	public static Trip newInstance(Cursor cursor) {
		// The server trip id is read from the trip_id column, and the table's row id goes to
		// autoIncrementId.
		long tripId = AppCursor.getLong(cursor, Columns.TRIP_ID);
		Trip trip = new Trip(tripId);
		trip.autoIncrementId = AppCursor.getLong(cursor, "_id");
		trip.created = AppCursor.getString(cursor, "created");
		trip.modified = AppCursor.getString(cursor, "modified");
		trip.lang = AppCursor.getString(cursor, Columns.LANG);
		trip.title = AppCursor.getString(cursor, Columns.TITLE);
		trip.imageUrl = AppCursor.getString(cursor, Columns.IMAGE_URL);
		trip.sortOrder = AppCursor.getInt(cursor, Columns.SORT_ORDER);
		String s = AppCursor.getString(cursor, Columns.OBJECTS);
		// tripObjects is not rebuilt here; only the id list is restored from its JSON string.
		trip.objects = getObjectsArray(s);
		return trip;
	}

	//--------------------------------------
    // Set Content values before putting
    //--------------------------------------

	@Override
	public void fillContentValues(ContentValues cv) {
		// Only the trip's own columns are written. _id, created and modified are not set here.
		cv.put(Columns.TRIP_ID, id);
		cv.put(Columns.LANG, lang);
		cv.put(Columns.TITLE, title);
		cv.put(Columns.IMAGE_URL, imageUrl);
		cv.put(Columns.SORT_ORDER, sortOrder);
		// The id list is stored as JSON text, e.g. ids 3 and 7 become "[3,7]".
		cv.put(Columns.OBJECTS, getObjectsJson(objects).toString());
	}


	//--------------------------------------
    // Parcelable stuff
    //--------------------------------------

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Trip> CREATOR = new Creator<Trip>() {

		@Override
		public Trip createFromParcel(Parcel p) {
			return new Trip(p);
		}

		@Override
		public Trip[] newArray(int size) {
			return new Trip[size];
		}
	};

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value.
	 */
	public Trip(Parcel p) {
		autoIncrementId = p.readLong();
		created = p.readString();
		modified = p.readString();
		id = p.readLong();
		lang = p.readString();
		title = p.readString();
		imageUrl = p.readString();
		sortOrder = p.readInt();
		// The id list travels as the same JSON string used in the database. tripObjects is not
		// carried across a Parcel.
		objects = getObjectsArray(p.readString());
		}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(autoIncrementId);
		dest.writeString(created);
		dest.writeString(modified);
		dest.writeLong(id);
		dest.writeString(lang);
		dest.writeString(title);
		dest.writeString(imageUrl);
		dest.writeInt(sortOrder);
		dest.writeString(getObjectsJson(objects).toString());
	}

	//--------------------------------------
    // Json to Array and backwards
    //--------------------------------------


	public static JSONArray getObjectsJson(ArrayList<Long> objs) {
		// Each id is added as a number, so the list [3, 7] gives the JSON text [3,7].
		JSONArray json = new JSONArray();
		for (Long l :objs) {
			json.put(l);
		}
		return json;
	}
	

	public static ArrayList<Long> getObjectsArray(String s) {
		ArrayList<Long> l = new ArrayList<Long>();
		try {
			// On a parse error the ids read so far are kept and the error is logged. "[3,7]" gives
			// a list of 3 and 7.
			JSONArray jArr = new JSONArray(s);
			for (int i=0; i< jArr.length(); i++) {
				l.add(jArr.getLong(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return l;
	}
	//--------------------------------------
	// TripObjects JSON batch stuff
	//--------------------------------------

	public static JSONArray getTripObjectsJson(ArrayList<TripObjects> objs) {
		return null;
	}

	/**
	 * Parses a JSON array of {object_id, sort_order_no} objects into links for the given trip; a
	 * bad element ends parsing and keeps the links built before it.
	 */
	public static ArrayList<TripObjects> getTripObjectArray(long tripId, String s) {
		ArrayList<TripObjects> l = new ArrayList<TripObjects>();
		try {
			JSONArray jArr = new JSONArray(s);
			for (int i=0; i< jArr.length(); i++) {
				JSONObject j =  jArr.getJSONObject(i);
				long objId = j.getLong("object_id");
				int sortOrder = j.getInt("sort_order_no");
				l.add(TripObjects.newInstance(tripId, objId, sortOrder));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return l;
	}
	
	//--------------------------------------
	// Batch operations
	//--------------------------------------
	


	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (TripObjects t: tripObjects) {
			operations.addAll(t.getBatch(context));
		}
		// The link inserts go first in the list and the trip row's insert goes last.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
		builder.withValues(getContentValues());
		// Marks a yield point, so a long applyBatch may let other database work run after each
		// trip's insert.
		builder.withYieldAllowed(true);
		operations.add(builder.build());
		return operations;
	}
	
	
	//--------------------------------------
    // Validation and Debug
    //--------------------------------------
    @Override
    public boolean validate(Context context) {
        // A trip needs a positive id and a non-empty language; title and image may be empty.
        if (id <= 0 || TextUtils.isEmpty(lang)) {
            return false;
        }
        return true;
    }

	
	@Override
	public String toString() {
		return "Trip{" +
				"id=" + id +
				", lang='" + lang + '\'' +
				", title='" + title + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", sortOrder='" + sortOrder + '\'' +
				'}';
	}

    //--------------------------------------
    // SQL functions
    //--------------------------------------

	public static final void getCreatedScript(SQLiteDatabase db, Context context) {
		String createTableSql = null;
		// IF NOT EXISTS lets this run again on a database that already has the table.
		createTableSql= "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
							BaseColumns._ID + " INTEGER PRIMARY KEY,"+
							"created" + " INTEGER,"+
							"modified" + " INTEGER, "+
							Columns.TRIP_ID + " TEXT , "+
							Columns.LANG + " TEXT , "+
							Columns.TITLE + " TEXT , "+
							Columns.IMAGE_URL + " TEXT , "+
							Columns.SORT_ORDER + " INTEGER , "+
							Columns.OBJECTS + " TEXT "+
							");";
		db.execSQL(createTableSql);
	}

	public static final void getIndexScript(SQLiteDatabase db, Context context) {
		// These CREATE INDEX statements have no IF NOT EXISTS, so running this twice on one
		// database throws. The unique index allows only one row for each pair of trip id and
		// language.
		String createIndexSql ="CREATE UNIQUE INDEX trip_id_lang ON "+TABLE_NAME+"("+Columns.TRIP_ID+","+Columns.LANG+")";
		db.execSQL(createIndexSql);
		createIndexSql ="CREATE INDEX trip_id ON "+TABLE_NAME+"("+Columns.TRIP_ID+")";
		db.execSQL(createIndexSql);
	}

}
