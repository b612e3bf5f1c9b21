/*
 * Tests the Map screen's markers, camera and info window through the GoogleMap of the
 * SupportMapFragment on R.id.map, whose test calls include clickMarker, clickInfoWindow and
 * clickMap. map waits until the fragment has placed at least one marker, and infoWindow reads a
 * text view inside the fragment's view. One test opens the map with a category and search filter
 * and follows a marker to directions and details. The other opens it from a place's details and
 * checks centring and the directions menu item.
 */
package lt.cyvania.visitvilnius.activities;

import static lt.cyvania.visitvilnius.activities.PlaceDetailsTest.locate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static GoogleMap map(Map screen) throws InterruptedException {
        GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Markers appear only after setup, so the wait keeps the assertions off an empty map.
        Server.await(() -> map.getMarkers().size() > 0);
        return map;
    }

    private static String infoWindow(Map screen, int id) {
        View window = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFilteredPlacesAndOpensTheChosenOne() throws Exception {
        // The filter the main screen hands on: city type, sights and museums, search "al".
        Intent intent = new Intent(Server.loadBundle("en"), Map.class)
                .putIntegerArrayListExtra("bundle_category_list", new ArrayList<Integer>(Arrays.asList(1012, 1007)))
                .putExtra("bundle_category_type", 0)
                .putExtra("bundle_search_string", "al");
        Map screen = Robolectric.buildActivity(Map.class, intent).setup().get();
        GoogleMap map = map(screen);
        // The filter leaves two places, each drawn with its own pin drawable.
        assertEquals(2, map.getMarkers().size());
        Marker cathedral = map.getMarkers().get(0);
        Marker museum = map.getMarkers().get(1);
        assertEquals("Vilnius Cathedral", cathedral.getTitle());
        assertEquals(R.drawable.pin_places_green, cathedral.getIconResource());
        assertEquals("National Museum of Lithuania", museum.getTitle());
        assertEquals(R.drawable.pin_museum_green, museum.getIconResource());
        assertEquals(54.6868, map.getCameraTarget().latitude, 1e-9);
        assertEquals(25.2887, map.getCameraTarget().longitude, 1e-9);

        locate(54.6872, 25.2797);
        // The marker snippet is set once the location fix is handled, so the test waits for it
        // before opening the info window that shows the distance.
        Server.await(() -> museum.getSnippet() != null);
        map.clickMarker(museum);
        assertEquals("National Museum of Lithuania", infoWindow(screen, R.id.textView_title));
        assertEquals("648 m", infoWindow(screen, R.id.textView_distance));

        // The directions item starts a maps URL with the selected marker's coordinates as daddr.
        shadowOf(screen).clickMenuItem(R.id.action_directions);
        assertEquals("http://maps.google.com/maps?daddr=54.6878,25.2897",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // Tapping the info window opens PlaceDetails for the place behind the selected marker,
        // here id 3.
        map.clickInfoWindow();
        assertEquals(3, ((Place) PlaceDetailsTest.started(screen, PlaceDetails.class).getParcelableExtra("bundle_model")).id);
    }

    @Test
    public void opensCentredOnTheCountrysidePlaceItCameFrom() throws Exception {
        PlaceDetails details = PlaceDetailsTest.open(7);
        // The place's map button starts Map, and that intent is used to build the screen below.
        details.findViewById(R.id.map_button).performClick();
        Map screen = Robolectric.buildActivity(Map.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // The city's places (the default type) and this one.
        GoogleMap map = map(screen);
        assertEquals(7, map.getMarkers().size());
        // The camera reaches the place after the markers appear, so the test waits for the exact
        // latitude before comparing the longitude with zero tolerance.
        Server.await(() -> map.getCameraTarget().latitude == 54.6522);
        assertEquals(24.9339, map.getCameraTarget().longitude, 0);
        // The info window already shows this place's title, so its marker is selected when the
        // screen opens.
        assertEquals("Trakai Island Castle", infoWindow(screen, R.id.textView_title));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_directions).isVisible());

        // A tap on the map away from the markers takes the directions away.
        map.clickMap(new LatLng(54.7, 25.0));
        // Draining the main looper lets the map click's effect reach the options menu before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.action_directions).isVisible());
    }
}
