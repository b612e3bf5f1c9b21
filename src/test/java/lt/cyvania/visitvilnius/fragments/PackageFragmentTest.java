/*
 * Tests the package grid at menu position 4 and the PackageDetails screen it opens, and supplies
 * helpers that MyPackageFragmentTest also uses. section opens a drawer position and waits for an
 * exact cell count; text reads a TextView under a view or a window. The first test follows a cell
 * to its details, to its coupon groups, to a coupon's discount dialog and on to the place that
 * dialog starts. The others check that a recycled cell loses the strike-through for a percentage
 * discount, and that a package written to a Parcel and read back keeps its coupons.
 */
package lt.cyvania.visitvilnius.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.activities.MainActivity;
import lt.cyvania.visitvilnius.activities.PackageDetails;
import lt.cyvania.visitvilnius.activities.PlaceDetails;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.model.Coupon;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageFragmentTest {

    /** Opens the section at this menu position and waits for its grid to hold the given cells. */
    public static GridView section(MainActivity main, int position, int cells) throws Exception {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        // Idling the main looper lets the section chosen by the click be put in place before its
        // grid is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(android.R.id.list);
        // The count must match exactly; it is not a minimum.
        Server.await(() -> grid.getChildCount() == cells);
        return grid;
    }

    /**
     * Casts to TextView, so id must name a TextView inside parent.
     */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of a view in an activity's or a dialog's window. */
    public static String text(Window window, int id) {
        return text(window.getDecorView(), id);
    }

    @Test
    public void gridOpensDetailsWhoseCouponsLeadToTheirPlace() throws Exception {
        Server.loadBundle("en");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = section(main, 4, 2);
        // sort order, title, price badges and discount footer: percentage first, struck price next
        String[][] cells = {{"Old Town Pass", "-20%", "49 Lt", "0 Lt"}, {"Weekend out of town", "20 Lt", "89 Lt", "20 Lt"}};
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(cells[i][0], text(cell, R.id.textView_title));
            assertEquals(cells[i][1], text(cell, R.id.textView_package_footer_left));
            assertEquals(cells[i][2], text(cell, R.id.textView_package_footer_right));
            assertEquals(cells[i][2], text(cell.findViewById(R.id.badge_top), R.id.textView_badge_price));
            assertEquals(cells[i][3], text(cell.findViewById(R.id.badge_bottom), R.id.textView_badge_price));
        }

        // Cell 0 is "Old Town Pass"; its details are built from the intent that the grid click
        // started.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PackageDetails details = Robolectric.buildActivity(PackageDetails.class, Server.nextStarted(main)).setup().get();
        assertEquals("Discounts at museums and restaurants for one day from activation.", text(details.getWindow(), R.id.textView_description));
        assertEquals("Valid until: 2035-12-31", text(details.getWindow(), R.id.textView_expire_time));
        assertEquals("Duration after activation: 1 d", text(details.getWindow(), R.id.textView_duration));
        assertEquals(View.VISIBLE, details.findViewById(R.id.badge_top).getVisibility());

        ViewGroup groups = details.findViewById(R.id.linear_layout_coupon_groups_container);
        assertEquals(2, groups.getChildCount());
        View museums = groups.getChildAt(0);
        ViewGroup coupons = museums.findViewById(R.id.linear_layout_coupon_container);
        assertEquals("Museums", text(museums, R.id.textView_title));
        assertEquals(2, coupons.getChildCount());
        // The group header toggles its coupon container: the first click hides it, the second
        // shows it again.
        museums.findViewById(R.id.frame_layout_coupon_group).performClick();
        assertFalse(coupons.isShown());
        museums.findViewById(R.id.frame_layout_coupon_group).performClick();
        assertTrue(coupons.isShown());

        // Taken before the coupon click, so the check covers the cursors the dialog opens on place
        // 3's row.
        List<Cursor> placeRows = Server.cursors(Place.languageUri("en", 3));
        coupons.getChildAt(0).performClick();
        Dialog discount = ShadowDialog.getLatestDialog();
        // the dialog reads its place's row and closes it
        Server.assertAllClosed(placeRows);
        assertEquals("National Museum of Lithuania", text(discount.getWindow(), R.id.textView_title));
        assertEquals("-50% discount", text(discount.getWindow(), R.id.textView_discount));
        // This one button must both start PlaceDetails for place 3 and dismiss the dialog.
        discount.findViewById(R.id.button_place_details).performClick();
        Intent place = shadowOf(details).getNextStartedActivity();
        assertEquals(PlaceDetails.class.getName(), place.getComponent().getClassName());
        assertEquals(3, ((Place) place.getParcelableExtra("bundle_model")).id);
        assertFalse(discount.isShowing());
    }

    @Test
    public void recycledCellShowsAPercentageDiscountUnstruck() throws Exception {
        Server.loadBundle("en");
        GridView grid = section(Robolectric.buildActivity(MainActivity.class).setup().get(), 4, 2);
        // Cell 1 shows a struck-through price. getView re-binds that same view for position 0,
        // whose percentage must clear the flag.
        TextView left = grid.getChildAt(1).findViewById(R.id.textView_package_footer_left);
        assertTrue((left.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        grid.getAdapter().getView(0, grid.getChildAt(1), grid);
        assertEquals("-20%", left.getText().toString());
        assertEquals(0, left.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void packageThroughAParcelKeepsItsCoupons() throws Exception {
        App app = Server.loadBundle("en");
        GridView grid = section(Robolectric.buildActivity(MainActivity.class).setup().get(), 4, 2);
        // The grid item is a Cursor on row 0. populateCouponGroupsIfNeeded fills couponGroups
        // before writing, so the coupons go into the parcel.
        Packages pack = Packages.newInstance((Cursor) grid.getItemAtPosition(0));
        pack.populateCouponGroupsIfNeeded(app);
        Parcel parcel = Parcel.obtain();
        pack.writeToParcel(parcel, 0);
        // The position is reset to the start so the read begins where the write began.
        parcel.setDataPosition(0);
        Coupon coupon = pack.couponGroups.get(0).coupons.get(0);
        Coupon copy = Packages.CREATOR.createFromParcel(parcel).couponGroups.get(0).coupons.get(0);
        // Requiring an id above 0 stops a default zero from passing through equality alone.
        assertTrue(copy.id > 0);
        assertEquals(coupon.id, copy.id);
        assertEquals("National Museum of Lithuania", copy.placeTitle);
        assertEquals(coupon.placeLogo, copy.placeLogo);
        parcel.recycle();
    }
}
