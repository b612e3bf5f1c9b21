/*
 * Drives the trips list and TripDetails under Robolectric against the test Server's data. The
 * first test opens the list and TripDetails and ticks one place there. It then returns to the list
 * and expects that trip's visited counter to go up while the other trip's stays the same, and that
 * every place cursor the rows opened gets closed. The second test calls the content resolver
 * directly and checks the row counts that whole-table updates return.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.awaitRows;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.activities.MainActivity;
import lt.cyvania.visitvilnius.activities.TripDetails;
import lt.cyvania.visitvilnius.model.OrderPackages;
import lt.cyvania.visitvilnius.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TripsFragmentTest {

    /**
     * The rows appear only after the list's data arrives, so this waits until a child exists at
     * position; reading earlier would give a null child.
     */
    private static String counter(ListView list, int position) throws InterruptedException {
        Server.await(() -> list.getChildCount() > position);
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView_counter)).getText().toString();
    }

    @Test
    public void visitingAPlaceInTripDetailsRaisesTheCount() throws Exception {
        ActivityController<MainActivity> controller = open("en", 3);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        awaitRows(list, "title", "Old Town walk", "A day in Trakai");
        assertEquals("Visited: 0 of 4", counter(list, 0));

        // The click only records the TripDetails intent in the shadow. The test then builds that
        // activity itself from the captured intent, after pausing and stopping the list as a real
        // switch would.
        shadowOf(list).performItemClick(0);
        Intent trip = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TripDetails.class.getName(), trip.getComponent().getClassName());
        controller.pause().stop();
        ActivityController<TripDetails> details = Robolectric.buildActivity(TripDetails.class, trip).setup();
        ListView places = (ListView) details.get().findViewById(android.R.id.list);
        // Four rows match the "of 4" counter of the first trip.
        Server.await(() -> places.getChildCount() == 4);
        // Ticks the checkbox of the second place.
        places.getChildAt(1).findViewById(R.id.cb_selected).performClick();
        details.get().findViewById(R.id.imageView_ab_left).performClick();
        details.pause().stop().destroy();

        // Taken before the list restarts, so that assertAllClosed can check the cursors made on
        // the English places URI.
        List<Cursor> placeRows = Server.cursors(Place.languageUri("en"));
        controller.restart().resume();
        // This waits on the text itself rather than using counter(). The row already exists with
        // its old "0 of 4" text, so a wait on the child count would pass at once.
        Server.await(() -> "Visited: 1 of 4".equals(((TextView) list.getChildAt(0).findViewById(R.id.textView_counter)).getText().toString()));
        // The second trip must stay at 0 of 2, so ticking a place counts only in its own trip.
        assertEquals("Visited: 0 of 2", counter(list, 1));
        // each row counts its trip's places from a cursor that it closes
        Server.assertAllClosed(placeRows);
    }

    @Test
    public void updatesOfWholeTablesReturnTheirRowCount() throws Exception {
        ContentResolver resolver = Server.loadBundle("en").getContentResolver();
        ContentValues visited = new ContentValues();
        visited.put(Place.Columns.IS_VISITED, 1);
        // one row a language: lt, en, pl and ru
        assertEquals(4, resolver.update(Place.CONTENT_URI, visited, Place.Columns.PLACE_ID + " = ?", new String[]{"4"}));
        ContentValues modified = new ContentValues();
        // No order has id -1, so the update matches nothing and must report 0 rather than fail.
        modified.put("modified", "2026-01-01 00:00:00");
        assertEquals(0, resolver.update(OrderPackages.CONTENT_URI, modified, OrderPackages.Columns.ORDER_ID + " = ?", new String[]{"-1"}));
    }
}
