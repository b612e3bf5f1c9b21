/*
 * Represents one event in one language and moves it between server JSON, the SQLite table
 * "events", content-provider inserts and Android parcels. getEvents turns one multilingual JSON
 * object into several Event objects, one per titled language. Each Event is checked by validate
 * and becomes a single insert operation through getBatch. Rows read back through a cursor become
 * Event objects again through newInstance(Cursor), and writeToParcel with the Parcel constructor
 * carries an event between components. getImageUrl prefixes the stored path with the shared
 * App.instance().imageBaseUrl, which ObjectGraph.newInstance sets when server data is parsed.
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
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;
import lt.cyvania.visitvilnius.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends DbModel {
    /**
     * Server-side event id. Together with lang it identifies a stored row, as the unique index
     * event_id_lang shows, and it must be positive for validate to accept the event.
     */
    public long id;
    /**
     * Language code that this copy's texts are in; it must be non-empty for validate to pass.
     */
    public String lang;
    public String title;
    public String subtitle1;
    public String subtitle2;
    /**
     * Path relative to the app-wide image base URL, not a full address; getImageUrl builds the
     * full one.
     */
    public String imageUrl;
    public String startDate;
    public String endDate;
    public String phoneNo;
    /**
     * Id of the related place, read from the JSON key object_id rather than place_id.
     */
    public long placeId;
    public String description;

    public static final String TABLE_NAME = "events";
    /**
     * The mime type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lt.cyvania.visitvilnius.events";
    /**
     * The mime type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lt.cyvania.visitvilnius.events";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "lt.cyvania.visitvilnius" + "/events");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon()
            .appendPath("language").build();

    public static Uri languageUri(String lang) {
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }
    /**
     * Builds the full image address from the shared base URL, the stored path and an api_key query
     * parameter, then adds w and h only when they are positive. For example, w=300 and h=0 append
     * "&w=300" and no height, so a zero or negative size leaves that dimension out of the URL.
     */
    public String getImageUrl(int w,int h){
        String url = App.instance().imageBaseUrl+imageUrl+"?api_key=YOUR_API_KEY";
        if(w > 0){
            url += "&w="+w;
        }
        if(h > 0){
            url += "&h="+h;
        }
        return url;
    }
    /**
     * Column names of the events table, also used as the keys in fillContentValues and
     * newInstance(Cursor); the private constructor keeps it from being instantiated.
     */
    public static class Columns extends DbModel.Columns {
        private Columns() {
        }

        public static final String EVENT_ID = "event_id";
        public static final String LANG = "lang";
        public static final String TITLE = "title";
        public static final String SUBTITLE_1 = "subtitle_1";
        public static final String SUBTITLE_2 = "subtitle_2";
        public static final String IMAGE_URL = "image_url";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String PHONE_NO = "phone_no";
        public static final String PLACE_ID = "place_id";
        public static final String DESCRIPTION = "description";
    }

    /**
     * Private, so instances come only from the newInstance factories or the Parcel constructor.
     */
    private Event(long id) {
        this.id = id;
    }

    /**
     * Rebuilds an event from the cursor's current row, so the caller must position the cursor
     * first. Reading by column name means column order in the query does not matter; _id, created
     * and modified fill the fields inherited from DbModel.
     */
    public static Event newInstance(Cursor c) {


        Event event = new Event(AppCursor.getLong(c, Columns.EVENT_ID));
        event.autoIncrementId = AppCursor.getLong(c, "_id");
        event.created = AppCursor.getString(c, "created");
        event.modified = AppCursor.getString(c, "modified");
        event.lang = AppCursor.getString(c, Columns.LANG);
        event.title = AppCursor.getString(c, Columns.TITLE);
        event.subtitle1 = AppCursor.getString(c, Columns.SUBTITLE_1);
        event.subtitle2 = AppCursor.getString(c, Columns.SUBTITLE_2);
        event.imageUrl = AppCursor.getString(c, Columns.IMAGE_URL);
        event.startDate = AppCursor.getString(c, Columns.START_DATE);
        event.endDate = AppCursor.getString(c, Columns.END_DATE);
        event.phoneNo = AppCursor.getString(c, Columns.PHONE_NO);
        event.placeId = AppCursor.getLong(c, Columns.PLACE_ID);
        event.description = AppCursor.getString(c, Columns.DESCRIPTION);
        return event;
    }

    /**
     * Builds one language copy. The localized texts come from the caller, while id, image path,
     * dates, phone and place id are shared by every language and read from the same JSON object
     * each time.
     */
    public static Event newInstance(String language, String title, String subtitle1,
                                    String subtitle2, String description, JSONObject json)
            throws JSONException {
        Event event = new Event(AppJson.getLong(json, "id"));
        event.lang = language;
        event.title = title;
        event.subtitle1 = subtitle1;
        event.subtitle2 = subtitle2;

        event.imageUrl = AppJson.getString(json, "image_url");
        event.startDate = AppJson.getString(json, "start_date");
        event.endDate = AppJson.getString(json, "end_date");
        event.phoneNo = AppJson.getString(json, "phone_no");
        event.placeId = AppJson.getLong(json, "object_id");

        event.description = description;
        return event;
    }

    /**
     * Splits one multilingual event object into per-language events. Each of title, subtitle1,
     * subtitle2 and description is a JSON array of {lang, text} entries, first collected into a
     * language-to-text map; a repeated language keeps the last text. For example, titles in en and
     * lt with a description only in en give two events, the lt one with a null description.
     * Because HashMap iteration order is unspecified, the returned list has no fixed language
     * order.
     */
    public static ArrayList<Event> getEvents(JSONObject json)
            throws JSONException {
        ArrayList<Event> eventList = new ArrayList<>();

        HashMap<String, String> subtitle1Map = new HashMap<>();
        HashMap<String, String> subtitle2Map = new HashMap<>();
        HashMap<String, String> titleMap = new HashMap<>();
        HashMap<String, String> descriptionMap = new HashMap<>();

            JSONArray jArr = AppJson.getJsonArray(json, "title");
            for (int j = 0; j < jArr.length(); j++) {
                JSONObject jObj = jArr.getJSONObject(j);
                titleMap.put(AppJson.getString(jObj, "lang"), AppJson.getString(jObj, "text"));
            }
            jArr = AppJson.getJsonArray(json, "subtitle1");
            for (int j = 0; j < jArr.length(); j++) {
                JSONObject jObj = jArr.getJSONObject(j);
                subtitle1Map.put(AppJson.getString(jObj, "lang"), AppJson.getString(jObj, "text"));
            }
            jArr = AppJson.getJsonArray(json, "subtitle2");
            for (int j = 0; j < jArr.length(); j++) {
                JSONObject jObj = jArr.getJSONObject(j);
                subtitle2Map.put(AppJson.getString(jObj, "lang"), AppJson.getString(jObj, "text"));
            }
            jArr = AppJson.getJsonArray(json, "description");
            for (int j = 0; j < jArr.length(); j++) {
                JSONObject jObj = jArr.getJSONObject(j);
                descriptionMap.put(AppJson.getString(jObj, "lang"), AppJson.getString(jObj, "text"));
            }
            // One event per language that has a title
            for (String key : titleMap.keySet()) {
                String title = titleMap.get(key);
                String subtitle1 = subtitle1Map.get(key);
                String subtitle2 = subtitle2Map.get(key);
                String description = descriptionMap.get(key);
                // Each copy re-reads the shared fields from the same json object, once per
                // language.
                eventList.add(newInstance(key, title, subtitle1, subtitle2, description, json));
            }


        return eventList;
    }

    /**
     * Creates the events table if it is missing. Besides the columns written by fillContentValues,
     * it has _id as the integer primary key and the created and modified columns for the DbModel
     * fields.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + "_id" + " INTEGER PRIMARY KEY,"
                + "created" + " INTEGER,"
                + "modified" + " INTEGER, " + Columns.EVENT_ID + " TEXT , " + Columns.LANG + " TEXT , " + Columns.TITLE
                + " TEXT , " + Columns.SUBTITLE_1 + " TEXT , " + Columns.SUBTITLE_2 + " TEXT , " + Columns.IMAGE_URL + " TEXT , " + Columns.START_DATE
                + " TEXT , " + Columns.END_DATE + " TEXT , " + Columns.PHONE_NO + " TEXT , " + Columns.DESCRIPTION + " TEXT , "
                + Columns.PLACE_ID + " TEXT );");
    }

    /**
     * The unique index allows at most one row per event id and language pair; the second index
     * serves lookups of an event across all its languages.
     */
    public static final void getIndexScript(SQLiteDatabase db, Context context) {
        db.execSQL("CREATE UNIQUE INDEX event_id_lang ON " + TABLE_NAME + "(" + Columns.EVENT_ID + "," + Columns.LANG + ")");
        db.execSQL("CREATE INDEX event_id ON " + TABLE_NAME + "(" + Columns.EVENT_ID + ")");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps every event field except the DbModel ones (_id, created, modified) to its column;
     * getBatch sends these values through getContentValues.
     */
    @Override
    public void fillContentValues(ContentValues values) {

        values.put(Columns.EVENT_ID, id);
        values.put(Columns.LANG, lang);
        values.put(Columns.TITLE, title);
        values.put(Columns.SUBTITLE_1, subtitle1);
        values.put(Columns.SUBTITLE_2, subtitle2);
        values.put(Columns.IMAGE_URL, imageUrl);
        values.put(Columns.START_DATE, startDate);
        values.put(Columns.END_DATE, endDate);
        values.put(Columns.PHONE_NO, phoneNo);
        values.put(Columns.PLACE_ID, placeId);
        values.put(Columns.DESCRIPTION, description);
    }

    /**
     * Writes the inherited fields first, then the event fields. The Parcel constructor reads them
     * back in exactly this order and with the same types, so a field added here must be added
     * there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(autoIncrementId);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeLong(id);

        dest.writeString(lang);
        dest.writeString(title);
        dest.writeString(subtitle1);
        dest.writeString(subtitle2);
        dest.writeString(imageUrl);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(phoneNo);
        dest.writeLong(placeId);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Public so that CREATOR can call it. It mirrors writeToParcel field for field, and a mismatch
     * in order or type would shift every later value.
     */
    public Event(Parcel parcel) {
        autoIncrementId = parcel.readLong();
        created = parcel.readString();
        modified = parcel.readString();
        id = parcel.readLong();

        lang = parcel.readString();
        title = parcel.readString();
        subtitle1 = parcel.readString();
        subtitle2 = parcel.readString();
        imageUrl = parcel.readString();
        startDate = parcel.readString();
        endDate = parcel.readString();
        phoneNo = parcel.readString();
        placeId = parcel.readLong();
        description = parcel.readString();
    }

    /**
     * Produces a single insert into CONTENT_URI. withYieldAllowed marks this operation as a point
     * where the provider may yield its transaction, which matters when ObjectGraph.applyBatch
     * sends many events in one batch.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder opBuilder = null;

        opBuilder = ContentProviderOperation.newInsert(Event.CONTENT_URI);

        opBuilder.withValues(getContentValues());
        opBuilder.withYieldAllowed(true);
        batch.add(opBuilder.build());

        return batch;
    }

    /**
     * An event is stored only with a positive id and a non-empty language; for example, id 0 or
     * lang "" makes ObjectGraph.applyBatch skip it.
     */
    @Override
    public boolean validate(Context context) {

        return (id > 0 && !TextUtils.isEmpty(lang));
    }

    /**
     * Debug text only; description is left out.
     */
    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", lang='" + lang + '\'' +
                ", title='" + title + '\'' +
                ", subtitle1='" + subtitle1 + '\'' +
                ", subtitle2='" + subtitle2 + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", phoneNo='" + phoneNo + '\'' +
                ", placeId='" + placeId + '\'' +
                '}';
    }
}
