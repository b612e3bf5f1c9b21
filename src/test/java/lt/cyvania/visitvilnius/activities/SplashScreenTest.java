/*
 * Checks where SplashScreen sends the user at start-up. On a first start it loads the data bundle
 * into the content provider and goes to LanguageSelect; on later starts the destination depends on
 * stored preferences and the session. start builds the screen and waits through Server.nextStarted
 * for the Intent it launches. Tests pick a branch by writing locale, showWalkthrough or
 * refreshDataTimestamp into the shared app_preference SharedPreferences. count walks one
 * language's rows through the content resolver and checks each row's lang column as it goes.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;

import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.model.Event;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.model.Trip;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        Server.start();
        app = App.instance();
    }

    private Intent start() throws InterruptedException {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return Server.nextStarted(splash);
    }

    @Test
    public void firstStartFillsDatabaseAndOpensLanguageSelect() throws Exception {
        Intent next = start();
        assertEquals(LanguageSelect.class.getName(), next.getComponent().getClassName());
        // A positive timestamp marks the data as loaded.
        assertTrue(app.refreshDataTimestamp > 0);

        // Counts are checked against the bundle file on disk: in each of the four languages there
        // is one row per entry of each array.
        JSONObject bundle = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/bundle.json")), StandardCharsets.UTF_8));
        assertEquals(bundle.getString("image_base_url"), app.imageBaseUrl);
        for (String lang : new String[]{"lt", "en", "pl", "ru"}) {
            assertEquals(bundle.getJSONArray("objects").length(), count(Place.languageUri(lang), lang));
            assertEquals(bundle.getJSONArray("events").length(), count(Event.languageUri(lang), lang));
            assertEquals(bundle.getJSONArray("packages").length(), count(Packages.languageUri(lang), lang));
            assertEquals(bundle.getJSONArray("trips").length(), count(Trip.languageUri(lang), lang));
        }
    }

    @Test
    public void laterStartsGoWhereLaunchActivityDecides() throws Exception {
        // A stored locale alone leads to WalkThrough.
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putString("locale", "en").commit();
        assertEquals(WalkThrough.class.getName(), start().getComponent().getClassName());

        // With the walkthrough turned off, the splash opens Login as a first-start login, with
        // bundle_init_login set.
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("showWalkthrough", false).commit();
        Intent next = start();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("bundle_init_login", false));

        // Once a session with a token is pushed, the splash goes straight to MainActivity.
        NativeAuth auth = new NativeAuth();
        auth.token = "token";
        auth.pushAuth(app);
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashStartsNothing() throws Exception {
        // First start: back while the data bundle's request waits on a server that has not answered
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ActivityController<SplashScreen> splash;
        // A socket on a free local port accepts the request but never answers it, so the bundle
        // download is still pending when back is pressed.
        try (ServerSocket slow = new ServerSocket(0)) {
            // The https.proxyPort system property points the app's HTTPS traffic at this socket.
            System.setProperty("https.proxyPort", String.valueOf(slow.getLocalPort()));
            // accept gives up after ten seconds if no request arrives, failing the test instead of
            // hanging it.
            slow.setSoTimeout(10000);
            splash = Robolectric.buildActivity(SplashScreen.class).setup();
            Socket request = slow.accept();
            splash.get().onBackPressed();
            splash.pause().stop().destroy();
            // Closing the socket makes the pending request fail after the activity is already
            // destroyed.
            request.close();
        }
        Server.start(); // the stub server again
        // Polls at most 1000 times at 10 ms, about ten seconds, until the failed request posts
        // work to the main looper; idle then runs that work.
        for (int wait = 0; main.isIdle() && wait < 1000; wait++) {
            Thread.sleep(10);
        }
        main.idle();
        // The late answer must not launch anything from the destroyed screen.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Later start: back during the two-second delay
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putLong("refreshDataTimestamp", 1).commit();
        // The nonzero refreshDataTimestamp stored above makes this a later start, with no
        // download.
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Three seconds of looper time run past the two-second delay, so any launch it had
        // scheduled would have happened.
        main.idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void offlineFirstStartShowsNoInternetDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline on a first start, no Intent is started and a dialog is shown; the timestamp
        // stays 0 because nothing was loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(start());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, app.refreshDataTimestamp);
    }

    /**
     * Counts the rows at this URI and fails as soon as one row's lang column differs from the
     * expected language.
     */
    private int count(Uri uri, String lang) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        int rows = 0;
        while (cursor.moveToNext()) {
            assertEquals(lang, cursor.getString(cursor.getColumnIndexOrThrow("lang")));
            rows++;
        }
        cursor.close();
        return rows;
    }
}
