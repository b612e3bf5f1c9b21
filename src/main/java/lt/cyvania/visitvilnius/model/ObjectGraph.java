/*
 * Holds everything parsed from one full server download and writes it into the content provider in
 * one pass. newInstance reads the image base URL, stores it on App.instance() as a side effect,
 * and then expands each JSON array of categories, objects, events, packages and trips into
 * per-language models through each model's own factory. applyBatch builds one operation list that
 * deletes the existing rows of nine tables and then inserts every item that passes validate. It
 * applies that list under the lt.cyvania.visitvilnius authority and then notifies observers of
 * each cleared URI.
 */
package lt.cyvania.visitvilnius.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import lt.cyvania.utils.AppJson;
import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectGraph {

    public ArrayList<Category> categories = new ArrayList<Category>();

    public ArrayList<Place> places = new ArrayList<Place>();

    public ArrayList<Event> events = new ArrayList<Event>();

    public ArrayList<Packages> packageses = new ArrayList<Packages>();

    public ArrayList<Trip> trips = new ArrayList<Trip>();

    /**
     * Base URL that relative image paths such as Event.imageUrl are appended to.
     */
    public String imageBaseUrl;

    /**
     * Places come from the JSON key "objects". Each array element may yield several models, one
     * per language, so the list sizes can exceed the array lengths. A JSONException from any
     * element is not caught here and ends the whole parse.
     */
    public static ObjectGraph newInstance(JSONObject json) throws JSONException {
        ObjectGraph object = new ObjectGraph();
        object.imageBaseUrl = AppJson.getString(json, "image_base_url");
        // Shared app state: Event.getImageUrl and other readers of App.instance() use the base URL
        // from this download from now on.
        App.instance().imageBaseUrl = object.imageBaseUrl;
        JSONArray jArr = AppJson.getJsonArray(json, "categories");
        for (int i = 0; i < jArr.length(); i++) {

            ArrayList<Category> categorieList = Category.getCategories(jArr.getJSONObject(i));
            object.categories.addAll(categorieList);
        }
        jArr = AppJson.getJsonArray(json, "objects");
        for (int i = 0; i < jArr.length(); i++) {
            ArrayList<Place> placeList = Place.getPlaces(jArr.getJSONObject(i));
            object.places.addAll(placeList);
        }
        jArr = AppJson.getJsonArray(json, "events");
        for (int i = 0; i < jArr.length(); i++) {
            ArrayList<Event> eventList = Event.getEvents(jArr.getJSONObject(i));
            object.events.addAll(eventList);
        }
        jArr = AppJson.getJsonArray(json, "packages");
        for (int i = 0; i < jArr.length(); i++) {
            ArrayList<Packages> packagesList = Packages.getPackageArray(jArr.getJSONObject(i));
            object.packageses.addAll(packagesList);
        }
        jArr = AppJson.getJsonArray(json, "trips");
        for (int i = 0; i < jArr.length(); i++) {
            ArrayList<Trip> tripsList = Trip.getTrips(jArr.getJSONObject(i));
            object.trips.addAll(tripsList);
        }
        return object;
    }


    /**
     * The deletes are placed ahead of all inserts in the same list, so the new data replaces the
     * old rather than merging with it; invalid items are dropped without notice. Provider failures
     * are rethrown as RuntimeException, so callers get either 1 or an exception.
     */
    public int applyBatch(Context context) {

        long start = System.currentTimeMillis();

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // All tables are cleared before the new data is inserted.

        ContentProviderOperation.Builder opBuilder = null;

        // Coupon groups, coupons, category-place links and trip objects are cleared too, even
        // though this graph keeps no list of them.
        opBuilder = ContentProviderOperation.newDelete(Packages.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation.newDelete(CouponGroup.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation.newDelete(Coupon.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation.newDelete(Place.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation.newDelete(Event.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation.newDelete(CategoryPlaces.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation
                .newDelete(Category.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation
                .newDelete(Trip.CONTENT_URI);

        batch.add(opBuilder.build());

        opBuilder = ContentProviderOperation
                .newDelete(TripObjects.CONTENT_URI);

        batch.add(opBuilder.build());

        try {
            // Inserts follow the deletes in list order: categories, places, events, packages,
            // trips.
            for (Category category : categories) {
                if (category.validate(context)) {
                    batch.addAll(category.getBatch(context));
                }
            }
            for (Place place : places) {
                if (place.validate(context)) {
                    batch.addAll(place.getBatch(context));
                }
            }
            for (Event event : events){
                if(event.validate(context)) {
                    batch.addAll(event.getBatch(context));
                }
            }
            for (Packages pack : packageses) {
                if(pack.validate(context)){
                    batch.addAll(pack.getBatch(context));

                }
            }
            for (Trip trip : trips) {
                if(trip.validate(context)){
                    batch.addAll(trip.getBatch(context));

                }
            }

            // One applyBatch call sends the deletes and inserts together to the provider under
            // this authority.
            context.getContentResolver().applyBatch("lt.cyvania.visitvilnius", batch);

            // Notifications run only after applyBatch returns without an exception. Observers hear
            // about every cleared table, not only those that received rows.
            context.getContentResolver().notifyChange(Packages.CONTENT_URI, null);
            context.getContentResolver().notifyChange(CouponGroup.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Coupon.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Place.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Event.CONTENT_URI, null);
            context.getContentResolver().notifyChange(CategoryPlaces.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Category.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Trip.CONTENT_URI, null);
            context.getContentResolver().notifyChange(TripObjects.CONTENT_URI, null);
        } catch (RemoteException e) {

            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
        // Elapsed time is divided as whole numbers, so 2500 ms is logged as 2 s and anything under
        // a second as 0 s.
        AppLog.d("Insert ObjectGraph Batch [" + batch.size() + "] took:"
                + (System.currentTimeMillis() - start) / 1000 + " s");
        return 1;
    }

    @Override
    public String toString() {
        return "ObjectGraph{" +
                "events=" + events +
                "places=" + places +
                '}';
    }
}
