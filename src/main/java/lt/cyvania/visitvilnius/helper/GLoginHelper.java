/*
 * Runs Google sign-in for the Login screen and exchanges the resulting external token for an app
 * session. onLoginClick chooses the account: one device account is used directly, several open the
 * account picker, and none shows an error. The Login activity must forward results to
 * onActivityResult, which resumes the flow after the picker or after a recoverable authorization
 * screen. Pass the same listener from getOnLoginListener to both entry points, because its
 * onSuccess calls api.loginExternalUser and stores the returned token as the app's auth.
 */
package lt.cyvania.visitvilnius.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.GoogleAccountSelect;
import lt.cyvania.visitvilnius.activities.Login;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.ExternalAuth;
import lt.cyvania.visitvilnius.auth.GAuth;
import lt.cyvania.visitvilnius.services.Api;
import lt.cyvania.visitvilnius.services.ApiError;

    public class GLoginHelper {

        private final Login activity;
        private final ProgressDialog dialog;
        private final App app;
        private final Api api;
        private final GAuth gAuth;

        public GLoginHelper(Login activity, GAuth gAuth) {
            this.activity = activity;
            this.gAuth = gAuth;
            app = App.instance();
            api = app.api;
            dialog = activity.getDialog();
        }

        /**
         * With a single account the dialog is shown here, before the token request. On the picker
         * path it is shown only once a result comes back in onActivityResult.
         */
        public void onLoginClick(GAuth.OnLoginListener onLoginListener) {
            int nAccounts = GAuth.getAccountCount(activity);
            if (nAccounts == 1) {
                gAuth.setEmailAccount(activity, 0);
                dialog.show();
                gAuth.getExternalToken(activity, onLoginListener);
            } else if (nAccounts > 1) {// show account selection dialog
                Intent intent = new Intent(activity, GoogleAccountSelect.class);
                // The request code must match the case in onActivityResult.
                activity.startActivityForResult(intent, GAuth.ACTIVITY_FOR_GOOGLE_ACCOUNT_SELECT);
            } else {
                Toast.makeText(activity, R.string.error_no_google_accounts, Toast.LENGTH_SHORT).show();
            }
        }

        public GAuth.OnLoginListener getOnLoginListener() {
            return new GAuth.OnLoginListener() {

                @Override
                public void onSuccess(final ExternalAuth auth) {
                    AppLog.d("success" + auth);
                    AppLog.d("auth: external token received");
                    api.loginExternalUser(auth, new Response.Listener<ExternalAuth>() {

                        @Override
                        public void onResponse(ExternalAuth response) {
                            AppLog.d("success response:" + response);
                            AppLog.d("success response token received");
                            auth.token = response.token;
                            app.auth = auth;
                            auth.pushAuth(activity);
                            dialog.dismiss();
                            activity.setLoginSuccesful();
                            Toast.makeText(activity, R.string.success_login, Toast.LENGTH_SHORT).show();
                            activity.redirectToPurchaseIfNeeded();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dialog.dismiss();
                            ApiError.onError(activity, volleyError);
                        }
                    });
                }

                @Override
                public void onError(int error) {
                    dialog.dismiss();
                    AppLog.d("Error:" + error);
                    // Only the Play services and fatal errors show a message. Other codes just dismiss
                    // the dialog and are logged.
                    switch (error) {
                        case GAuth.ERROR_G_PLAY_SERVICE:
                            Toast.makeText(activity, R.string.error_google_play_service, Toast.LENGTH_SHORT).show();
                            break;
                        case GAuth.ERROR_G_FATAL:
                            Toast.makeText(activity, R.string.error_google_fatal, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
        }

        /**
         * Request codes other than the two handled here are ignored.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data, GAuth.OnLoginListener onLoginListener) {
            switch (requestCode) {
                case GAuth.RECOVERABLE_ACTIVITY_FOR_RESULT: // retry token request
                    // Resumes after the user handled a recoverable authorization screen. The retry
                    // does not call dialog.show again.
                    if (resultCode == Activity.RESULT_OK) {
                        AppLog.d("Retrying");
                        gAuth.getExternalToken(activity, onLoginListener);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        AppLog.d("Rejected");
                    }
                    break;
                case GAuth.ACTIVITY_FOR_GOOGLE_ACCOUNT_SELECT: // account selection result
                    // The picker must return the chosen email under the bundle_google_account
                    // extra. A cancel or a missing extra leaves the flow idle with no dialog
                    // shown.
                    if (resultCode == Activity.RESULT_OK && data.hasExtra("bundle_google_account")) {
                        dialog.show();
                        gAuth.email = data.getStringExtra("bundle_google_account");
                        gAuth.getExternalToken(activity, onLoginListener);
                    }
                    break;
            }
        }
    }
