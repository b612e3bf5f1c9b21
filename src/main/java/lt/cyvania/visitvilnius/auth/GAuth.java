/*
 * Signs in with a Google account chosen from the device. setEmailAccount selects an account by its
 * index in getAccountNames. getExternalToken then fetches an OAuth2 profile-scope token on a
 * background thread and reports the outcome to an OnLoginListener on the UI thread. The token
 * lands in the inherited externalToken, so ExternalAuth's push and pull persist it, while GAuth
 * stores nothing more. A recoverable failure opens Google's consent screen under
 * RECOVERABLE_ACTIVITY_FOR_RESULT, and getting the token then needs another getExternalToken call.
 */
package lt.cyvania.visitvilnius.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import lt.cyvania.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GAuth extends ExternalAuth {


    protected static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    public static final int RECOVERABLE_ACTIVITY_FOR_RESULT = 999;
    public static final int ACTIVITY_FOR_GOOGLE_ACCOUNT_SELECT = 888;

    /**
     * doInBackground returns one of these codes; every code except AUTH_SUCCESS is passed to
     * onError.
     */
    public static final int AUTH_SUCCESS = 0;
    public static final int ERROR_G_PLAY_SERVICE = 1;
    public static final int ERROR_G_RECOVERABLE_AUTH = 2;
    public static final int ERROR_G_FATAL = 3;

    public GAuth() {
    }

    public GAuth(JSONObject jo) throws JSONException {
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
        // Both the Google token and the base token are required, so a successful getExternalToken
        // alone does not mark the user logged in.
        return !TextUtils.isEmpty(externalToken) && !TextUtils.isEmpty(token);
    }

    @Override
    public int getUserAuthType() {
        return 2;
    }

    @Override
    public String getUserInfoField() {
        return email;
    }

    public void getExternalToken(final Activity context, final OnLoginListener listener) {
        // isEmpty treats null and "" alike, so if no account was chosen, onError runs at once and
        // no task starts.
        if (TextUtils.isEmpty(email)) {
            listener.onError(ERROR_G_FATAL); // fail due to no acc picked
            return;
        }

        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible on the UI thread.
            Intent recoverableIntent;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    AppLog.d("email:" + email + "SCOPE:" + SCOPE);
                    // getToken blocks on the network, so it must stay off the main thread.
                    externalToken = GoogleAuthUtil.getToken(context, email, SCOPE);
                    return AUTH_SUCCESS;
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    // This catch must come before the UserRecoverableAuthException one, since it
                    // is a subclass of it and Java rejects a subclass catch that follows its
                    // superclass.
                    return ERROR_G_PLAY_SERVICE;
                } catch (UserRecoverableAuthException userAuthEx) {
                    // Keep the intent of the user recoverable action; it is started in onPostExecute
                    userAuthEx.printStackTrace();
                    recoverableIntent = userAuthEx.getIntent();
                    return ERROR_G_RECOVERABLE_AUTH;
                } catch (GoogleAuthException | IOException e) {
                    // Any other auth or I/O failure, such as no network, ends as ERROR_G_FATAL,
                    // and externalToken keeps its previous value.
                    return ERROR_G_FATAL;
                }
            }

            @Override
            protected void onPostExecute(Integer errCode) {
                // Runs on the UI thread, and errCode is never null because every path in
                // doInBackground returns a code.
                switch (errCode) {
                    case AUTH_SUCCESS:
                        listener.onSuccess(GAuth.this);
                        break;
                    case ERROR_G_PLAY_SERVICE:
                        listener.onError(ERROR_G_PLAY_SERVICE);
                        break;
                    case ERROR_G_RECOVERABLE_AUTH:
                        // The consent screen is launched and onError still fires with
                        // ERROR_G_RECOVERABLE_AUTH.
                        context.startActivityForResult(recoverableIntent, RECOVERABLE_ACTIVITY_FOR_RESULT);
                        listener.onError(ERROR_G_RECOVERABLE_AUTH);
                        break;
                    case ERROR_G_FATAL:
                        listener.onError(ERROR_G_FATAL);
                        break;
                }
            }
        };
        task.execute();
    }

    public void setEmailAccount(Context context, int accountIndex) {
        // The index must lie in 0 to count-1 of the accounts present now, or an
        // ArrayIndexOutOfBoundsException is thrown. The list is queried afresh, so it must match
        // what the user was shown.
        email = getAccountNames(context)[accountIndex];
    }

    public static String[] getAccountNames(Context ctx) {
        // Only Google-type accounts are listed; with two such accounts the result holds their two
        // names, in the order AccountManager returns them.
        Account[] accounts = AccountManager.get(ctx).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    public static int getAccountCount(Context ctx) {
        // Runs the same query as getAccountNames but returns only the length.
        Account[] accounts = AccountManager.get(ctx).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        return accounts.length;
    }

    public interface OnLoginListener {
        void onError(int errCode);

        void onSuccess(ExternalAuth auth);
    }
}
