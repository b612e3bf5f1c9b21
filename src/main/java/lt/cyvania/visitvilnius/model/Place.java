/*
 * Models a tourist place that is stored once per language. A Place is built from server JSON, with
 * one instance per title language, and is written to the local places table through a content
 * provider batch. It is read back from cursors and passed between components as a Parcelable.
 * Image and category lists live as JSON array strings in single text columns and in the parcel;
 * the paired get…Array and get…Json helpers convert them. setVisited later changes the visited
 * flag and modified time of rows already stored.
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
import java.util.HashMap;

import lt.cyvania.utils.AppCursor;
import lt.cyvania.utils.AppJson;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.helper.AppDistance;
import lt.cyvania.visitvilnius.helper.StringSimplifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place extends DbModel {
    
    public static final String TABLE_NAME = "places";

    public long id;
    
    /**
     * Category ids in server order; the first one becomes primaryCategoryId when the place is
     * built from JSON.
     */
    public ArrayList<Integer> categories = new ArrayList<Integer>();
    /**
     * Link rows to insert alongside the place. Only the JSON factory fills this, so places read
     * from a cursor or a parcel have it empty and getBatch then emits no link operations.
     */
    public ArrayList<CategoryPlaces> categoryPlaces = new ArrayList<CategoryPlaces>();
    public int popularityNo;
    public String lang;
    public String title;
    public String logoImageUrl;
    public String description;
    public String workingTime;
    public String phoneNo;
    public String email;
    public String address;
    public double latitude;
    public double longitude;
    public String webSite;
    public int special;
    public ArrayList<String> imagesUrl = new ArrayList<String>();

    /**
     * Copied from the first entry of categories when built from JSON; otherwise read from the
     * stored column.
     */
    public long primaryCategoryId;
    
    /**
     * Set only from a cursor's virtual_dist column. It is neither stored by fillContentValues nor
     * parcelled, so it is 0 after unparcelling.
     */
    public double distance;

    /**
     * Stored as an int; isVisited() counts any value above 0 as visited, and setVisited(boolean)
     * writes only 1 or 0.
     */
    public int isVisited;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.places";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.places";
    public static final Uri CONTENT_URI = Uri.parse("content://lt.cyvania.visitvilnius/places");
    public static final Uri CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath("language").build();
    public static final Uri CONTENT_URI_LANG_JOIN_CATEGORY = CONTENT_URI.buildUpon().appendPath("language_join_category").build();
    
    public static Uri languageUri(String lang){
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).build();
    }

    public static Uri languageJoinCategory(String lang){
        return CONTENT_URI_LANG_JOIN_CATEGORY.buildUpon().appendPath(lang).build();
    }

    public static Uri languageUri(String lang, long placeId){
        return CONTENT_URI_LANG.buildUpon().appendPath(lang).appendPath(String.valueOf(placeId)).build();
    }

    /**
     * Column names for the places table. The coordinate columns (lat, lng and their cos/sin
     * variants) are not listed here and are named literally in the schema and cursor code.
     */
    public static class Columns extends DbModel.Columns {
        public static final String PLACE_ID = "place_id";
        public static final String POPULARITY_NO = "pl_popularity_no";
        public static final String LANG = "lang";
        public static final String TITLE = "pl_title";
        public static final String SIMPLE_TITLE = "pl_simple_title";
        public static final String DESCRIPTION = "pl_description";
        public static final String LOGO_IMAGE_URL = "pl_logo_image_url";
        public static final String WORKING_TIME = "pl_working_time";
        public static final String PHONE_NO = "pl_phone_no";
        public static final String EMAIL = "pl_email";
        public static final String ADDRESS = "pl_address";
        public static final String WEBSITE = "pl_website";
        public static final String IMAGES_URL = "pl_images_url";
        public static final String PRIMARY_CATEGORY_ID = "pl_primary_category_id";
        public static final String CATEGORIES = "pl_categories";
        public static final String SPECIAL = "pl_special";
        public static final String IS_VISITED = "pl_is_visited";

        private Columns() {}
    }
    
    /**
     * PLACE_ID holds the server id, not the row's _id. Both lists are flattened to JSON array
     * strings that getImagesUrlArray and getCategoriesArray parse back.
     */
    @Override
    public void fillContentValues(ContentValues values) {
        values.put(Columns.PLACE_ID, id);
        values.put(Columns.POPULARITY_NO, popularityNo);
        values.put(Columns.LANG, lang);
        values.put(Columns.TITLE, title);
        // A simplified copy of the title is stored next to the original in its own column.
        values.put(Columns.SIMPLE_TITLE, StringSimplifier.simplify(title));
        values.put(Columns.DESCRIPTION, description);
        values.put(Columns.LOGO_IMAGE_URL, logoImageUrl);
        values.put(Columns.WORKING_TIME, workingTime);
        values.put(Columns.PHONE_NO, phoneNo);
        values.put(Columns.EMAIL, email);
        values.put(Columns.ADDRESS, address);
        values.put(Columns.WEBSITE, webSite);
        values.put(Columns.IMAGES_URL, getImagesUrlJson(imagesUrl).toString());
        values.put(Columns.CATEGORIES, getCategoriesJson(categories).toString());
        values.put(Columns.PRIMARY_CATEGORY_ID, primaryCategoryId);
        values.put(Columns.SPECIAL, special);
        values.put(Columns.IS_VISITED, isVisited);
        // Coordinates are not put directly; AppDistance.injectLocationValues writes the location
        // values into the same ContentValues.
        AppDistance.injectLocationValues(values, latitude, longitude);
    }
    
    /**
     * Private so that a Place is created only through the factories, the parcel constructor and
     * CREATOR.
     */
    private Place(long id) {
        super();
        this.id = id;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other shifts every later value. The two lists travel as
     * JSON strings.
     */
    public Place(Parcel in) {
        this.autoIncrementId = in.readLong();
        this.created = in.readString();
        this.modified = in.readString();
        this.id = in.readLong();
        this.popularityNo = in.readInt();
        this.lang = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.logoImageUrl = in.readString();
        this.workingTime = in.readString();
        this.phoneNo = in.readString();
        this.email = in.readString();
        this.address = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.webSite = in.readString();
        this.imagesUrl = getImagesUrlArray(in.readString());
        this.categories = getCategoriesArray(in.readString());
        this.primaryCategoryId = in.readLong();
        this.special = in.readInt();
        this.isVisited = in.readInt();
    }
    
    /**
     * Appends an api_key query parameter plus optional size parameters; a value of 0 or less omits
     * that parameter. For example width 200 and height 0 gives base + logo path + the api_key
     * query + "&w=200".
     */
    public String getLogoImageUrl(int width, int height) {
        String imageUrl = App.instance().imageBaseUrl + logoImageUrl + "?api_key=YOUR_API_KEY";
        if(width > 0) {
            imageUrl += "&w=" + width;
        }
        if(height > 0) {
            imageUrl += "&h=" + height;
        }
        return imageUrl;
    }
    
    /**
     * Same URL scheme as getLogoImageUrl but for one gallery image; an index outside imagesUrl
     * throws IndexOutOfBoundsException.
     */
    public String getImageUrl(int index, int width, int height) {
        String imageUrl = App.instance().imageBaseUrl + imagesUrl.get(index) + "?api_key=YOUR_API_KEY";
        if(width > 0) {
            imageUrl += "&w=" + width;
        }
        if(height > 0) {
            imageUrl += "&h=" + height;
        }
        return imageUrl;
    }
    
    /**
     * Builds a Place from the cursor's current row. _id, created, modified, lat, lng and
     * virtual_dist are read by literal name, and the two JSON columns are parsed back into lists.
     */
    public static Place newInstance(Cursor cr) {
        Place place = new Place(AppCursor.getLong(cr, Columns.PLACE_ID));
        place.autoIncrementId = AppCursor.getLong(cr, "_id");
        place.created = AppCursor.getString(cr, "created");
        place.modified = AppCursor.getString(cr, "modified");
        
        place.popularityNo = AppCursor.getInt(cr, Columns.POPULARITY_NO);
        place.lang = AppCursor.getString(cr, Columns.LANG);
        place.title = AppCursor.getString(cr, Columns.TITLE);
        place.description = AppCursor.getString(cr, Columns.DESCRIPTION);
        place.logoImageUrl = AppCursor.getString(cr, Columns.LOGO_IMAGE_URL);
        place.workingTime = AppCursor.getString(cr, Columns.WORKING_TIME);
        place.phoneNo = AppCursor.getString(cr, Columns.PHONE_NO);
        place.email = AppCursor.getString(cr, Columns.EMAIL);
        place.address = AppCursor.getString(cr, Columns.ADDRESS);
        place.latitude = AppCursor.getDouble(cr, "lat");
        place.longitude = AppCursor.getDouble(cr, "lng");
        place.webSite = AppCursor.getString(cr, Columns.WEBSITE);
        place.imagesUrl = getImagesUrlArray(AppCursor.getString(cr, Columns.IMAGES_URL));
        place.primaryCategoryId = AppCursor.getLong(cr, Columns.PRIMARY_CATEGORY_ID);
        place.categories = getCategoriesArray(AppCursor.getString(cr, Columns.CATEGORIES));

        // virtual_dist is a column computed by the query, not a stored one;
        // AppDistance.convertToMeters turns it into the distance field.
        place.distance = AppDistance.convertToMeters(AppCursor.getDouble(cr, "virtual_dist"));
        place.special = AppCursor.getInt(cr, Columns.SPECIAL);
        place.isVisited = AppCursor.getInt(cr, Columns.IS_VISITED);
        
        return place;
    }

    /**
     * Parses a JSON array of strings. On malformed input the exception is only printed, and the
     * elements read before the failure are returned, possibly none.
     */
    private static ArrayList<String> getImagesUrlArray(String jsonArray) {
        ArrayList<String> array = new ArrayList<String>();
        try {
            JSONArray jArr = new JSONArray(jsonArray);
            for (int index = 0; index < jArr.length(); index++) {
                array.add(jArr.getString(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Inverse of getImagesUrlArray; an empty list gives "[]".
     */
    private static JSONArray getImagesUrlJson(ArrayList<String> array) {
        JSONArray json = new JSONArray();
        for(String imageString : array){
            json.put(imageString);
        }
        return json;
    }

    public static JSONArray getCategoriesJson(ArrayList<Integer> categories) {
        JSONArray json = new JSONArray();
        for(Integer category : categories){
            json.put(category);
        }
        return json;
    }

    /**
     * Same failure handling as getImagesUrlArray: errors are printed and a partial or empty list
     * is returned instead of throwing.
     */
    public static ArrayList<Integer> getCategoriesArray(String jsonArray) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        try {
            JSONArray jArr = new JSONArray(jsonArray);
            for (int index = 0; index < jArr.length(); index++) {
                array.add(jArr.getInt(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Overload that turns a stored category JSON string into CategoryPlaces link objects for
     * placeId, one per array element.
     */
    public static ArrayList<CategoryPlaces> getCategoriesArray(long placeId, String jsonArray) {
        ArrayList<CategoryPlaces> array = new ArrayList<CategoryPlaces>();
        try {
            JSONArray jArr = new JSONArray(jsonArray);
            for (int index = 0; index < jArr.length(); index++) {
                long categoryId = jArr.getLong(index);
                CategoryPlaces categoryPlaces = CategoryPlaces.newInstance(categoryId, placeId);
                array.add(categoryPlaces);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Builds the Place for one language from the shared server JSON, with title and description
     * already chosen for that locale. Each category id also produces a CategoryPlaces link so
     * getBatch can insert the links. isVisited always starts at 0.
     */
    public static Place newInstance(String locale, String title, String description, JSONObject json) throws JSONException{
        long id = AppJson.getLong(json, "id");
        Place ret = new Place(id);
        JSONArray arr;
        
        arr = AppJson.getJsonArray(json, "categories");
        for(int index = 0; index<arr.length(); index++ ){
            int categoryId = arr.getInt(index);
            ret.categories.add(categoryId);
            ret.categoryPlaces.add(CategoryPlaces.newInstance(categoryId, id));
        }
        
        arr = AppJson.getJsonArray(json, "object_images");
        for(int index = 0; index<arr.length(); index++ ){
            ret.imagesUrl.add(arr.getString(index));
        }
        
        ret.title = title;
        ret.description = description;
        ret.lang = locale;
        ret.popularityNo = AppJson.getInt(json, "popularity_no");
        ret.logoImageUrl = AppJson.getString(json, "logo_image_url");
        ret.workingTime = AppJson.getString(json, "working_time");
        ret.phoneNo = AppJson.getString(json, "phone_no");
        ret.email = AppJson.getString(json, "email");
        ret.address = AppJson.getString(json, "address");
        ret.latitude = AppJson.getDouble(json, "latitude");
        ret.longitude = AppJson.getDouble(json, "longitude");
        ret.webSite = AppJson.getString(json, "www");
        ret.special = AppJson.getInt(json, "special");
        ret.isVisited = 0;
        // Requires at least one category; an empty categories array makes get(0) throw
        // IndexOutOfBoundsException.
        ret.primaryCategoryId = ret.categories.get(0);
        return ret;
    }

    /**
     * Returns one Place per language found in the title array. Each one shares the same id,
     * coordinates, images and categories, and differs only in lang, title and description.
     */
    public static ArrayList<Place> getPlaces(JSONObject json) throws JSONException{

        ArrayList<Place> placeList = new ArrayList<Place>();
        HashMap<String, String> title = new HashMap<String, String>();
        HashMap<String, String> description = new HashMap<String, String>();

        JSONArray arr = AppJson.getJsonArray(json, "title");
        for(int index = 0; index<arr.length(); index++ ){
            JSONObject entry = arr.getJSONObject(index);
            // A repeated lang replaces the earlier text, so each language yields at most one
            // Place.
            title.put(AppJson.getString(entry, "lang"), AppJson.getString(entry, "text"));
        }

        arr = AppJson.getJsonArray(json, "description");
        for(int index = 0; index<arr.length(); index++ ){
            JSONObject entry = arr.getJSONObject(index);
            description.put(AppJson.getString(entry, "lang"), AppJson.getString(entry, "text"));
        }

        // Iteration follows HashMap order, so the order of the result is not fixed. A language
        // with a title but no description gets a null description.
        for (String key : title.keySet()) {
            String titleString = title.get(key);
            String descriptionString = description.get(key);
            placeList.add(Place.newInstance(key, titleString, descriptionString, json));
        }

        return placeList;
    }

    /**
     * Declares PLACE_ID and POPULARITY_NO as TEXT even though fillContentValues puts numbers into
     * them.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context){
        db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
                + "_id INTEGER PRIMARY KEY,"
                + "created INTEGER,"
                + "modified INTEGER,"
                + Columns.CATEGORIES + " TEXT,"
                + Columns.PLACE_ID + " TEXT ,"
                + Columns.POPULARITY_NO + " TEXT ,"
                + Columns.LANG + " TEXT ,"
                + Columns.TITLE + " TEXT ,"
                + Columns.SIMPLE_TITLE + " TEXT ,"
                + Columns.DESCRIPTION + " TEXT ,"
                + Columns.LOGO_IMAGE_URL + " TEXT ,"
                + Columns.WORKING_TIME + " TEXT ,"
                + Columns.PHONE_NO + " TEXT ,"
                + Columns.EMAIL + " TEXT ,"
                + Columns.ADDRESS + " TEXT ,"
                + Columns.WEBSITE + " TEXT ,"
                + Columns.IMAGES_URL + " TEXT,"
                + Columns.PRIMARY_CATEGORY_ID + " INTEGER,"
                + Columns.SPECIAL + " INTEGER,"
                + Columns.IS_VISITED + " INTEGER,"
                + "lat REAL,"
                + "lng REAL,"
                + "lat_cos REAL,"
                + "lng_cos REAL,"
                + "lat_sin REAL,"
                + "lng_sin REAL"
                +");");
    }

    /**
     * Must run after getCreatedScript and only once, because these statements lack IF NOT EXISTS.
     * The unique index makes a second row with the same place_id and lang fail to insert.
     */
    public static final void getIndexScript(SQLiteDatabase db, Context context){
        db.execSQL("CREATE UNIQUE INDEX place_id_lang ON "+TABLE_NAME+"("+Columns.PLACE_ID + "," + Columns.LANG +")");
        db.execSQL("CREATE INDEX place_id ON "+TABLE_NAME+"("+Columns.PLACE_ID +")");
        db.execSQL("CREATE INDEX place_lang ON "+TABLE_NAME+"("+Columns.LANG +")");
        db.execSQL("CREATE INDEX place_popularity ON "+TABLE_NAME+"("+Columns.POPULARITY_NO +")");
        db.execSQL("CREATE INDEX place_title ON "+TABLE_NAME+"("+Columns.TITLE +")");
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor. distance and
     * categoryPlaces are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(autoIncrementId);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeLong(id);
        dest.writeInt(popularityNo);
        dest.writeString(lang);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(logoImageUrl);
        dest.writeString(workingTime);
        dest.writeString(phoneNo);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(webSite);
        dest.writeString(getImagesUrlJson(imagesUrl).toString());
        dest.writeString(getCategoriesJson(categories).toString());
        dest.writeLong(primaryCategoryId);
        dest.writeInt(special);
        dest.writeInt(isVisited);
    }
    
    /**
     * Parcelable requires this public static CREATOR; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Emits the CategoryPlaces operations first, then the place insert, so all of them can run as
     * one applyBatch call.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (CategoryPlaces entry : categoryPlaces) {
            batch.addAll(entry.getBatch(context));
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Place.CONTENT_URI);
        builder.withValues(getContentValues());
        // Lets the provider yield its transaction after this insert, which helps when many places
        // are imported in one batch.
        builder.withYieldAllowed(true);
        batch.add(builder.build());

        return batch;
    }

    /**
     * A place needs a positive server id and a non-empty language; setVisited checks this before
     * touching the database.
     */
    @Override
    public boolean validate(Context context) {
        return (id > 0 && !TextUtils.isEmpty(lang));
    }
    
    /**
     * Joins the fields with blank lines between them; a null field appears as the text "null".
     */
    public String getShareString(){
        return title + "\n\n" + address + "\n\n" + description + "\n";
    }
    
    /**
     * Queries the rows for the given place ids in the app's current locale. For ids [3, 7, 9] the
     * selection becomes "place_id IN (3,7,9)". Returns null if the query throws.
     */
    public static Cursor getPlaces(Context context, ArrayList<Long> placesList){
        Uri srcUri = Place.languageUri(App.instance().locale);
        Cursor cr = null;
        try
        {
            String placesString = "";
            if(placesList.size() > 0)
            {
                // Marks the first element so that a comma is placed only between ids.
                boolean zero = true;
                for(Long entry : placesList) {
                    placesString += (zero ? String.valueOf(entry) : ("," + entry));
                    zero = false;
                }
            }
            String selection = Place.Columns.PLACE_ID + " IN (" + placesString + ")";
            String[] projection = null;
            String sortOrder = null;
            cr = context.getContentResolver().query(srcUri, projection, selection, null, sortOrder);
        } catch (Exception e){
            e.printStackTrace();
        }
        return cr;
    }
    
    // Returns 1 on success, 2 on error and 3 when the place is not valid.
    public int setVisited(Context context, int visited){
        // The in-memory modified time and flag are changed before the database update, so they
        // stay changed even if the update then throws and 2 is returned.
        int ret = 0;
        try {
            if(validate(context)){
                String nowDate = getNowDate();
                this.modified = nowDate;
                this.isVisited = visited;
                ContentValues values = new ContentValues();
                values.put("modified", modified);
                values.put(Columns.IS_VISITED, visited);
                
                // Filters on PLACE_ID only, with no language condition, so every language row of
                // this place gets the new visited value and modified time.
                String selection = Columns.PLACE_ID + " = " + id;
                context.getContentResolver().update(Place.CONTENT_URI, values, selection, null);

                ret = 1;
            } else {
                ret = 3;
            }
        } catch (Exception e){
            e.printStackTrace();
            ret = 2;
        }
        return ret;
    }

    /**
     * Maps true to 1 and false to 0 and returns the same status codes as the int version.
     */
    public int setVisited(Context context, boolean visited){
        return setVisited(context, visited ? 1 : 0);
    }
    
    public boolean isVisited(){
        return isVisited > 0;
    }

    /**
     * Lists most fields for debugging; the timestamps, distance, special and primaryCategoryId are
     * not included.
     */
    @Override
    public String toString() {
        return "Place{" +
                "id=" + id +
                ", categories=" + categories +
                ", popularityNo=" + popularityNo +
                ", lang='" + lang + '\'' +
                ", title='" + title + '\'' +
                ", logoImageUrl='" + logoImageUrl + '\'' +
                ", description='" + description + '\'' +
                ", workingTime='" + workingTime + '\'' +
                ", phoneNo='" + phoneNo + '\'' +
                ", email='" + email + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", webSite='" + webSite + '\'' +
                ", imagesUrl=" + imagesUrl +
                ", isVisited='" + isVisited + '}';
    }
}
