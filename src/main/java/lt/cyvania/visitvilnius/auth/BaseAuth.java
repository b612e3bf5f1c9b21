package lt.cyvania.visitvilnius.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's sign-in: the server's token and the e-mail. pushAuth keeps them in the auth store
 * together with the login type that AuthFactory reads; subclasses add their own fields through
 * doPushAuth and doPullAuth.
 */
public abstract class BaseAuth {

    public static final String LOGIN_TYPE = "login_type";
    public static final String TOKEN = "token";
    public static final String EMAIL = "email";
    private static final String DEVICE_ID = "device_id";

    public String token;
    public String email;

    public BaseAuth() {
    }

    /**
     * Reads the server's answer to a login or registration; a missing key leaves its field null.
     */
    public BaseAuth(JSONObject jo) throws JSONException {
        token = jo.optString(TOKEN, null);
        email = jo.optString(EMAIL, null);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("auth_preference", Context.MODE_PRIVATE);
    }

    /**
     * The device's ANDROID_ID. A device without one gets a random id, kept in the auth store.
     */
    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = getSharedPreferences(context);
            id = prefs.getString(DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(DEVICE_ID, id).commit();
            }
        }
        return id;
    }

    public void pushAuth(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(LOGIN_TYPE, getUserAuthType());
        editor.putString(TOKEN, token);
        editor.putString(EMAIL, email);
        doPushAuth(editor);
        editor.commit();
    }

    public void pullAuth(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Null when nothing was stored.
        token = prefs.getString(TOKEN, null);
        email = prefs.getString(EMAIL, null);
        doPullAuth(prefs);
    }

    protected abstract void doPushAuth(SharedPreferences.Editor editor);

    protected abstract void doPullAuth(SharedPreferences prefs);

    /**
     * True while a server token is held.
     */
    public boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

    public boolean isAnonymousLogin() {
        return false;
    }

    /**
     * 1 Facebook, 2 Google, 3 e-mail and password, 4 anonymous device; AuthFactory maps them back.
     */
    public abstract int getUserAuthType();

    /**
     * What the settings screen shows for the logged-in user.
     */
    public abstract String getUserInfoField();
}
