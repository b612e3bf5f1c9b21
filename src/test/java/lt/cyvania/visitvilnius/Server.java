package lt.cyvania.visitvilnius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.db.DataProvider;
import lt.cyvania.visitvilnius.model.ObjectGraph;

import org.robolectric.shadows.ShadowContentResolver;

import stubs.server.StubApiServer;

/**
 * Starts the stub API server once and points the app's HTTPS at it, trusting its certificate; runs the main looper until the
 * app's answers arrive.
 */
public final class Server {

    private static StubApiServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = StubApiServer.start(0);
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
    }

    /** Starts the server and fills the database from its bundle, in this language as the chosen one. */
    public static App loadBundle(String locale) throws Exception {
        start();
        App app = App.instance();
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putString("locale", locale).commit();
        app.locale = locale;
        Object[] answer = new Object[1];
        app.api.getDataBundle(graph -> answer[0] = graph, error -> answer[0] = error);
        await(() -> answer[0] != null);
        if (!(answer[0] instanceof ObjectGraph)) {
            throw new AssertionError(answer[0]);
        }
        return app;
    }

    /** Runs the main looper, its clock included, until the condition holds (ten seconds at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The next activity that the given one starts, waiting for it; null if none comes. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        try {
            await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        } catch (AssertionError timedOut) {
            return null;
        }
        return next[0];
    }

    /** Fails unless the provider handed out cursors and every one of them is closed. */
    public static void assertAllClosed(List<Cursor> cursors) {
        if (cursors.isEmpty() || !cursors.stream().allMatch(Cursor::isClosed)) {
            throw new AssertionError("cursors handed out: " + cursors.size() + ", some left open or none");
        }
    }

    /** From now on the app's provider keeps each cursor that it hands out for this address. */
    public static List<Cursor> cursors(Uri address) {
        List<Cursor> cursors = new CopyOnWriteArrayList<>();
        DataProvider provider = new DataProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                Cursor cursor = super.query(uri, projection, selection, args, sort);
                if (uri.equals(address)) {
                    cursors.add(cursor);
                }
                return cursor;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = address.getAuthority();
        provider.attachInfo(App.instance(), info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        return cursors;
    }
}
