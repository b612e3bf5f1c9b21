package lt.cyvania.visitvilnius.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import lt.cyvania.visitvilnius.auth.AnonymousAuth;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.factory.AuthFactory;
import lt.cyvania.visitvilnius.services.Api;

/**
 * The application: holds the API client, the current auth and the settings that the screens
 * share, and keeps the settings in the "app_preference" store.
 */
public class App extends Application {

    private static App instance;

    public Api api;
    public BaseAuth auth;
    public String locale;
    public String imageBaseUrl;
    /** When the data bundle was last stored, in seconds; 0 until the first download. */
    public long refreshDataTimestamp;
    /** The pending SMS payment's timestamp, kept while the app runs; -1 when there is none. */
    public long lastPaymentTimestamp = -1;
    public boolean showWalkthrough = true;
    public boolean receiveDealsPush = true;
    public boolean receiveEventPush = true;

    public static App instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        api = new Api(this, Volley.newRequestQueue(this));
        pullPreferences(this);
        auth = AuthFactory.getAuth(this);
        auth.pullAuth(this);
    }

    public boolean isUserAuthAvailable() {
        return auth != null && auth.isUserLoggedIn();
    }

    public void pullPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences("app_preference", Context.MODE_PRIVATE);
        locale = pref.getString("locale", "");
        imageBaseUrl = pref.getString("imageBaseUrl", imageBaseUrl);
        refreshDataTimestamp = pref.getLong("refreshDataTimestamp", 0);
        showWalkthrough = pref.getBoolean("showWalkthrough", true);
        receiveDealsPush = pref.getBoolean("receiveDealsPush", true);
        receiveEventPush = pref.getBoolean("receiveEventPush", true);
    }

    public void commitPreferences(Context context) {
        context.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putString("locale", locale)
                .putString("imageBaseUrl", imageBaseUrl)
                .putLong("refreshDataTimestamp", refreshDataTimestamp)
                .putBoolean("isFirstLaunch", refreshDataTimestamp == 0)
                .putBoolean("showWalkthrough", showWalkthrough)
                .putBoolean("receiveDealsPush", receiveDealsPush)
                .putBoolean("receiveEventPush", receiveEventPush)
                .commit();
    }

    /**
     * Registers this device and its push choices with the server. While nobody is logged in, the
     * device's registration becomes the app's (anonymous) auth.
     */
    public void registerUser(final Context context, String pushToken,
            final Response.Listener<BaseAuth> listener, Response.ErrorListener errorListener) {
        api.registerUser(new AnonymousAuth(), pushToken, receiveDealsPush, receiveEventPush,
                locale, new Response.Listener<BaseAuth>() {
                    @Override
                    public void onResponse(BaseAuth response) {
                        if (!auth.isUserLoggedIn()) {
                            auth = response;
                            auth.pushAuth(context);
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, errorListener);
    }
}
