/*
 * Opens the list at open("en", 2) and waits for the three event titles that remain once ended
 * events drop out, ordered by end date. It then clicks the second row. The click must start
 * EventDetails with the clicked event carried as the Parcelable extra "bundle_model", so the title
 * read back is the one in that row.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.awaitRows;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import lt.cyvania.visitvilnius.activities.EventDetails;
import lt.cyvania.visitvilnius.activities.MainActivity;
import lt.cyvania.visitvilnius.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {

    @Test
    public void listsEventsNotEndedByEndDateAndOpensOne() throws Exception {
        MainActivity main = open("en", 2).get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The 2015 events have ended; the others end on 2035-05-19, 2035-05-27 and 2035-12-31.
        awaitRows(list, "title", "Street Music Day", "Medieval Festival", "Exhibition: Money of Lithuania");

        // Position 1 is the second row, "Medieval Festival" in the order awaited above.
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetails.class.getName(), details.getComponent().getClassName());
        // The extra is unparcelled into an Event before its title is compared.
        assertEquals("Medieval Festival", ((Event) details.getParcelableExtra("bundle_model")).title);
    }
}
