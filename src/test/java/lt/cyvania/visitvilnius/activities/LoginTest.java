/*
 * Covers each way the Login screen signs in or is skipped, using the stub server and the test
 * hooks of Facebook's Session and GoogleAuthUtil. setUp starts the server, takes the App and
 * clears the Facebook test user, so each test starts with no Facebook user. register creates
 * server users through the app's Api, and toast and Server.await bridge the asynchronous replies.
 * assertLoggedIn checks the MainActivity intent, the auth object held by App and the login type
 * written to the auth preferences. Other test classes reuse register and toast.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;


import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.auth.GAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.model.Packages;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        Server.start();
        app = App.instance();
        // Without this reset a Facebook user set by an earlier test would let the first Facebook
        // click succeed.
        Session.setUserForTest(null, null);
    }

    /**
     * The bundle_init_login extra gives the login the walkthrough starts at first run; its success
     * leads to MainActivity.
     */
    private Login firstLogin() {
        return Robolectric.buildActivity(Login.class,
                new Intent(app, Login.class).putExtra("bundle_init_login", true)).setup().get();
    }

    /**
     * Fills both fields and presses login; server checks answer later, while local validation
     * errors show at once.
     */
    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editText_email)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    /** The next toast, waiting for it. */
    static String toast() throws InterruptedException {
        // Resetting first means the wait ends only on a toast shown after this call, not on a
        // stale one.
        ShadowToast.reset();
        Server.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A user on the server, made through the app's Api (create_user): its answer, or the error. */
    static Object register(String email, String password) throws InterruptedException {
        NativeAuth auth = new NativeAuth();
        auth.email = email;
        auth.password = password;
        auth.firstName = "Jonas";
        auth.lastName = "Jonaitis";
        auth.phoneNo = "+37060000000";
        auth.birthDate = "1990-01-15";
        auth.gender = 1;
        // A one-element array lets the lambdas store either the answer or the error, and the wait
        // ends as soon as either is set; callers here ignore the value.
        Object[] answer = new Object[1];
        App.instance().api.createUser(auth, r -> answer[0] = r, e -> answer[0] = e);
        Server.await(() -> answer[0] != null);
        return answer[0];
    }

    /** MainActivity opens with the user logged in as the given auth and its login type stored. */
    private void assertLoggedIn(Login login, Class<?> auth, String email, int loginType)
            throws InterruptedException {
        // nextStarted yields the intent the login started, which must open MainActivity.
        assertEquals(MainActivity.class.getName(), Server.nextStarted(login).getComponent().getClassName());
        assertTrue(auth.isInstance(app.auth));
        assertTrue(app.auth.isUserLoggedIn());
        assertEquals(email, app.auth.email);
        // The tests below expect 3 after e-mail, 2 after Google and 1 after Facebook; the default
        // -1 makes a missing value fail.
        assertEquals(loginType, BaseAuth.getSharedPreferences(app).getInt("login_type", -1));
    }

    @Test
    public void emailLoginOpensMainActivity() throws Exception {
        register("login@example.com", "secret");
        Login login = firstLogin();
        type(login, "login@example.com", "secret");
        assertLoggedIn(login, NativeAuth.class, "login@example.com", 3);
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailLoginFromPackageGoesToPayment() throws Exception {
        register("buyer@example.com", "secret");
        // A package in the extra makes a successful login go on to payment rather than
        // MainActivity.
        Packages pack = Packages.newInstance(new JSONObject().put("id", 7), "en", "Vilnius", "", "");
        Login login = Robolectric.buildActivity(Login.class,
                new Intent(app, Login.class).putExtra("bundle_model", pack)).setup().get();
        type(login, "buyer@example.com", "secret");
        // The login finishes after success from a package; the test waits for that before reading
        // the started intents.
        Server.await(login::isFinishing);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it; the
        // payment screen is started for a result with request code 44.
        assertEquals(44, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PaymentChooserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pack.id, ((Packages) next.getParcelableExtra("bundle_model")).id);
        // Nothing follows the payment intent, so no MainActivity is started as well.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void badLoginsShowTheirErrors() throws Exception {
        register("wrong@example.com", "secret");
        Login login = firstLogin();
        type(login, "wrong@example.com", "other");
        // A wrong password is rejected by the server, so its error arrives asynchronously through
        // toast().
        assertEquals(app.getString(R.string.server_error_authentification_failed), toast());
        assertFalse(app.auth.isUserLoggedIn());

        // An empty e-mail is rejected locally: the toast is there at once and no progress dialog
        // is left showing.
        type(login, "", "secret");
        assertEquals(app.getString(R.string.error_header) + "\n" + app.getString(R.string.error_no_email),
                ShadowToast.getTextOfLatestToast());
        assertFalse(login.getDialog().isShowing());
        type(login, "not-an-email", "secret");
        assertEquals(app.getString(R.string.error_header) + "\n"
                + app.getString(R.string.error_invalid_mail_format), ShadowToast.getTextOfLatestToast());
        assertFalse(login.getDialog().isShowing());
        // None of the three attempts starts another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void skipOpensMainActivityNowAndOnLaterStarts() throws Exception {
        Login login = firstLogin();
        login.findViewById(R.id.button_skip).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The default is true, so false shows that skip wrote the flag that later starts read.
        assertFalse(app.getSharedPreferences("app_preference", Context.MODE_PRIVATE)
                .getBoolean("showLogin", true));

        // The other first-run steps are marked done too, so the splash screen's choice rests on
        // showLogin and it goes straight to MainActivity.
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putString("locale", "en").putBoolean("showWalkthrough", false).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), Server.nextStarted(splash).getComponent().getClassName());
    }

    private void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
    }

    @Test
    public void googleLoginWithOneAccount() throws Exception {
        addGoogleAccount("one@gmail.com");
        // The test hook gives this account a token for the Google login to use.
        GoogleAuthUtil.setTokenForTest("one@gmail.com", "g-token");
        Login login = firstLogin();
        login.findViewById(R.id.button_login_gplus).performClick();
        assertLoggedIn(login, GAuth.class, "one@gmail.com", 2);
    }

    @Test
    public void googleLoginChoosesAmongAccountsOrFails() throws Exception {
        Login login = firstLogin();
        // With no Google account on the device, the click only shows an error toast.
        login.findViewById(R.id.button_login_gplus).performClick();
        assertEquals(app.getString(R.string.error_no_google_accounts), ShadowToast.getTextOfLatestToast());

        addGoogleAccount("first@gmail.com");
        // One account but no token set for it: the login fails asynchronously with the fatal
        // Google error.
        login.findViewById(R.id.button_login_gplus).performClick();
        assertEquals(app.getString(R.string.error_google_fatal), toast());
        assertFalse(app.auth.isUserLoggedIn());

        addGoogleAccount("second@gmail.com");
        GoogleAuthUtil.setTokenForTest("second@gmail.com", "g-token-2");
        // With two accounts Login asks which to use by starting GoogleAccountSelect; only the
        // second has a token.
        login.findViewById(R.id.button_login_gplus).performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleAccountSelect.class.getName(), pick.getComponent().getClassName());
        GoogleAccountSelect select = Robolectric.buildActivity(GoogleAccountSelect.class, pick)
                .setup().get();
        ListView list = select.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("first@gmail.com", list.getAdapter().getItem(0));
        // Clicking row 1 picks the second account; the selector finishes, and its result is handed
        // back to Login as the framework would deliver it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(select.isFinishing());
        shadowOf(login).receiveResult(pick, shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
        assertLoggedIn(login, GAuth.class, "second@gmail.com", 2);
    }

    @Test
    public void facebookLogin() throws Exception {
        Login login = firstLogin();
        // No Facebook test user is set yet, so the session fails and only a toast appears.
        login.findViewById(R.id.button_login_fb).performClick();
        assertEquals(app.getString(R.string.fb_state_closed_failed), toast());
        assertFalse(app.auth.isUserLoggedIn());

        Session.setUserForTest("fb-token", "fb@example.com");
        login.findViewById(R.id.button_login_fb).performClick();
        assertLoggedIn(login, FBAuth.class, "fb@example.com", 1);
    }
}
