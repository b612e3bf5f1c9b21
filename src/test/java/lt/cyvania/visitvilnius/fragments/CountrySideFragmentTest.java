/*
 * Drives the list reached by open("en", 1) through its ordering tabs, the search box, the category
 * filter and the map button, checking the titles shown after each step. The near tab needs a GPS
 * fix first, so locate runs before its click. All steps share one activity, so the typed search
 * text and the filter state carry through to the map intent, which must hold category type 1,
 * three category ids and "castle".
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.awaitRows;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.type;
import static lt.cyvania.visitvilnius.fragments.PlacesFragmentTest.distance;
import static lt.cyvania.visitvilnius.fragments.PlacesFragmentTest.locate;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CountrySideFragmentTest {

    @Test
    public void listsTheCountrysidePlacesByTabSearchAndCategory() throws Exception {
        ActivityController<MainActivity> controller = open("en", 1);
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Before any location is known, two rows are listed, the castle first.
        awaitRows(list, "pl_title", "Trakai Island Castle", "Pavilniai SPA");

        locate();
        main.findViewById(R.id.radioButton_near).performClick();
        awaitRows(list, "pl_title", "Pavilniai SPA", "Verkiai Bike Rental", "Trakai Island Castle");
        // distance scrolls row 2 into view before reading its distance text; the third nearest
        // place is 22 km from the fix set by locate.
        assertEquals("22 km", distance(list, 2));

        main.findViewById(R.id.radioButton_abc).performClick();
        awaitRows(list, "pl_title", "Pavilniai SPA", "Trakai Island Castle", "Verkiai Bike Rental");
        // Typing narrows the list after the switch to alphabetical order, so the search works on
        // top of the chosen tab.
        type(main, "castle");
        awaitRows(list, "pl_title", "Trakai Island Castle");

        // Unchecking "all" chooses no category: nothing is listed. Checking it brings all back.
        PlacesFragmentTest.filter(controller, -1);
        awaitRows(list, "pl_title");
        // The second filter call clicks "all" again; what it returns are the four checks seen
        // before that click, all false after the first call unchecked everything.
        assertEquals(Arrays.asList(false, false, false, false), PlacesFragmentTest.filter(controller, -1));
        awaitRows(list, "pl_title", "Trakai Island Castle");

        main.findViewById(R.id.imageView_ab_right).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(1, map.getIntExtra("bundle_category_type", -1));
        // The categories go to the map as a list of three ids in this order, and the search text
        // passes on unchanged.
        assertEquals(Arrays.asList(1000, 1008, 7058), map.getIntegerArrayListExtra("bundle_category_list"));
        assertEquals("castle", map.getStringExtra("bundle_search_string"));
    }
}
