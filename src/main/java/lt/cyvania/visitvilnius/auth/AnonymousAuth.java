/*
 * Keeps only BaseAuth's token and e-mail, since its store hooks add nothing. It reports type 4 and
 * anonymous login, and shows the device's maker and model as the user.
 */
package lt.cyvania.visitvilnius.auth;

import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's registration with the server (register-user), without a user account.
 */
public class AnonymousAuth extends BaseAuth {

    public AnonymousAuth() {
    }

    public AnonymousAuth(JSONObject jo) throws JSONException {
        super(jo);
    }

    @Override
    protected void doPushAuth(SharedPreferences.Editor editor) {
    }

    @Override
    protected void doPullAuth(SharedPreferences prefs) {
    }

    @Override
    public boolean isAnonymousLogin() {
        return true;
    }

    @Override
    public int getUserAuthType() {
        // 4 is the anonymous-device code that AuthFactory maps back to this class.
        return 4;
    }

    @Override
    public String getUserInfoField() {
        return getDeviceName();
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
