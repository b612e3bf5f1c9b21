/*
 * Startup screen that decides whether the app can continue, refreshes the data bundle once per
 * process, and then routes to the first real screen. onCreate applies the saved locale and checks
 * connectivity once; onResume either blocks with a no-internet dialog or, after pulling auth,
 * fetches data or waits a fixed delay before launchActivity. onPause cancels whichever of the two
 * is pending, and launchActivity picks language selection, walkthrough, login or the main screen
 * from saved preferences and app state.
 */
package lt.cyvania.visitvilnius.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import lt.cyvania.utils.AppNetwork;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.helper.TimeHelper;
import lt.cyvania.visitvilnius.model.ObjectGraph;
import lt.cyvania.visitvilnius.services.ApiError;

public class SplashScreen extends BaseActivity {
	
	private static final String TAG = SplashScreen.class.getSimpleName();

	/**
	 * Delay in milliseconds used only when data was already fetched earlier in this process.
	 */
	private final static long SPLASHSCREEN_DELAY = 2000;
	
	private Request<?> objectGraphRequest;
	private final Handler handler = new Handler();
	private Dialog noInternetDialog;
	private boolean isInternetAvailable = false;
	private ProgressBar progress;
	boolean isFirstLaunch = true;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progress = (ProgressBar) findViewById(R.id.progressBar);
		
		pref = getSharedPreferences("app_preference", Context.MODE_PRIVATE);
		isFirstLaunch = pref.getBoolean("isFirstLaunch", true);
		
		// Checked once here; a connection that appears later is not seen until the activity is
		// recreated.
		isInternetAvailable = AppNetwork.isNetworkAvailable(this);
		EasyTracker.getInstance().activityStart(this);
		
		// An empty saved locale gives a Locale with an empty language.
		final String locale = getSharedPreferences("app_preference", Context.MODE_PRIVATE).getString("locale", "");
		changeToLanguage(locale);
		app.locale = locale;
		
		Locale mLocale = new Locale(app.locale);
		Locale.setDefault(mLocale);
		Configuration config = new Configuration();
		config.locale = mLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		noInternetDialog = DialogFactory.errorNoInternetDialog(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		noInternetDialog.setCancelable(false);

		Log.d(TAG, "Is the iternet connection available? " + isInternetAvailable + " | Is user logged in? " + app.isUserAuthAvailable());

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_splash_screen;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Blocks only when all three hold: no network, no saved credentials and first launch;
		// otherwise the app proceeds, possibly offline.
		if (!isInternetAvailable
			&& (!app.isUserAuthAvailable())
			&& isFirstLaunch) {

			noInternetDialog.show();
			Log.e(TAG, "internet was unvailable, but required");

		} else {

			BaseAuth auth = app.auth;
			auth.pullAuth(this);

			initLangueIfNeeded();

			handleSplash();
		}
	}
	
	private void handleSplash() {

		// Zero means no successful fetch yet; on success the timestamp is set so later visits take
		// the delayed path.
		if (app.refreshDataTimestamp == 0) {
			
			objectGraphRequest = api.getDataBundle(new Response.Listener<ObjectGraph>() {
				@Override
				public void onResponse(ObjectGraph response) {
					app.refreshDataTimestamp = TimeHelper.getNowTimestampGMT();
					launchActivity();
					
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					ApiError.onError(SplashScreen.this, error);
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
					// Fetch errors still continue to the next screen after reporting the error, so
					// the app runs with whatever data it already has.
					launchActivity();
				}
			});
			
		} else {
			
			// The Thread subclass is only posted to the Handler, so run() executes on the main
			// thread and the thread itself is never started.
			Runnable splashTask = new Thread() {
				@Override
				public void run() {
					launchActivity();
				}
			};

			handler.postDelayed(splashTask, SPLASHSCREEN_DELAY);
		}
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
	
	}

	@Override
	protected void onStart() {
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume asks again or waits again through handleSplash
		if (objectGraphRequest != null) {
			objectGraphRequest.cancel();
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
		if (noInternetDialog.isShowing()) {
			noInternetDialog.dismiss();
		}
	}

	 public void launchActivity() {
		 
		final SharedPreferences pref = getSharedPreferences("app_preference", Context.MODE_PRIVATE);

		// Locale is read again here because the language screen may have saved one since onCreate.
		final String locale = pref.getString("locale", "");
		changeToLanguage(locale);
		app.locale = locale;

		final boolean showLogin = pref.getBoolean("showLogin", true);
		 
		Intent intent = new Intent();
		// Order of checks: no language goes to language selection; then walkthrough; then login
		// when not logged in and the showLogin flag (default true) is set; else the main screen.
		if (isLangueSet()) {
			if (app.showWalkthrough) {
				intent.setClass(this, WalkThrough.class);
			} else {
				if (!app.auth.isUserLoggedIn() && showLogin) {
					intent.putExtra("bundle_init_login", true);
					intent.setClass(this, Login.class);
				} else {
					intent.setClass(this, MainActivity.class);
				}
			}
		} else {
			intent.setClass(this, LanguageSelect.class);
		}
		startActivity(intent);
		finish();
		// Must follow startActivity so the fade replaces the default transition.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Both branches call onBackPressed for a first back press; held-down repeats and other
		// keys go to the default handling.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
				&& (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			onBackPressed();

		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		} else {

			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
