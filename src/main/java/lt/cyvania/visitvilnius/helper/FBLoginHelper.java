/*
 * Runs the Facebook sign-in for the Login screen and exchanges it for an app session. onClick
 * hands the callback from getStatusCallback to fbAuth.init. Once the session opens, the callback
 * stores the Facebook access token, asks the Graph API for the user's profile, reads the email and
 * passes fbAuth to api.loginExternalUser. A successful server reply makes fbAuth the application's
 * current auth, and the activity's progress dialog is dismissed on the success, error and
 * missing-email outcomes.
 */
package lt.cyvania.visitvilnius.helper;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.Login;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.ExternalAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.services.Api;
import lt.cyvania.visitvilnius.services.ApiError;

public class FBLoginHelper {
    private final Login activity;
    private final ProgressDialog dialog;
    private final App app;
    private final Api api;
    private final FBAuth fbAuth;

    /**
     * Captures the activity's dialog once; whatever getDialog returns now is the dialog every
     * later branch dismisses.
     */
    public FBLoginHelper(Login activity, FBAuth fbAuth) {
        this.fbAuth = fbAuth;
        this.activity = activity;
        app = App.instance();
        api = app.api;
        dialog = activity.getDialog();
    }

    /**
     * Pass the callback from getStatusCallback so session changes reach the flow below.
     */
    public void onClick(Session.StatusCallback fbCallbackListener) {
        fbAuth.init(activity, fbCallbackListener);
    }

    public Session.StatusCallback getStatusCallback() {
        return new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception e) {
                AppLog.d("session:" + session + " state:" + state);

                // The access token is saved before the profile request, so fbAuth already holds it
                // when it is passed to loginExternalUser.
                if (state.isOpened()) {
                    fbAuth.externalToken = session.getAccessToken();
                    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser me, Response response) {
                            // Ignores replies whose request belongs to a different session object
                            // than the one this callback received. For those, nothing runs and the
                            // dialog stays as it is.
                            if (response.getRequest().getSession() == session) {
                                AppLog.d("email:" + fbAuth.email + "me:" + me + " response fb:" + response);
                                if (me != null) {
                                    String email = (String) me.getProperty("email");
                                    // A profile without an email, like a null profile below, ends
                                    // the attempt with the same failure toast as a failed login.
                                    if (!TextUtils.isEmpty(email)) {
                                        fbAuth.email = email;
                                        api.loginExternalUser(fbAuth, new com.android.volley.Response.Listener<ExternalAuth>() {
                                            @Override
                                            public void onResponse(ExternalAuth response) {
                                                AppLog.d("success response:" + response);
                                                AppLog.d("success response token received");
                                                // The server token is set before fbAuth becomes
                                                // app.auth and is pushed, so both see the completed
                                                // auth. The dialog is dismissed before the activity
                                                // is told of success and may redirect to purchase.
                                                fbAuth.token = response.token;
                                                app.auth = fbAuth;
                                                fbAuth.pushAuth(activity);
                                                dialog.dismiss();
                                                activity.setLoginSuccesful();
                                                Toast.makeText(activity, R.string.success_login, Toast.LENGTH_SHORT).show();
                                                activity.redirectToPurchaseIfNeeded();
                                            }
                                        }, new com.android.volley.Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                dialog.dismiss();
                                                ApiError.onError(activity, volleyError);
                                            }
                                        });

                                    } else {
                                        dialog.dismiss();
                                        Toast.makeText(activity, R.string.fb_state_closed_failed, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    dialog.dismiss();
                                    Toast.makeText(activity, R.string.fb_state_closed_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    request.executeAsync();
                } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                    AppLog.d("FB connection closed with failed");
                    dialog.dismiss();
                    Toast.makeText(activity, R.string.fb_state_closed_failed, Toast.LENGTH_SHORT).show();
                } else {
                    AppLog.e("Unhandled status "+ state +"sesion:"+session);
                }
            }
        };
    }
}
