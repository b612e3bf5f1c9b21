/*
 * Tests the purchased-packages section with a server bundle loaded for English and a logged-in
 * user. Orders are placed and then marked paid or failed through app.api. A fresh MainActivity
 * loads them into the content provider and into the grid at menu position 5. Helpers poll the
 * stored OrderPackages rows until they exist, open a cell's PackageDetails from the next started
 * intent, and confirm a dialog. setUp must run before order, since order uses the app and auth
 * that setUp prepares.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.fragments.PackageFragmentTest.section;
import static lt.cyvania.visitvilnius.fragments.PackageFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.activities.MainActivity;
import lt.cyvania.visitvilnius.activities.PackageDetails;
import lt.cyvania.visitvilnius.activities.PurchaseActivityTest;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.helper.TimeHelper;
import lt.cyvania.visitvilnius.model.OrderCouponGroup;
import lt.cyvania.visitvilnius.model.OrderPackages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPackageFragmentTest {

    /**
     * The App returned by Server.loadBundle; order and stored go through its api, auth and content
     * resolver.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        app = Server.loadBundle("en");
        PurchaseActivityTest.logIn(app);
    }

    /** An order of the package, paid or failed, made through the app's Api. */
    private void order(long packageId, boolean paid) throws Exception {
        // The nanosecond clock gives each order its own request id, which updateOrderStatus then
        // uses to name the same order.
        long requestId = System.nanoTime();
        // One-element array so the callbacks can write their result from inside the lambdas; null
        // means no answer yet.
        Object[] answer = new Object[1];
        app.api.createNewOrder(packageId, requestId, 5, app.auth, order -> answer[0] = order, error -> answer[0] = error);
        Server.await(() -> answer[0] != null);
        // Cleared so that the second wait sees the status update's answer, not the creation's.
        answer[0] = null;
        app.api.updateOrderStatus(requestId, paid, app.auth, order -> answer[0] = order, error -> answer[0] = error);
        Server.await(() -> answer[0] != null);
    }

    /** The user's stored purchases in English with this where clause and its arguments. */
    private OrderPackages stored(String where, String... args) {
        Cursor cursor = app.getContentResolver().query(OrderPackages.languageUri("en"), null, where, args, null);
        // An empty result gives null, which myPackages's wait reads as not yet stored.
        OrderPackages pack = cursor.moveToFirst() ? OrderPackages.newInstance(cursor) : null;
        cursor.close();
        return pack;
    }

    /** My packages of a new MainActivity, which loads the purchase list for the logged-in user. */
    private GridView myPackages(MainActivity main, int cells, String where, String... args) throws Exception {
        // The stored row is awaited first, and only then the exact grid cell count.
        Server.await(() -> stored(where, args) != null);
        return section(main, 5, cells);
    }

    private PackageDetails open(MainActivity main, GridView grid, String title) throws Exception {
        // Every child whose title matches is clicked; the details screen is then built from the
        // intent that Server.nextStarted returns for main.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.textView_title).equals(title)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return Robolectric.buildActivity(PackageDetails.class, Server.nextStarted(main)).setup().get();
    }

    /** Clicks the screen's package button and confirms; returns the button's text. */
    private String confirm(PackageDetails details) {
        View button = details.findViewById(R.id.textView_package_button);
        // The label is read before the click, because after an activation the button is hidden.
        String text = text(details.getWindow(), R.id.textView_package_button);
        button.performClick();
        // The button opens a dialog, and the action is only carried out by its yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        return text;
    }

    @Test
    public void boughtPackageShowsNotActivatedAndActivates() throws Exception {
        order(1, true);
        // Taken before the activity is built, so assertAllClosed covers the cursors that the
        // activity opens on this URI.
        List<Cursor> orders = Server.cursors(OrderPackages.languageUri("en"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the purchase list's request reads the stored orders, none yet, from a cursor that it closes
        Server.assertAllClosed(orders);
        GridView grid = myPackages(main, 1, null);
        assertEquals("Not activated", text(grid.getChildAt(0), R.id.textView_package_footer_centered));

        List<Cursor> couponGroups = Server.cursors(OrderCouponGroup.languageJoinCouponsUri("en"));
        PackageDetails details = open(main, grid, "Old Town Pass");
        Server.assertAllClosed(couponGroups);
        View status = details.findViewById(R.id.textView_package_footer_centered);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Not activated", text(details.getWindow(), R.id.textView_package_footer_centered));
        assertEquals("Activate", confirm(details));
        // Two seconds of main-looper time let the activation finish and the countdown tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        OrderPackages pack = stored(null);
        // Status 1 after activating. The activation date must lie within 60 seconds of the current
        // GMT timestamp.
        assertEquals(1, pack.packageStatus);
        assertTrue(Math.abs(TimeHelper.getTimestamp(pack.activationDate) - TimeHelper.getNowTimestampGMT()) < 60);
        // The footer now counts down from one day, the package's duration, so a few seconds in it
        // reads 23:59:5 followed by one digit.
        assertTrue(text(details.getWindow(), R.id.textView_package_footer_centered).matches("23:59:5\\d"));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.textView_package_button).getVisibility());
    }

    @Test
    public void expiredPackageShowsExpiredAndIsDeleted() throws Exception {
        order(2, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Server.await(() -> stored(null) != null);
        // activated long ago, through the app's own path; the server's answer says it has expired
        OrderPackages pack = stored(null);
        // The activation date is moved far back and stored with status 1 through updateStatus, the
        // app's own path; the where clause below then waits for the row to reach status 2.
        pack.activationDate = "2015-01-01 00:00:00";
        pack.updateStatus(app, 1);
        List<Cursor> orders = Server.cursors(OrderPackages.languageUri("en"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Server.assertAllClosed(orders);
        // Waits for the row in package_status 2, which the grid shows as expired.
        GridView grid = myPackages(main, 1, "package_status = ?", "2");
        assertEquals("Activation expired", text(grid.getChildAt(0), R.id.textView_package_footer_centered));

        PackageDetails details = open(main, grid, "Weekend out of town");
        assertEquals("Delete", confirm(details));
        // Confirming the deletion finishes the details screen.
        assertTrue(details.isFinishing());
        // Deleting keeps the row but stores status 4. The grid then empties and the call-to-action
        // container shows.
        assertEquals(4, stored(null).packageStatus);
        Server.await(() -> grid.getChildCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.call_to_action_container).getVisibility());
    }

    @Test
    public void unpaidOrRunOutPackagesCanOnlyBeDeleted() throws Exception {
        order(1, false);
        order(2, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two cells are expected, one for each order. The wait is on package 2, the paid one.
        GridView grid = myPackages(main, 2, "package_id = ?", "2");
        // the active package's time runs out thirty seconds from now
        OrderPackages active = stored("package_id = ?", "2");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The start is now minus (duration − 30) seconds, so start + duration falls 30 s ahead.
        // For example, with a duration of 86400 s the start is 86370 s ago.
        active.activationDate = format.format(new Date(System.currentTimeMillis() - (active.packageDuration - 30) * 1000L));
        active.updateStatus(app, 1);

        PackageDetails failed = open(main, grid, "Old Town Pass");
        assertEquals("Payment failed", text(failed.getWindow(), R.id.textView_package_footer_centered));
        assertEquals("Delete", text(failed.getWindow(), R.id.textView_package_button));

        PackageDetails runOut = open(main, grid, "Weekend out of town");
        assertEquals(1, stored("package_id = ?", "2").packageStatus);
        // 35 s of looper time passes the 30 s that remain. After that the stored status must be 2
        // and the open details must show the expired state with a Delete button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals(2, stored("package_id = ?", "2").packageStatus);
        assertEquals("Activation expired", text(runOut.getWindow(), R.id.textView_package_footer_centered));
        assertEquals("Delete", text(runOut.getWindow(), R.id.textView_package_button));
    }
}
