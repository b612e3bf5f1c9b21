/*
 * Runs the sign-in screen, which offers three ways in: email and password, Facebook and Google.
 * Email login is checked locally by isValid, sent through api.loginUser and, on success, stored in
 * app.auth before redirectToPurchaseIfNeeded decides where to go next. The Facebook and Google
 * buttons hand off to helpers built in onCreate, and their listeners are reused by onStart, onStop
 * and onActivityResult. The package and first-launch extras read from the starting intent,
 * together with loginSuccesful, choose between opening payment, opening MainActivity, or just
 * finishing. Skip also writes showLogin=false to the preferences and finishes with
 * RESULT_CANCELED.
 */
package lt.cyvania.visitvilnius.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppFont;
import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.FBAuth;
import lt.cyvania.visitvilnius.auth.GAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.helper.FBLoginHelper;
import lt.cyvania.visitvilnius.helper.GLoginHelper;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.services.ApiError;

public class Login extends BaseActivity {

	private Button btnLogin;
	private EditText email;
	private EditText password;
	private Button btnFbLogin;
	private Button btnGPlusLogin;
	private Button buttonRegister;
	private Button buttonSkip;
	private TextView remindPass;
	private ProgressDialog dialog;

	/**
	 * Both auth objects exist from construction, so the helpers built in onCreate and the fbAuth
	 * calls in onStart, onStop and onActivityResult all use the same instances.
	 */
	private GAuth gAuth = new GAuth();
	private FBAuth fbAuth = new FBAuth();
	private GLoginHelper gHelper;
	private FBLoginHelper fbHelper;
	private Packages mPackage;
	/**
	 * Fetched once in onCreate and then passed unchanged to every click, lifecycle and result
	 * call, so each call uses the same listener object.
	 */
	private GAuth.OnLoginListener googleOnLoginListener;
	private Session.StatusCallback fbCallbackListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView txtConnect = (TextView) findViewById(R.id.txt_connect);
		AppFont.setCustomFont(txtConnect, getAssets(), "light");
		TextView txtConnectOr = (TextView) findViewById(R.id.txt_connect_or);
		AppFont.setCustomFont(txtConnectOr, getAssets(), "light");
		email = (EditText) findViewById(R.id.editText_email);
		AppFont.setCustomFont(email, getAssets(), "light");
		password = (EditText) findViewById(R.id.editText_password);
		AppFont.setCustomFont(password, getAssets(), "light");
		btnLogin = (Button) findViewById(R.id.button_login);
		AppFont.setCustomFont(btnLogin, getAssets(), "light");
		btnFbLogin = (Button) findViewById(R.id.button_login_fb);
		btnGPlusLogin = (Button) findViewById(R.id.button_login_gplus);
		buttonRegister = (Button) findViewById(R.id.button_not_registered);
		AppFont.setCustomFont(buttonRegister, getAssets(), "light");
		buttonSkip = (Button) findViewById(R.id.button_skip);
		AppFont.setCustomFont(buttonSkip, getAssets(), "light");
		remindPass = (TextView) findViewById(R.id.textView_forgot_password);
		AppFont.setCustomFont(remindPass, getAssets(), "light");

		dialog = DialogFactory.getProgressDialog(this);

		buttonRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this,
						ProfileActivity.class);

				// initLogin is read when the button is clicked, so it already reflects the extra
				// parsed at the end of onCreate.
				if(initLogin){
					intent.putExtra("bundle_init_login", initLogin);
				}

				EasyTracker.getTracker().sendEvent("ui_action", "login", "login_native_create", 0L);
				startActivityForResult(intent, ACTIVITY_FOR_PROFILE_RESULT);
			}
		});
		
		buttonSkip.setOnClickListener(new  View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// Only in the first-launch flow does skipping open MainActivity; otherwise the
				// caller simply receives RESULT_CANCELED.
				if(initLogin){
					Intent intent = new Intent(Login.this,
							MainActivity.class);
					startActivity(intent);
				}
				// Skipping also marks login as done, so showLogin is stored as false even though
				// no user signed in.
				setLoginSuccesful();
				EasyTracker.getTracker().sendEvent("ui_action", "login", "login_skip", 0L);
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// facebook login
		fbHelper = new FBLoginHelper(this, fbAuth);
		fbCallbackListener = fbHelper.getStatusCallback();

		// google login
		gHelper = new GLoginHelper(this, gAuth);
		googleOnLoginListener = gHelper.getOnLoginListener();

		btnLogin.setOnClickListener(loginNativeListener);

		btnGPlusLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EasyTracker.getTracker().sendEvent("ui_action", "login", "login_google", 0L);
				gHelper.onLoginClick(googleOnLoginListener);
			}
		});

		btnFbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EasyTracker.getTracker().sendEvent("ui_action", "login", "login_facebook", 0L);
				fbHelper.onClick(fbCallbackListener);
			}
		});

		remindPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().sendEvent("ui_action", "login", "login_remind_pass", 0L);
				Intent intent = new Intent(Login.this,
						ForgotPassword.class);
				startActivity(intent);
			}
		});

		Intent intent = getIntent();
		// Only the presence of each extra is checked, and the value of bundle_init_login is never
		// read. The click listeners read these fields only when clicked, so setting them after the
		// listeners are attached is enough.
		if (intent.hasExtra("bundle_model")) {
			mPackage = intent.getParcelableExtra("bundle_model");
		}
		if (intent.hasExtra("bundle_init_login")) {
			initLogin = true;
		}
		
		AppLog.d("package:"+mPackage);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle,
			ImageView abToRight, ImageView abRight) {
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_login;
	}

	/**
	 * Set only by setLoginSuccesful, which is public; once true, redirectToPurchaseIfNeeded also
	 * opens MainActivity.
	 */
	boolean loginSuccesful = false; 
	
	public void setLoginSuccesful() {
		this.loginSuccesful= true;
		// commit() writes synchronously, so the flag is stored before the finish() that follows in
		// the skip path.
		pref.edit().putBoolean("showLogin", false).commit();
	}
	
	/**
	 * A selected package opens payment (ACTIVITY_FOR_PURCHASE_RESULT); a first-launch or already successful
	 * login also opens MainActivity. This screen then always finishes with RESULT_OK.
	 */
	public void redirectToPurchaseIfNeeded(){
		// One Intent serves both branches. When a package is set and initLogin is true, payment
		// starts first, then setClass retargets the same intent to MainActivity, which therefore
		// also carries bundle_model.
		Intent intent = new Intent();
		
		if(mPackage != null) {
			intent.setClass(this, PaymentChooserActivity.class);
			intent.putExtra("bundle_model", mPackage);
			startActivityForResult(intent, ACTIVITY_FOR_PURCHASE_RESULT);
		} 
		
		if(initLogin || loginSuccesful){
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		setResult(RESULT_OK);
		finish();
	}

	private View.OnClickListener loginNativeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			EasyTracker.getTracker().sendEvent("ui_action", "login", "login_native", 0L);

			// isValid shows its own error toast, so a failed check needs no further handling here.
			if (isValid()) {
				NativeAuth nativeAuthLocal = new NativeAuth();
				nativeAuthLocal.email = email.getText().toString();
				nativeAuthLocal.password = password.getText().toString();
				// Shown before the request and dismissed in both the success and error listeners,
				// so neither outcome leaves it on screen.
				dialog.show();
				api.loginUser(nativeAuthLocal, new Response.Listener<BaseAuth>() {
					@Override
					public void onResponse(BaseAuth response) {
						// The server response replaces any previous auth object before pushAuth is
						// called on it.
						app.auth = response;
						app.auth.pushAuth(Login.this);
						dialog.dismiss();
						Toast.makeText(Login.this, R.string.success_login,
								Toast.LENGTH_SHORT).show();
						
						redirectToPurchaseIfNeeded();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						ApiError.onError(Login.this, error);
					}
				});
			}
		}
	};

	private boolean initLogin = false;

	/**
	 * Builds one message from the error_header string plus one line per problem. The email checks
	 * are exclusive, so an empty email reports only the missing address, not a bad format.
	 * Example: empty email and empty password gives errorCounter 2, a long toast of header plus
	 * two lines, and false.
	 */
	private boolean isValid() {
		String e = email.getText().toString();
		String p = password.getText().toString();

		String errorMsg = getResources().getString(R.string.error_header);

		int errorCounter = 0;
		boolean isValid = true;

		if (TextUtils.isEmpty(e)) {
			errorMsg = errorMsg + '\n'
					+ getResources().getString(R.string.error_no_email);
			errorCounter++;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
			errorMsg = errorMsg
					+ '\n'
					+ getResources().getString(
							R.string.error_invalid_mail_format);
			errorCounter++;
		}

		if (TextUtils.isEmpty(p)) {
			errorMsg = errorMsg + '\n'
					+ getResources().getString(R.string.error_no_password);
			errorCounter++;
		}

		if (errorCounter > 0) {
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			isValid = false;
		}

		return isValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the registration result is handled here; every request code, this one included,
		// still reaches the helpers below.
		switch (requestCode) {
			case ACTIVITY_FOR_PROFILE_RESULT:
				// registration finished with a logged-in user
				if (resultCode == ACTIVITY_RESULT_PROFILE_CREATED) {
					redirectToPurchaseIfNeeded();
				}
				break;
		}

		// Results go to both the Google helper and fbAuth without any request-code check in this
		// method.
		gHelper.onActivityResult(requestCode, resultCode, data, googleOnLoginListener);
		fbAuth.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop using the same listener instance, so the Facebook callback is
		// attached only between start and stop.
		fbAuth.onStart(fbCallbackListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		fbAuth.onStop(fbCallbackListener);
	}
	
	/**
	 * Lets other objects reach the same progress dialog that the email login shows and dismisses.
	 */
	public ProgressDialog getDialog(){
		return dialog;
	}
}
