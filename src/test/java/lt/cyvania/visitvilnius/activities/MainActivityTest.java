/*
 * Holds MainActivity helpers that other test classes use, plus one test of the side menu. call
 * runs one Api request against the stub server and waits for its answer. open loads a language
 * bundle, builds MainActivity and selects a menu item, and menu clicks a drawer row and drains the
 * main looper. type enters search text, and awaitRows polls a list until one column of its cursor
 * rows matches. The test walks the sections from last to first, checking fragment, title, search
 * box and map button, then checks that Back finishes the app.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** One Api call on the stub server: its answer, or the VolleyError. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object call(BiConsumer<Response.Listener, Response.ErrorListener> request)
            throws InterruptedException {
        Object[] answer = new Object[1];
        // A null response is stored as an empty string, since null in the array is how the wait
        // knows nothing has answered yet.
        request.accept((Response.Listener) response -> answer[0] = response == null ? "" : response,
                error -> answer[0] = error);
        Server.await(() -> answer[0] != null);
        return answer[0];
    }

    /** Fills the database from the stub server's bundle in this language and opens a section. */
    public static ActivityController<MainActivity> open(String locale, int menuPosition) throws Exception {
        Server.loadBundle(locale);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        menu(main.get(), menuPosition);
        return main;
    }

    public static void menu(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(position);
        // Idling the main looper runs the work the click posted, such as the fragment transaction,
        // so the section is in place when menu returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the search box of the title, as the user does. */
    public static void type(MainActivity main, String text) {
        // The search view is the first child of the title's search container; its text field is
        // found by the framework's search_src_text id.
        SearchView search = (SearchView) ((ViewGroup) main.findViewById(R.id.frame_layout_search_container)).getChildAt(0);
        ((TextView) search.findViewById(main.getResources().getIdentifier("android:id/search_src_text", null, null)))
                .setText(text);
    }

    /** The column of the list's rows, once it has the expected ones (or after ten seconds). */
    public static void awaitRows(ListView list, String column, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        // Server.await signals a timeout with an AssertionError; it is caught here so the final
        // assertEquals decides the outcome either way.
        try {
            Server.await(() -> rows(list, column).equals(want));
        } catch (AssertionError timedOut) {
            // the comparison below shows what came instead
        }
        assertEquals(want, rows(list, column));
    }

    private static List<String> rows(ListView list, String column) {
        List<String> rows = new ArrayList<>();
        // A list without an adapter yields no rows; each item is the adapter's Cursor, from which
        // the named column is read.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            rows.add(row.getString(row.getColumnIndexOrThrow(column)));
        }
        return rows;
    }

    @Test
    public void menuOpensEachSectionWithItsTitleAndBackClosesTheApp() throws Exception {
        MainActivity main = open("en", 0).get();
        String[] sections = {"Places", "CountrySide", "Events", "Trips", "Package", "MyPackage", "About", "Settings", "Support"};
        String[] titles = {"Places", "Countryside", "Events", "Trips", "Packages", "My packages", "About Vilnius",
                "Settings", "Support"};
        ViewGroup search = (ViewGroup) main.findViewById(R.id.frame_layout_search_container);
        // Walking from the last section down means section 0, Places, is selected last, after
        // every other section has replaced it once.
        for (int i = sections.length - 1; i >= 0; i--) {
            menu(main, i);
            assertEquals(sections[i] + "Fragment",
                    main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
            assertEquals(titles[i], ((TextView) main.findViewById(R.id.textView_ab_title)).getText().toString());
            // Search box and map button only on the place lists.
            assertEquals(i < 2 ? 1 : 0, search.getChildCount());
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, main.findViewById(R.id.imageView_ab_right).getVisibility());
        }

        // Back on this top-level screen finishes MainActivity without starting another activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
