/*
 * Checks the screen reached by open with "en" and 6. Its pager's adapter must report four pages.
 * Each of three header views then toggles its text view: shown after one click, gone after a
 * second. Before the gone check, the main looper is advanced one second, so anything the second
 * click posted to the main thread within that second has run.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsFourPhotosAndHeadersOpenAndCloseTheirText() throws Exception {
        MainActivity main = open("en", 6).get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());

        // Each pair is a header to click and the text view that header controls.
        int[][] sections = {{R.id.about_vilnius_city, R.id.txt_about_city},
                {R.id.about_vilnius_facts, R.id.txt_about_facts},
                {R.id.about_vilnius_transport, R.id.txt_about_transport}};
        for (int[] section : sections) {
            View header = main.findViewById(section[0]);
            View text = main.findViewById(section[1]);
            // The first click must show the text at once, with no looper idling before the check.
            header.performClick();
            assertEquals(View.VISIBLE, text.getVisibility());
            header.performClick();
            // The hide is only asserted after one second of main-looper time has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, text.getVisibility());
        }
    }
}
