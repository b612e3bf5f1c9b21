package lt.cyvania.visitvilnius.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.Session;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with Facebook: the Facebook session's access token is the external token. The session's
 * states go to the caller's Session.StatusCallback.
 */
public class FBAuth extends ExternalAuth {

    public FBAuth() {
    }

    public FBAuth(JSONObject jo) throws JSONException {
        super(jo);
    }

    @Override
    protected void doPush(SharedPreferences.Editor editor) {
    }

    @Override
    protected void doPull(SharedPreferences prefs) {
    }

    @Override
    public boolean isUserLoggedIn() {
        // Logged in only when both the Facebook token and the inherited token are non-empty.
        return !TextUtils.isEmpty(externalToken) && !TextUtils.isEmpty(token);
    }

    @Override
    public int getUserAuthType() {
        return 1;
    }

    @Override
    public String getUserInfoField() {
        return email;
    }

    /**
     * Opens a new Facebook session, asking for the e-mail; callback gets its states.
     */
    public void init(Activity activity, Session.StatusCallback callback) {
        Session.openActiveSession(activity, true, Arrays.asList("email"), callback);
    }

    /**
     * Hands the result of Facebook's login screen to the session; other results are ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onStart(Session.StatusCallback callback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    public void onStop(Session.StatusCallback callback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    /**
     * Closes the Facebook session and forgets its token.
     */
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }
}
