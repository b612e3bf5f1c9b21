/*
 * Tests the places list at open(..., 0), plus helpers that the countryside test reuses. locate
 * feeds a GPS fix to the shadow LocationManager. distance scrolls a row into view and reads its
 * distance text. filter runs the whole round trip through CategorySelection and keeps that screen
 * in selection for checks made after it returns. The tests cover ordering by tab with distances,
 * the GPS update interval across a pause, narrowing by category and by a Lithuanian search with
 * the map intent, a recycled row dropping its old address, and ImageLoader leaving a view empty
 * when given null.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.awaitRows;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.activities.CategorySelection;
import lt.cyvania.visitvilnius.activities.MainActivity;
import lt.cyvania.visitvilnius.activities.Map;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.views.PlaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlacesFragmentTest {

    /**
     * Set by each filter call; a test reads it after filter returns to inspect the category rows.
     */
    static CategorySelection selection;

    /** The phone's GPS reports this place (in Vilnius' Town Hall square). */
    static void locate() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.6771);
        here.setLongitude(25.2867);
        // Both the wall-clock and elapsed-realtime stamps are set to now, so the fix counts as
        // current.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) App.instance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** The distance the row at this position shows, scrolled into view. */
    static String distance(ListView list, int position) {
        // setSelection plus 100 ms of idling brings the row on screen. The child index is position
        // minus the first visible position: for example, position 2 with first visible 1 gives
        // child 1.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.textView_distance_discount)).getText().toString();
    }

    /**
     * Presses the list's filter button; leaves CategorySelection and comes back, clicks these rows
     * (-1: "all"), then Select; hands the result back as Android does. Gives the checks shown
     * before the clicks, "all" last.
     */
    static List<Boolean> filter(ActivityController<MainActivity> main, int... clicks) throws Exception {
        main.get().findViewById(R.id.frameLayout_btn_container).performClick();
        // The filter button starts CategorySelection for a result. The recorded intent is needed
        // both to build that screen and to hand the result back.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // Paused and stopped as when another screen covers it; restarted and resumed once the
        // result is delivered.
        main.pause().stop();
        ActivityController<CategorySelection> screen = Robolectric.buildActivity(CategorySelection.class, request.intent).setup();
        selection = screen.get();
        ListView list = (ListView) selection.findViewById(android.R.id.list);
        // Waits until the category rows are laid out before keeping the adapter's cursor.
        Server.await(() -> list.getChildCount() > 0);
        // left and come back to, the screen loads its list again
        Cursor loaded = ((CursorAdapter) list.getAdapter()).getCursor();
        screen.pause().resume();
        Server.await(() -> ((CursorAdapter) list.getAdapter()).getCursor() != loaded);
        // The checks are read before any click: list rows in order, then "all" appended last.
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(list.isItemChecked(i));
        }
        shown.add(((Checkable) selection.findViewById(R.id.all_category)).isChecked());
        for (int position : clicks) {
            if (position < 0) {
                selection.findViewById(R.id.all_category).performClick();
            } else {
                shadowOf(list).performItemClick(position);
            }
        }
        selection.findViewById(R.id.textView_select).performClick();
        // The selection's result code and intent go to main's onActivityResult under the original
        // request.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
        main.restart().resume();
        return shown;
    }

    @Test
    public void tabsOrderTheCityPlacesAndNearShowsDistances() throws Exception {
        ActivityController<MainActivity> controller = open("en", 0);
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Recommended: popularity order, places with popularity 0 and countryside places left out.
        awaitRows(list, "pl_title", "Gediminas Tower", "Vilnius Cathedral", "National Museum of Lithuania", "Hotel Neris");

        locate();
        main.findViewById(R.id.radioButton_near).performClick();
        awaitRows(list, "pl_title", "Gate of Dawn", "Old Town Kitchen", "Vilnius Cathedral", "Gediminas Tower",
                "National Museum of Lithuania", "Hotel Neris");
        // The nearest row, "Gate of Dawn", is 366 m from the fix set by locate.
        assertEquals("366 m", distance(list, 0));

        // From the third fix on, updates come every 10 s, again after a pause (the client connects anew)
        LocationManager gps = (LocationManager) App.instance().getSystemService(Context.LOCATION_SERVICE);
        // Five fixes one second apart, with a pause and resume before the third.
        for (int fix = 0; fix < 5; fix++) {
            if (fix == 2) {
                controller.pause().resume();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            locate();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first GPS request recorded must ask for a 10000 ms interval.
        assertEquals(10000, shadowOf(gps).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        main.findViewById(R.id.radioButton_abc).performClick();
        awaitRows(list, "pl_title", "Gate of Dawn", "Gediminas Tower", "Hotel Neris", "National Museum of Lithuania",
                "Old Town Kitchen", "Vilnius Cathedral");
    }

    @Test
    public void categoriesAndSearchNarrowTheListAndGoToTheMap() throws Exception {
        ActivityController<MainActivity> controller = open("lt", 0);
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(android.R.id.list);

        // First choice: the four city categories with their icons, all checked. Only museums kept.
        assertEquals(Arrays.asList(true, true, true, true, true), filter(controller, 0, 1, 3));
        ListView categories = (ListView) selection.findViewById(android.R.id.list);
        // Rows are matched on their categoryId column, in the same order as the icons array.
        awaitRows(categories, "categoryId", "1001", "1003", "1007", "1012");
        int[] icons = {R.drawable.ic_accommodation, R.drawable.ic_food, R.drawable.ic_museums, R.drawable.ic_place};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = (ImageView) categories.getChildAt(i).findViewById(R.id.imageView_category);
            // getCreatedFromResId gives the drawable resource each icon was set from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        awaitRows(list, "pl_title", "Gedimino pilies bokštas", "Lietuvos nacionalinis muziejus");

        // The name as it is written, with its Lithuanian letters.
        type(main, "Bokšt");
        awaitRows(list, "pl_title", "Gedimino pilies bokštas");

        main.findViewById(R.id.imageView_ab_right).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals(0, map.getIntExtra("bundle_category_type", -1));
        assertEquals(Arrays.asList(1007), map.getIntegerArrayListExtra("bundle_category_list"));
        assertEquals("Bokšt", map.getStringExtra("bundle_search_string"));
    }

    @Test
    public void rowRecycledForAPlaceWithoutAddressHidesTheOldAddress() throws Exception {
        MainActivity main = open("en", 0).get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        Server.await(() -> list.getChildCount() > 0);
        PlaceView row = (PlaceView) list.getChildAt(0);
        // The row is first filled with an address. getView then re-binds it for position 0, and
        // the address view must be gone for that place.
        row.setData(null, "Gate of Dawn", "Aušros Vartų g. 12, Vilnius", new ArrayList<>(), new ImageLoader(main));
        list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.textView_address).getVisibility());
    }

    @Test
    public void imageLoaderLoadsWithoutAPlaceholder() {
        ImageView view = new ImageView(App.instance());
        // A null first argument must leave the view with no drawable at all, no placeholder.
        new ImageLoader(App.instance()).get(null, view);
        assertEquals(null, view.getDrawable());
    }
}
