/*
 * Exercises ProfileActivity under Robolectric against the test server, both as a registration form
 * and as the editor of a logged-in user's profile. fill builds the screen, types fixed values and
 * picks the birth date through the date dialog. Each test then presses the register button and
 * waits on the server's answer through Server.await. logIn calls the Api's loginUser with the same
 * email and the password "secret", so a test can check what the server stored. The App instance is
 * shared: its auth field carries the session from registration into later screens, and a test
 * swaps its token to send an expired session.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.views.RelativeLayoutCheckable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * The application singleton; tests read and write its api and auth fields directly.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        // The server is started before any screen is built, because every test sends requests from
        // its first steps.
        Server.start();
        app = App.instance();
    }

    /**
     * Reads a field's current text by view id; the cast throws ClassCastException if the id
     * belongs to a view that isn't an EditText.
     */
    private static String text(ProfileActivity profile, int id) {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }

    private static void set(ProfileActivity profile, int id, String value) {
        ((EditText) profile.findViewById(id)).setText(value);
    }

    /** The registration form, filled in; the birth date through its picker. */
    private ProfileActivity fill(Intent intent, String email) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are set.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        set(profile, R.id.editText_name, "Ona");
        set(profile, R.id.editText_surname, "Onaite");
        set(profile, R.id.editText_email, email);
        set(profile, R.id.editText_password, "secret");
        set(profile, R.id.editText_phone_no, "+37061111111");
        // Clicking the date field opens a DatePickerDialog, which is then fetched as the latest
        // dialog shown.
        profile.findViewById(R.id.editText_dateOfBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 1991, 1, 20 is 20 February 1991, which the field
        // shows as 1991-02-20.
        picker.updateDate(1991, 1, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper tasks so the date confirmed in the dialog reaches the field
        // before the form is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // The female option is chosen; registerFromLoginThenLogIn expects the server to store it
        // as gender 2, and loggedInUserEditsProfile expects it checked when the profile reopens.
        profile.findViewById(R.id.check_female).performClick();
        return profile;
    }

    /**
     * Opens the form with no extras, as if started on its own rather than from Login.
     */
    private ProfileActivity fill(String email) {
        return fill(new Intent(app, ProfileActivity.class), email);
    }

    /** The user as login-user answers for the password "secret". */
    private NativeAuth logIn(String email) throws InterruptedException {
        NativeAuth login = new NativeAuth();
        login.email = email;
        login.password = "secret";
        // A one-element array lets the callback hand back the answer; the error callback does
        // nothing, so a failed login leaves the slot null.
        BaseAuth[] user = new BaseAuth[1];
        app.api.loginUser(login, r -> user[0] = r, e -> { });
        Server.await(() -> user[0] != null);
        // The cast expects loginUser to answer an email-and-password login with a NativeAuth.
        return (NativeAuth) user[0];
    }

    @Test
    public void registerFromLoginThenLogIn() throws Exception {
        // The bundle_init_login extra opens Login the way the splash does on a first start.
        Login login = Robolectric.buildActivity(Login.class,
                new Intent(app, Login.class).putExtra("bundle_init_login", true)).setup().get();
        login.findViewById(R.id.button_not_registered).performClick();
        // The Intent Login started is kept and reused, so the later receiveResult matches the
        // request Login made.
        Intent intent = shadowOf(login).getNextStartedActivity();
        ProfileActivity profile = fill(intent, "ona@example.com");
        assertEquals("1991-02-20", text(profile, R.id.editText_dateOfBirth));
        profile.findViewById(R.id.button_register).performClick();
        // Registration answers asynchronously; the screen finishes only once the server has
        // accepted it.
        Server.await(profile::isFinishing);
        assertTrue(app.auth.isUserLoggedIn());
        // Handing the profile's result code back to Login makes it go on to MainActivity.
        shadowOf(login).receiveResult(intent, shadowOf(profile).getResultCode(), null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        NativeAuth user = logIn("ona@example.com");
        assertEquals("Onaite", user.lastName);
        assertEquals("1991-02-20", user.birthDate);
        // The female option chosen in fill comes back from the server as 2.
        assertEquals(2, user.gender);
    }

    @Test
    public void takenEmailShowsUserExists() throws Exception {
        // An account with this email exists before the form is sent, so the server refuses the
        // registration.
        LoginTest.register("taken@example.com", "other");
        ProfileActivity profile = fill("taken@example.com");
        profile.findViewById(R.id.button_register).performClick();
        assertEquals(app.getString(R.string.server_error_user_exists), LoginTest.toast());
        assertFalse(profile.isFinishing());
        // Either no one is logged in or only the anonymous device session is; a refused
        // registration must not log in a user.
        assertFalse(app.auth.isUserLoggedIn() && !app.auth.isAnonymousLogin());
    }

    @Test
    public void loggedInUserEditsProfile() throws Exception {
        ProfileActivity registration = fill("edit@example.com");
        // The phone is read back from the field rather than taken from the literal, so the check
        // uses whatever text the field holds after typing.
        String phone = text(registration, R.id.editText_phone_no);
        registration.findViewById(R.id.button_register).performClick();
        // Waits until registration has replaced app.auth with a logged-in NativeAuth, which makes
        // the next ProfileActivity open as an editor.
        Server.await(() -> app.auth instanceof NativeAuth && app.auth.isUserLoggedIn());

        // Built without an Intent, the form fills itself from the session in app.auth.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = screen.get();
        assertEquals("Ona", text(profile, R.id.editText_name));
        assertEquals("edit@example.com", text(profile, R.id.editText_email));
        assertEquals(phone, text(profile, R.id.editText_phone_no));
        assertEquals("1991-02-20", text(profile, R.id.editText_dateOfBirth));
        assertTrue(((RelativeLayoutCheckable) profile.findViewById(R.id.check_female)).isChecked());
        // The email can't be changed while editing.
        assertFalse(profile.findViewById(R.id.editText_email).isEnabled());

        set(profile, R.id.editText_name, "Onute");
        profile.findViewById(R.id.check_male).performClick();
        // The user leaves the app and comes back: the edits stay
        screen.pause().stop().restart().resume();
        assertEquals("Onute", text(profile, R.id.editText_name));

        // A session the server no longer knows: the update fails and the form stays open
        String token = app.auth.token;
        app.auth.token = "expired";
        profile.findViewById(R.id.button_register).performClick();
        // The refusal reaches the user as a toast with the bad-token message.
        assertEquals(app.getString(R.string.server_error_bad_token), LoginTest.toast());
        assertFalse(profile.isFinishing());

        // With the working token restored, the same edits are sent again.
        app.auth.token = token;
        profile.findViewById(R.id.button_register).performClick();
        // app.auth is updated from the server's answer, so its first name turning to Onute marks
        // the end of the update.
        Server.await(() -> "Onute".equals(((NativeAuth) app.auth).firstName));
        assertTrue(profile.isFinishing());

        // The server kept the changes and the old password
        NativeAuth user = logIn("edit@example.com");
        assertEquals("Onute", user.firstName);
        assertEquals(1, user.gender);
        // The surname, left untouched in the edit, is kept.
        assertEquals("Onaite", user.lastName);
    }
}
