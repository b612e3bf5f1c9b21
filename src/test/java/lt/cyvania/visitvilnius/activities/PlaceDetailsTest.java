/*
 * Tests the PlaceDetails screen and provides the helpers the event and map tests reuse. open loads
 * the English bundle and starts the screen with one Place row as its parcelable extra, and text
 * reads a TextView. tap sends a touch down and up, and locate feeds a GPS fix to Robolectric's
 * LocationManager shadow. started, chosen and assertStreetViewAt each take the next started intent
 * from the queue and check it, so calls to them must follow the order in which the screen starts
 * activities.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailsTest {

    /** The screen a list row opens for this place, once the bundle is loaded. */
    static PlaceDetails open(long id) throws Exception {
        App app = Server.loadBundle("en");
        // The URI carries the place id, so the query needs no selection.
        Cursor cursor = app.getContentResolver().query(Place.languageUri("en", id), null, null, null, null);
        cursor.moveToFirst();
        Intent intent = new Intent(app, PlaceDetails.class).putExtra("bundle_model", Place.newInstance(cursor));
        cursor.close();
        return Robolectric.buildActivity(PlaceDetails.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger down and up on the view, for the bars that act on touch. */
    static void tap(View view) {
        // Both events share one time stamp and the point (1, 1) inside the view, so a touch
        // listener sees them as one tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the listeners registered with the app's LocationManager.
        shadowOf((LocationManager) App.instance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The Intent the activity started next, which opens the given screen. */
    static Intent started(Activity activity, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so the next call sees
        // the following one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static void assertStreetViewAt(Activity activity, double latitude, double longitude) {
        Intent next = started(activity, StreetView.class);
        // Missing extras default to 0, so an intent without coordinates fails these exact
        // comparisons.
        assertEquals(latitude, next.getDoubleExtra("bundle_place_lat", 0), 0);
        assertEquals(longitude, next.getDoubleExtra("bundle_place_long", 0), 0);
    }

    /** The Intent inside the chooser the activity started next. */
    static Intent chosen(Activity activity) {
        // A chooser wraps the real intent in EXTRA_INTENT; this unwraps it so callers can check
        // its data or extras.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsPlaceWithPhotosAndPackagesAndStartsItsActions() throws Exception {
        PlaceDetails screen = open(1);
        assertEquals("Gediminas Tower", text(screen, R.id.textView_title));
        assertEquals("Arsenalo g. 5, Vilnius", text(screen, R.id.textView_address));
        assertEquals("II-VII 10:00-19:00", text(screen, R.id.textView_workhours));
        assertEquals("The tower of the Upper Castle on the hill, with a view over the Old Town.",
                text(screen, R.id.textView_description));
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.linearLayout_categories_container)).getChildCount());

        // Both photos come from the stub server (64 px wide; the placeholder is 160).
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // A page holding anything other than a BitmapDrawable counts as width 0, so the wait ends
        // only when both pages show downloaded photos.
        Server.await(() -> pager.getChildCount() == 2
                && photoWidth(pager.getChildAt(0)) == 64 && photoWidth(pager.getChildAt(1)) == 64);

        GridView packages = (GridView) screen.findViewById(R.id.gridView_packages);
        // The package grid fills after a request, so the test waits for its single child before
        // clicking it.
        Server.await(() -> packages.getChildCount() == 1);
        packages.performItemClick(packages.getChildAt(0), 0, 0);
        assertEquals("Old Town Pass", ((Packages) started(screen, PackageDetails.class).getParcelableExtra("bundle_model")).title);

        // The call and e-mail bars react to touch rather than clicks, so tap is used; each opens a
        // chooser.
        tap(screen.findViewById(R.id.call_bottom_area_at_place_details));
        assertEquals(Uri.parse("tel:+370 5 261 7453"), chosen(screen).getData());
        tap(screen.findViewById(R.id.email_bottom_button_at_place_details));
        assertArrayEquals(new String[]{"info@castle.citytour.example"},
                chosen(screen).getStringArrayExtra(Intent.EXTRA_EMAIL));

        screen.findViewById(R.id.map_button).performClick();
        assertEquals(1, started(screen, Map.class).getLongExtra("bundle_model", -1));
        screen.findViewById(R.id.streetview_button).performClick();
        assertStreetViewAt(screen, 54.6867, 25.2908);

        // Sharing hands over a JPEG file named after the place as EXTRA_STREAM; the file must
        // exist and be non-empty.
        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent share = chosen(screen);
        assertEquals("image/jpeg", share.getType());
        File photo = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Gediminas Tower.jpeg", photo.getName());
        assertTrue(photo.length() > 0);
    }

    private static int photoWidth(View page) {
        Object photo = ((ImageView) page).getDrawable();
        // Returns 0 for a null or non-bitmap drawable, so such a page never matches a real photo
        // width.
        return photo instanceof BitmapDrawable ? ((BitmapDrawable) photo).getBitmap().getWidth() : 0;
    }

    @Test
    public void splitsTwoHourEntriesAndRefusesStreetViewOffline() throws Exception {
        PlaceDetails screen = open(3);
        TextView hours = (TextView) screen.findViewById(R.id.textView_workhours);
        // A value with two hour entries is split over two lines, and the view's maxLines is set to
        // 2.
        assertEquals("II-VI 10:00-18:00, \nVII 10:00-15:00", hours.getText().toString());
        assertEquals(2, hours.getMaxLines());
        assertStreetViewRefusedOffline(screen, R.id.streetview_button);
    }

    /** Takes the network away, then the street view button only says why it can't open. */
    static void assertStreetViewRefusedOffline(Activity screen, int button) {
        App app = App.instance();
        // With no active network info the device reads as offline; only this shadow state is
        // changed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(button).performClick();
        // Nothing is started; the button only shows the no-internet toast.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.street_view_no_internet), ShadowToast.getTextOfLatestToast());
    }
}
