/*
 * Tests the settings screen at position 7, both logged out and logged in. Logged out, it checks
 * the login request, the push and language checkboxes, and that these choices outlive a destroyed
 * activity. loggedIn creates a new native user on the test server, buys and pays for package 1,
 * and makes that user the app's auth. Each logged-in test waits for the purchases to reach the
 * content provider before logging out. Logout must empty the stored purchases and the login state,
 * even when the server has already ended the session.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.awaitRows;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.call;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.menu;
import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.activities.Login;
import lt.cyvania.visitvilnius.activities.MainActivity;
import lt.cyvania.visitvilnius.activities.ProfileActivity;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.factory.AuthFactory;
import lt.cyvania.visitvilnius.model.OrderPackages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Casts to CheckBox, so id must name one.
     */
    private static boolean checked(MainActivity main, int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling the main looper lets work posted by the click run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int purchases() {
        // Counts every stored purchase row for English and closes the cursor before returning.
        Cursor rows = App.instance().getContentResolver().query(OrderPackages.languageUri("en"), null, null, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /** A native user logged in as Login leaves it, who has paid for package 1 on the server. */
    private static NativeAuth loggedIn() throws Exception {
        Server.start();
        App app = App.instance();
        // The nanosecond suffix makes each run register a new address.
        NativeAuth user = new NativeAuth(new JSONObject().put("email", "settings" + System.nanoTime() + "@example.com")
                .put("first_name", "Ann").put("last_name", "Lee").put("phone_no", "+37060000001")
                .put("birth_date", "1990-01-01").put("gender", 2));
        user.password = "secret1";
        // call returns the value that the callback was given. Casting it to NativeAuth means
        // createUser must succeed.
        NativeAuth auth = (NativeAuth) call((ok, error) -> app.api.createUser(user, ok, error));
        long request = System.nanoTime();
        // The same request id ties the paid status to the order just created.
        call((ok, error) -> app.api.createNewOrder(1, request, 1, auth, ok, error));
        call((ok, error) -> app.api.updateOrderStatus(request, true, auth, ok, error));
        // The user is pushed to storage and also set as app.auth, so the activity opened next
        // starts logged in.
        auth.pushAuth(app);
        app.auth = auth;
        return auth;
    }

    @Test
    public void loggedOutOpensLoginAndLanguageAndPushChoicesStay() throws Exception {
        ActivityController<MainActivity> controller = open("en", 7);
        MainActivity main = controller.get();
        assertEquals(View.GONE, main.findViewById(R.id.frameLayout_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.frameLayout_edit).getVisibility());
        click(main, R.id.frameLayout_login);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
        // Login is started for a result under MainActivity.ACTIVITY_FOR_LOGIN_RESULT, not as a
        // plain start.
        assertEquals(MainActivity.ACTIVITY_FOR_LOGIN_RESULT, login.requestCode);

        assertTrue(checked(main, R.id.checkBox_en) && checked(main, R.id.checkBox_receive_deals));
        // Turns the deals push off, then switches to Lithuanian; the places list at position 0
        // then shows Lithuanian titles.
        click(main, R.id.checkBox_receive_deals);
        click(main, R.id.checkBox_lt);
        // The checked language can't be unchecked.
        click(main, R.id.checkBox_lt);
        assertTrue(checked(main, R.id.checkBox_lt));
        assertFalse(checked(main, R.id.checkBox_en));
        menu(main, 0);
        awaitRows((ListView) main.findViewById(android.R.id.list), "pl_title", "Gedimino pilies bokštas",
                "Vilniaus arkikatedra", "Lietuvos nacionalinis muziejus", "Viešbutis „Neris“");

        // Restarted, the app has its defaults until the screen reads the stored choices.
        controller.pause().stop().destroy();
        // Set back to true, so a cleared checkbox below can only come from the stored choice.
        App.instance().receiveDealsPush = true;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, 7);
        assertFalse(checked(main, R.id.checkBox_receive_deals));
        assertTrue(checked(main, R.id.checkBox_receive_event));
        assertTrue(checked(main, R.id.checkBox_lt));
    }

    @Test
    public void nativeUserEditsTheProfileAndLogsOut() throws Exception {
        NativeAuth user = loggedIn();
        MainActivity main = open("en", 7).get();
        // The main screen has stored the user's purchases.
        Server.await(() -> purchases() > 0);
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.textView_profile_name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.frameLayout_login).getVisibility());
        click(main, R.id.frameLayout_edit);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(main, R.id.frameLayout_logout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameLayout_login).getVisibility());
        Server.await(() -> purchases() == 0);
        // The stored auth is reloaded through pullAuth, so both it and App's auth are checked as
        // logged out.
        BaseAuth stored = AuthFactory.getAuth(main);
        stored.pullAuth(main);
        assertFalse(App.instance().auth.isUserLoggedIn() || stored.isUserLoggedIn());
        // logout-user has ended the session on the server.
        for (int tries = 0; !(call((ok, error) -> App.instance().api.getMyPurchaseList(user, true, ok, error))
                instanceof VolleyError); tries++) {
            assertTrue(tries < 20);
        }
    }

    @Test
    public void logoutClearsThePurchasesWhenThePurchaseListFails() throws Exception {
        NativeAuth user = loggedIn();
        MainActivity main = open("en", 7).get();
        Server.await(() -> purchases() > 0);
        // The server no longer knows the session, so get-my-purchase-list fails.
        call((ok, error) -> App.instance().api.logoutUser(user, ok, error));

        click(main, R.id.frameLayout_logout);
        Server.await(() -> purchases() == 0);
        assertFalse(App.instance().auth.isUserLoggedIn());
    }
}
