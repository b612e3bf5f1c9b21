/*
 * Runs the purchase of one package, picking the route from the integer payment type in the
 * launching intent. Type 5 uses the WebToPay SMS library: an order is first registered with the
 * API under an id built from a GMT timestamp and the library's request id, then the library is
 * asked to pay, and onStatusChanged later rebuilds the same id from the timestamp kept in App to
 * confirm the order. Every other type loads the server's order page in a WebView and watches
 * finished pages for accept or cancel paths on the API host. On success both routes end in
 * redirectOnOrderCompleted, which returns to MainActivity.
 */
package lt.cyvania.visitvilnius.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.webtopay.android.SimCardNotPresentException;
import com.webtopay.android.WebToPay;
import com.webtopay.android.orm.PaymentRequest;

import java.util.UUID;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.helper.TimeHelper;
import lt.cyvania.visitvilnius.interfaces.PaymentStatusChangeListener;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.services.Api;
import lt.cyvania.visitvilnius.services.ApiError;

import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity implements PaymentStatusChangeListener {

	private final static String TAG = PurchaseActivity.class.getSimpleName();

	private static final String PREF_LAST_PAYMENT_TIMESTAMP = "pref_last_payment_timestamp";

	// WebToPay project id placeholder
	private static final long WTP_PROJECT_ID = 0L;

	private ProgressBar progressBar;
	private WebView webView;

	private Packages mPackage;

	private int paymentType;
	
	/**
	 * Static fields are shared by every instance, so a newer PurchaseActivity overwrites the
	 * context, dialog and timestamp that callbacks of an older one read.
	 */
	private static Api api;
	private static App app;
	private SharedPreferences pref;
	
	/**
	 * Always the most recently created instance; the WebToPay library, the payment request and the
	 * MainActivity redirect all use it.
	 */
	private static Context wtpContext;
	private PaymentRequest paymentRequest;
	private WebToPay wtp;

	/**
	 * Created only by startSMSPaymentProcedure; setSMSErrorDialogVisible needs it to be non-null.
	 */
	private static Dialog errorSMSDialog;

	/**
	 * GMT timestamp whose decimal digits form the leading part of the SMS payment id.
	 */
	private static long paymentTimestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		wtpContext = this;

		pref = getSharedPreferences("app_preference", Context.MODE_PRIVATE);
		
		app = App.instance();
		api = app.api;
		
		// Without this extra mPackage stays null, and both payment routes read its fields, so the
		// caller must supply it.
		if (intent.hasExtra("bundle_model")) {
			mPackage = intent.getParcelableExtra("bundle_model");
		}

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webViewProgress);

		// Defaults to type 1 when the extra is absent; only 5 takes the SMS route.
		paymentType = intent.getIntExtra("payment_option", 1);

		if (paymentType == 5) {
			
			startSMSPaymentProcedure();

		} else {
			
			startWebPaymentProcedure(paymentType);
		
		}

		requestActionBar();
	}

	@Override
	protected int getContentView() {
		return R.layout.layout_webview;
	}

	private String getUrl(int type) {

		// pullAuth is called first so auth.token is current before it goes into the query string.
		BaseAuth auth = app.auth;
		auth.pullAuth(this);

		Uri u = Uri.parse("http://api.tour-app.example/");
		Uri.Builder builder = u.buildUpon();
		// path() replaces any path on the base URI, so the request always targets the
		// order-processing script on the API host.
		builder.path("/v1/process_order.php");
		builder.appendQueryParameter("api_key", "YOUR_API_KEY")
		       .appendQueryParameter("lang", mPackage.lang)
		       .appendQueryParameter("payment_type", String.valueOf(type))
		       .appendQueryParameter("package_id", String.valueOf(mPackage.id))
		       .appendQueryParameter("token", auth.token);

		String url = null;
		try {
			u = builder.build();
			AppLog.d("url:" + u.toString());
			url = u.toString();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
		// Null when building fails; loadUrl then receives null.
		return url;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
		abImageLeft.setImageResource(R.drawable.ic_ab_arrow);
		abImageLeft.setOnClickListener(onAbHomeClickListener);

		String title = getString(R.string.ab_title_purchase);
		// Types 2 and 5 both get the SMS label; an unknown type keeps the plain purchase title.
		switch (paymentType) {
			case 1:
				title += " - " + getString(R.string.mokejimailt_title);
				break;
			case 2:
				title += " - " + getString(R.string.sms_payment_title);
				break;
			case 3:
				title += " - " + getString(R.string.paypal_title);
				break;
			case 4:
				title += " - " + getString(R.string.webmoney_title);
				break;
			case 5:
				title += " - " + getString(R.string.sms_payment_title);
				break;
			case 6:
				title += " - " + getString(R.string.easypay_title);
				break;
		}

		setAbTitle(title);
		abTitle.setVisibility(View.VISIBLE);
	}

	private void gaPurchaseComplete(String affiliation) {

		gaPurchaseComplete(affiliation, mPackage, getBaseContext());

	}

	/**
	 * Builds one analytics transaction with a single item of quantity 1; the price is converted to
	 * micros, e.g. cost 12.5 gives 12500000. The transaction id is the random UUID's most
	 * significant 64 bits as a signed decimal string.
	 */
	public static void gaPurchaseComplete(String affiliation, Packages pack, Context context) {
		Transaction myTrans =
          	      new Transaction.Builder(String.valueOf(UUID.randomUUID().getMostSignificantBits()),
          	    		  (long)(pack.cost*1E06)) // price should be in micros
          	    		  .setAffiliation(affiliation)
          	    		  .setTotalTaxInMicros(0)
          	    		  .setShippingCostInMicros(0)
          	    		  .setCurrencyCode("LTL")             
          	    		  .build();
                Transaction.Item myItem =
                  new Transaction.Item.Builder(String.valueOf(pack.id),
                		  getProductName(pack, context),
                		  (long)(pack.cost*1E06), // price in micros
                		  1) // quantity
                      .build();
                myTrans.addItem(myItem);
                EasyTracker.getTracker().sendTransaction(myTrans);
	}

	private String getProductName() {
		return getProductName(mPackage, getBaseContext());
	}

	public static String getProductName(Packages pack, Context context) {
		
		// For a non-English package the English title is preferred so analytics reports one name
		// per product; if the English row is missing, the package's own title is used.
		if (!pack.lang.equals("en")) {// look up the English title
			Uri langUri = Packages.languageUri("en", pack.id);
			
			String[] projection = { "p_title" };
			Cursor pCursor = context.getContentResolver().query(langUri, projection, null, null, null);
			if (pCursor != null && pCursor.getCount() > 0) {
				pCursor.moveToFirst();
				Packages packEn = Packages.newInstance(pCursor);
				return packEn.title;
			}
		}
		return pack.title;
	}

	public static void setSMSErrorDialogVisible(boolean visible) {
		if (visible) {
			errorSMSDialog.show();
		} else {
			errorSMSDialog.dismiss();
		}
	}
	
	
	/**
	 * The WebView client keeps the payment type so the accept handler can report it to
	 * redirectOnOrderCompleted.
	 */
	private void startWebPaymentProcedure(int paymentType) {
		PaymentsWebViewClient wvc = new PaymentsWebViewClient();
		webView.loadUrl(getUrl(paymentType));
		wvc.setPaymentType(paymentType);
		WebSettings websettings = webView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setSaveFormData(false);
		websettings.setSavePassword(false);
		websettings.setUseWideViewPort(true);
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			websettings.setDisplayZoomControls(false);
		}
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setInitialScale(30);
		webView.setWebViewClient(wvc);
	}
	
	private void startSMSPaymentProcedure() {
		
		errorSMSDialog = DialogFactory.errorSMSPaymentDialog(this, getString(R.string.dialog_sms_error_title), getString(R.string.dialog_sms_error_message), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				setSMSErrorDialogVisible(false);
				finish();
			}
		});
		errorSMSDialog.setCancelable(false);
		
		double paymentAmount = 1.0;
		String paymentName = mPackage.title;// this is the name of package.
		paymentRequest = createPaymentRequest(paymentAmount, paymentName);
		
		long requestId = paymentRequest != null ? paymentRequest.getId() : 0L; // WebToPay library ID.
		
		// Ids of 0 or 1, and a null request from createPaymentRequest, all lead to the error
		// dialog instead of creating an order.
		if (paymentRequest != null && requestId > 1) {
			
			paymentTimestamp = TimeHelper.getNowTimestampGMT(); // This will be used to generate payment id.
			// Stored in App as well so onStatusChanged can rebuild the id even when it runs on a
			// different instance than this one.
			app.lastPaymentTimestamp = paymentTimestamp; // We will need to remember last payment timestamp.
			// Joins the decimal digits, e.g. timestamp 1400000000 and request id 42 give
			// 140000000042; the joined digits must fit in a long or parseLong throws.
			long paymentId = Long.parseLong( "" + paymentTimestamp + requestId);// parse generated payment id.
			
			Log.d(TAG, "WTP library ID: " + requestId + " | generated id: " + paymentId + " |  saved timestamp: " + paymentTimestamp);
			
			api.createNewOrder(mPackage.id, paymentId, 5, app.auth, new Response.Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject response) {
					// The library payment starts only after the server has recorded the order, so
					// the status callback always refers to an existing order id.
					wtp.requestPayment(wtpContext, paymentRequest);// Request payment.
				}
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					ApiError.onError(PurchaseActivity.this, error);
					finish();
				}
			});
			
		}  else {
			
			setSMSErrorDialogVisible(true);
			finish();
		}
	}
	
	/**
	 * Returns null after calling finish() when there is no SIM card or a NumberFormatException
	 * occurs; the caller treats null as failure.
	 */
	private PaymentRequest createPaymentRequest(double amount, String name) {
		try {
			wtp = new WebToPay(wtpContext, WTP_PROJECT_ID);

			return wtp.createPaymentRequestBuilder(this)
					.setAmount(amount)
					.setCurrency("LTL")
					.setName(name)
					.build();
			
		} catch (SimCardNotPresentException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.no_sim_card_error, Toast.LENGTH_LONG).show();
			finish();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			finish();
		}
		return null;
	}
	
	
	@Override
	public void onStatusChanged(int newStatus, long requestId) {
		
		Log.d(TAG, "Local timestamp: " + paymentTimestamp);
		
		// The App copy wins over the static field, which is only logged beforehand.
		paymentTimestamp = app.lastPaymentTimestamp;
		long paymentId = -1;
		if (paymentTimestamp > 0) {
			paymentId = Long.parseLong( "" + paymentTimestamp + requestId);
			// Reset to -1 after one use, so a later callback without a fresh timestamp falls
			// through to the error case.
			app.lastPaymentTimestamp = -1;
		} else {
			newStatus = 0;// No saved timestamp, treat this as error
		}
		
		Log.d(TAG, "WTP library ID: " + requestId + " | generated id: " + paymentId + " |  saved timestamp: "+ paymentTimestamp);
		
		// Only 0 and 1 are handled; any other status is ignored with no dialog and no order
		// update.
		switch(newStatus) {
			case 0:

				setSMSErrorDialogVisible(true);
				break;
				
			case 1:// Accepted
				api.updateOrderStatus(paymentId, true, app.auth, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Type 5 has no analytics label in redirectOnOrderCompleted, so this only
						// navigates.
						redirectOnOrderCompleted(5);
					}
					
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ApiError.onError(PurchaseActivity.this, error);
						finish();
					}
				} );
				break;
		
		}
	}
	
	/**
	 * Reacts to pages the server returns during the order flow; only pages on the API host's
	 * scheme and host are inspected.
	 */
	private class PaymentsWebViewClient extends WebViewClient {

		private int paymentType = 1;

		public void setPaymentType(int paymentType) {
			this.paymentType = paymentType;
		}

		public int getPaymentType() {
			return paymentType;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppLog.d("url:" + url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			AppLog.d("url:" + url);
			webView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			Uri apiUri = Uri.parse("http://api.tour-app.example/");
			Uri loadedUri = Uri.parse(url);
			if (apiUri.getScheme().equalsIgnoreCase(loadedUri.getScheme())
					&& apiUri.getHost().equalsIgnoreCase(loadedUri.getHost())) {
				// The path is lowercased so the suffix checks are case-insensitive; a null path
				// becomes empty and matches neither suffix.
				String path = loadedUri.getPath() == null ? "" : loadedUri.getPath().toLowerCase();
				if (path.endsWith("accept-payment.php")) {
					AppLog.d("Payment compleated succesfully");
					Toast.makeText(PurchaseActivity.this, R.string.payment_accepted, Toast.LENGTH_SHORT).show();
					redirectOnOrderCompleted(this.paymentType);
				} else if (path.endsWith("cancel-payment.php")) {
					AppLog.d("Payment canceled");
					Toast.makeText(PurchaseActivity.this, R.string.payment_canceled, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			AppLog.d("url:" + failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base handler's default is to cancel the load, so a page with a certificate error
			// is not shown; the error is only logged.
			super.onReceivedSslError(view, handler, error);
			AppLog.d("url:" + error.toString());
		}
	}
	
	// Utils
	private void redirectOnOrderCompleted(int paymentType) {
		
		// Types 1 to 4 and 6 send an analytics transaction; 5 and any other value skip straight to
		// navigation.
		switch (paymentType) {

		case 1:
			gaPurchaseComplete(getString(R.string.mokejimailt_title));
			break;
		case 2:
			gaPurchaseComplete(wtpContext.getString(R.string.sms_payment_title));
			break;
		case 3:
			gaPurchaseComplete(getString(R.string.paypal_title));
			break;
		case 4:
			gaPurchaseComplete(getString(R.string.webmoney_title));
			break;
		case 6:
			gaPurchaseComplete(getString(R.string.easypay_title));
			break;
		default:
			break;

		}

		Intent intent = new Intent(wtpContext, MainActivity.class);
		intent.putExtra("bundle_show_purchase_dialog", true);
		// CLEAR_TOP removes activities above an existing MainActivity so the user returns to it
		// rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		wtpContext.startActivity(intent);
		finish();
	
	}

}
