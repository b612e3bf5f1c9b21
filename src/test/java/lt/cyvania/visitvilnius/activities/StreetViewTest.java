/*
 * Checks that StreetView opens a Google Maps street view for the latitude and longitude extras,
 * joined as "lat,long" in the cbll parameter with layer set to c.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreetViewTest {

    @Test
    public void loadsStreetViewOfTheGivenCoordinates() {
        // The Intent PlaceDetails and EventDetails start.
        Intent intent = new Intent(App.instance(), StreetView.class)
                .putExtra("bundle_place_lat", 54.6867)
                .putExtra("bundle_place_long", 25.2908);
        StreetView screen = Robolectric.buildActivity(StreetView.class, intent).setup().get();
        // The WebView's last loaded URL is the one StreetView requested while being created.
        Uri url = Uri.parse(shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("maps.google.com", url.getHost());
        assertEquals("c", url.getQueryParameter("layer"));
        assertEquals("54.6867,25.2908", url.getQueryParameter("cbll"));
    }
}
