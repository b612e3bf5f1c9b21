/*
 * Drives the event details screen under Robolectric. open loads the stub server's English bundle,
 * reads one event row through the content resolver and starts EventDetails with that Event as its
 * parcelable extra, as a list row does. The tests check the shown fields and the embedded place
 * view's distance after a simulated fix. They also check the intents started by the place view,
 * the call bar, the map bar and the street view button, reusing PlaceDetailsTest's helpers for
 * taps, located fixes and started intents.
 */
package lt.cyvania.visitvilnius.activities;

import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.assertStreetViewAt;
import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.chosen;
import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.locate;
import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.started;
import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.tap;
import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.model.Event;
import lt.cyvania.visitvilnius.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

    /** The screen a row of the events list opens for this event, once the bundle is loaded. */
    private static EventDetails open(long id) throws Exception {
        // loadBundle fills the database before the query below and returns the App used as
        // context.
        App app = Server.loadBundle("en");
        Cursor cursor = app.getContentResolver().query(Event.languageUri("en"), null, "event_id = ?",
                new String[]{String.valueOf(id)}, null);
        // The result of moveToFirst is not checked, so an id absent from the bundle leaves
        // Event.newInstance reading an empty cursor.
        cursor.moveToFirst();
        Intent intent = new Intent(app, EventDetails.class).putExtra("bundle_model", Event.newInstance(cursor));
        // The cursor is closed only after the Event has been built from it.
        cursor.close();
        return Robolectric.buildActivity(EventDetails.class, intent).setup().get();
    }

    @Test
    public void showsEventWithItsPlaceAndStartsItsActions() throws Exception {
        EventDetails screen = open(3);
        View placeView = screen.findViewById(R.id.placeView);
        assertEquals("Exhibition: Money of Lithuania", text(screen, R.id.textView_title));
        assertEquals("National Museum of Lithuania", text(screen, R.id.textView_subtitle1));
        assertEquals("2015 – 2035", text(screen, R.id.textView_subtitle2));
        assertEquals("Coins and banknotes from the 14th century to today.", text(screen, R.id.textView_description));
        assertEquals("+370 5 262 7774", text(screen, R.id.txt_event_phone_number));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_place_container).getVisibility());
        assertEquals("National Museum of Lithuania", ((TextView) placeView.findViewById(R.id.textView_title)).getText());
        // Collects the place cursors opened from here on, so the check after the fix can tell
        // whether each one was closed.
        List<Cursor> placeRows = Server.cursors(Place.languageJoinCategory("en"));
        // A fix here makes the place view work out its distance; the wait below polls until the
        // text reaches the expected value.
        locate(54.6872, 25.2797);
        TextView distance = (TextView) placeView.findViewById(R.id.textView_distance_discount);
        Server.await(() -> distance.getText().toString().equals("646 m"));
        // each fix reads the place row again, and closes it
        Server.assertAllClosed(placeRows);
        placeView.performClick();
        assertEquals(3, ((Place) started(screen, PlaceDetails.class).getParcelableExtra("bundle_model")).id);

        // The bottom bars react to touch events rather than clicks, hence tap; the call opens a
        // chooser whose inner intent carries the tel: URI.
        tap(screen.findViewById(R.id.call_bottom_button_at_event_details));
        assertEquals(Uri.parse("tel:+370 5 262 7774"), chosen(screen).getData());

        tap(screen.findViewById(R.id.map_bottom_area_at_event_details));
        // The map gets the place id as a long extra; the default -1 makes a missing extra fail.
        assertEquals(3, started(screen, Map.class).getLongExtra("bundle_model", -1));
        // started and chosen each take the next queued intent, so the street view intent is the
        // one after the map's.
        screen.findViewById(R.id.button_street_view).performClick();
        assertStreetViewAt(screen, 54.6878, 25.2897);
    }

    @Test
    public void refusesStreetViewOffline() throws Exception {
        // Event 5 only supplies a screen; the shared helper cuts the network and checks that this
        // screen's button just shows a toast.
        PlaceDetailsTest.assertStreetViewRefusedOffline(open(5), R.id.button_street_view);
    }
}
