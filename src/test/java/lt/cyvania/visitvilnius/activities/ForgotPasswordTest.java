/*
 * Tests the password reminder screen against the stub server, reaching it as a user does: a Login
 * screen is built, its forgot-password link clicked, and the intent it started is used to build
 * ForgotPassword. send fills the e-mail field and presses OK. A known address finishes the screen
 * with RESULT_OK and a success toast. A malformed one shows a local error and keeps the screen
 * open. An unknown one finishes with RESULT_CANCELED and no toast.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        Server.start();
        app = App.instance();
    }

    /** ForgotPassword as Login's link opens it. */
    private ForgotPassword open() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.textView_forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
    }

    private static void send(ForgotPassword forgot, String email) {
        ((EditText) forgot.findViewById(R.id.editText_email)).setText(email);
        forgot.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void remindsAndCloses() throws Exception {
        // The address has to exist on the stub server for the reminder to succeed, so it is
        // created first through the app's own Api.
        LoginTest.register("forgot@example.com", "secret");

        ForgotPassword forgot = open();
        send(forgot, "forgot@example.com");
        // The reply is asynchronous, so the test polls until the screen finishes before checking
        // the toast and the result code.
        Server.await(forgot::isFinishing);
        assertEquals(app.getString(R.string.remind_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
    }

    @Test
    public void badOrUnknownEmail() throws Exception {
        ForgotPassword forgot = open();
        send(forgot, "no-email");
        assertEquals(app.getString(R.string.error_header) + "\n"
                + app.getString(R.string.error_invalid_mail_format), ShadowToast.getTextOfLatestToast());
        // The format check runs before any request, so the toast is there without waiting and the
        // screen stays open.
        assertFalse(forgot.isFinishing());

        // Clearing the toast record lets the final assertNull prove that the unknown address
        // produced no toast at all.
        ShadowToast.reset();
        send(forgot, "nobody@example.com");
        Server.await(forgot::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forgot).getResultCode());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
