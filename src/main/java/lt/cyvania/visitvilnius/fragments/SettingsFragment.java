/*
 * Settings screen that shows the signed-in state and lets the user log in, edit a profile, log
 * out, pick one of four languages and toggle two push flags, all kept in fields of app. updateUi,
 * run from onResume and after logout, copies app.auth, app.locale and the push flags into the
 * views. The checkbox listeners write user changes back to app or, for language, report them to
 * the hosting activity through OnSettingsChangeListener. Views are bound in onCreateView and their
 * listeners in onActivityCreated, so updateUi must not run before both. The hosting activity must
 * implement OnSettingsChangeListener or attaching fails.
 */
package lt.cyvania.visitvilnius.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.BaseActivity;
import lt.cyvania.visitvilnius.activities.Login;
import lt.cyvania.visitvilnius.activities.ProfileActivity;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.model.Order;
import lt.cyvania.visitvilnius.model.OrderGraph;

public class SettingsFragment extends BaseFragment {
    private CheckBox rcvEventCheck;
    private CheckBox rcvDealCheck;
    private CheckBox ltCheck;
    private CheckBox enCheck;
    private CheckBox plCheck;
    private CheckBox ruCheck;

    private TextView profileNameView;
    private RelativeLayout profileNameContainer;
    private FrameLayout login;
    private FrameLayout logout;
    private FrameLayout edit;

    /**
     * The hosting activity, cast in onAttach; language changes are reported only to it.
     */
    private OnSettingsChangeListener mSettingsChangeListener;

    /**
     * Stays false, for each new view, until the first updateUi in onResume has run. This keeps the
     * language box checked from app.locale from being reported as a user change.
     */
    private boolean fragmentResumed = false;

    /**
     * Implemented by the hosting activity; onLanguageChange receives one of "lt", "en", "ru" or
     * "pl".
     */
    public interface OnSettingsChangeListener {
        public void onLanguageChange(String language);
    }


    /**
     * Logout runs in two phases: the UI switches at once to a fresh NativeAuth, while the old
     * session is wound down in the background. The purchase list is requested with the old auth,
     * and whether that succeeds or fails, stored purchases are destroyed and the old session is
     * logged out, so local purchases are dropped even when the request fails.
     */
    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EasyTracker.getTracker().sendEvent("ui_action", "login", "login_logout", (long) 0);
            final BaseAuth auth = app.auth; // remember current auth before it is replaced below
            api.getMyPurchaseList(auth, true, new Response.Listener<OrderGraph>() {
                @Override
                public void onResponse(OrderGraph response) {
                    Order.destroyPurchases(mContext);
                    logoutSilently(auth);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Order.destroyPurchases(mContext);
                    logoutSilently(auth);
                }
            });
            // The new auth is set and pushed before updateUi because updateUi reads app.auth; the
            // callbacks above still hold the old one.
            app.auth = new NativeAuth();
            app.auth.pushAuth(getActivity());
            updateUi();
        }
    };

    /**
     * Ends the given session, not app.auth: an FBAuth is first logged out locally, then the server
     * logout is sent. Its outcome is only written to the log, so a failed logout is neither
     * retried nor shown.
     */
    public void logoutSilently(BaseAuth auth) {
        if (auth instanceof FBAuth) {
            ((FBAuth) auth).logout();
        }
        api.logoutUser(auth, new Response.Listener<BaseAuth>() {
            @Override
            public void onResponse(BaseAuth response) {
                AppLog.d("Success:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("error:" + error.toString());
            }
        });
    }

    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time so later onLanguageChange calls need no type check; the rethrown
        // exception names the offending activity.
        try {
            mSettingsChangeListener = (OnSettingsChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("activity:" + activity
                    + " must implement onLanguageChangeListener");
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        rcvEventCheck = (CheckBox) v.findViewById(R.id.checkBox_receive_event);
        rcvDealCheck = (CheckBox) v.findViewById(R.id.checkBox_receive_deals);
        ltCheck = (CheckBox) v.findViewById(R.id.checkBox_lt);
        enCheck = (CheckBox) v.findViewById(R.id.checkBox_en);
        plCheck = (CheckBox) v.findViewById(R.id.checkBox_pl);
        ruCheck = (CheckBox) v.findViewById(R.id.checkBox_ru);
        profileNameView = (TextView) v.findViewById(R.id.textView_profile_name);
        profileNameContainer = (RelativeLayout) v.findViewById(R.id.relativeLayout_profile_name);
        login = (FrameLayout) v.findViewById(R.id.frameLayout_login);
        logout = (FrameLayout) v.findViewById(R.id.frameLayout_logout);
        edit = (FrameLayout) v.findViewById(R.id.frameLayout_edit);
        fragmentResumed = false;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here rather than in onCreateView; all the fields they touch are
        // bound by then. One listener serves each group of boxes and tells them apart by view id.
        rcvDealCheck.setOnCheckedChangeListener(pushChangeListener);
        rcvEventCheck.setOnCheckedChangeListener(pushChangeListener);
        ltCheck.setOnCheckedChangeListener(languageChangeListener);
        ruCheck.setOnCheckedChangeListener(languageChangeListener);
        enCheck.setOnCheckedChangeListener(languageChangeListener);
        plCheck.setOnCheckedChangeListener(languageChangeListener);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Login.class);
                // This is started from the activity, so the result goes to the activity's
                // onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intent, BaseActivity.ACTIVITY_FOR_LOGIN_RESULT);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("ui_action", "login", "login_native_edit", (long) 0);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.fragment_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
        fragmentResumed = true;
    }

    /**
     * Redraws the screen from shared state: auth is reloaded with pullAuth before it is queried,
     * then the login, logout, edit and profile name views are shown or hidden, and the language
     * and push boxes are checked to match app.
     */
    private void updateUi() {
        BaseAuth auth = app.auth;
        auth.pullAuth(getActivity());
        if (auth.isUserLoggedIn()) {
            // Only auth types 1, 2 and 3 touch the edit button: 3 shows it, 1 and 2 hide it, and
            // any other value leaves it as it was.
            switch (auth.getUserAuthType()) {
                case 1:
                    edit.setVisibility(View.GONE);
                    break;
                case 2:
                    edit.setVisibility(View.GONE);
                    break;
                case 3:
                    edit.setVisibility(View.VISIBLE);
                    break;
            }
            login.setVisibility(View.GONE);
            profileNameContainer.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);
            // The logout click handler is bound only in the logged-in branch; otherwise the logout
            // view is hidden.
            logout.setOnClickListener(logoutListener);
            profileNameView.setText(auth.getUserInfoField());
        } else {
            login.setVisibility(View.VISIBLE);
            profileNameContainer.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
        }
        String lang = app.locale;
        // Checking a box runs languageChangeListener, which clears the other three; a locale other
        // than these four checks no box. For example, app.locale "ru" checks ruCheck and unchecks
        // lt, en and pl.
        if (lang.equals("lt")) {
            ltCheck.setChecked(true);
        } else if (lang.equals("ru")) {
            ruCheck.setChecked(true);
        } else if (lang.equals("en")) {
            enCheck.setChecked(true);
        } else if (lang.equals("pl")) {
            plCheck.setChecked(true);
        }

        // setChecked(true) also runs pushChangeListener, which writes the same true back to app.
        if (app.receiveDealsPush) {
            rcvDealCheck.setChecked(true);
        }
        if (app.receiveEventPush) {
            rcvEventCheck.setChecked(true);
        }

    }


    /**
     * Writes each push box straight into its matching app flag; any other id is ignored.
     */
    private CompoundButton.OnCheckedChangeListener pushChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.checkBox_receive_event:
                    app.receiveEventPush = isChecked;
                    break;
                case R.id.checkBox_receive_deals:
                    app.receiveDealsPush = isChecked;
                    break;
            }
        }
    };

    // Language boxes act as a radio group: the last checked box cannot be unchecked
    private CompoundButton.OnCheckedChangeListener languageChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A check selects this box and clears the rest; each clear re-enters this listener
            // with isChecked false, finds the newly checked box and just keeps itself unchecked.
            // An uncheck with no other box checked re-checks this box, which re-enters as a check.
            // Example: with lt checked, tapping en unchecks lt and sends onLanguageChange("en")
            // once fragmentResumed is true. Every case below follows this pattern with its own box
            // and code.
            switch (buttonView.getId()) {
                case R.id.checkBox_lt:
                    if (isChecked || (!enCheck.isChecked() && !ruCheck.isChecked() && !plCheck.isChecked())) {

                        ltCheck.setChecked(true);
                        enCheck.setChecked(false);
                        ruCheck.setChecked(false);
                        plCheck.setChecked(false);
                        if (fragmentResumed && isChecked) {
                            mSettingsChangeListener.onLanguageChange("lt");
                        }
                    } else {
                        ltCheck.setChecked(false);
                    }

                    break;
                case R.id.checkBox_en:
                    if (isChecked || (!ltCheck.isChecked() && !ruCheck.isChecked() && !plCheck.isChecked())) {

                        enCheck.setChecked(true);
                        ltCheck.setChecked(false);
                        ruCheck.setChecked(false);
                        plCheck.setChecked(false);
                        if (fragmentResumed && isChecked) {
                            mSettingsChangeListener.onLanguageChange("en");
                        }
                    } else {
                        enCheck.setChecked(false);
                    }

                    break;
                case R.id.checkBox_ru:
                    if (isChecked || (!enCheck.isChecked() && !ltCheck.isChecked() && !plCheck.isChecked())) {

                        ruCheck.setChecked(true);
                        enCheck.setChecked(false);
                        ltCheck.setChecked(false);
                        plCheck.setChecked(false);

                        if (fragmentResumed && isChecked) {
                            mSettingsChangeListener.onLanguageChange("ru");
                        }
                    } else {
                        ruCheck.setChecked(false);
                    }


                    break;

                case R.id.checkBox_pl:
                    if (isChecked || (!enCheck.isChecked() && !ltCheck.isChecked() && !ruCheck.isChecked())) {
                        plCheck.setChecked(true);
                        enCheck.setChecked(false);
                        ltCheck.setChecked(false);
                        ruCheck.setChecked(false);

                        if (fragmentResumed && isChecked) {
                            mSettingsChangeListener.onLanguageChange("pl");
                        }
                    } else {
                        plCheck.setChecked(false);
                    }


                    break;

            }
        }

    };

    /**
     * Only logs the request and result codes; no screen state changes here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.d("req:" + requestCode + " res:" + resultCode);
    }
}
