/*
 * Shows a Google Maps street-level view at the coordinates passed in the intent, inside a
 * full-screen WebView. onCreate reads the coordinates, configures the WebView for JavaScript, DOM
 * storage and a large application cache, enables hardware acceleration, loads the URL built by
 * getUrl, and sets the system action bar with an up button that closes the screen.
 * StreetViewClient swaps the progress bar for the WebView once a page finishes and logs navigation
 * and errors.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;

public class StreetView extends BaseActivity {

	private final static String TAG = StreetView.class.getSimpleName();

	private ProgressBar progressBar;
	private WebView webView;

	private double latitude;
	private double longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate so the action bar feature is in place before content is
		// set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		
		requestActionBar();
		
		Intent intent = getIntent();
		// A missing extra leaves the field at 0.0; the default given here applies only when the
		// extra exists but is not a double.
		if (intent.hasExtra("bundle_place_lat")) {
			latitude = intent.getDoubleExtra("bundle_place_lat", 54.02383225203062);
		}
		if (intent.hasExtra("bundle_place_long")) {
			longitude = intent.getDoubleExtra("bundle_place_long", 23.972023129463196);
		}

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webViewProgress);

		webView.setAlwaysDrawnWithCacheEnabled(true);
		WebSettings websettings = webView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setSaveFormData(false);
		websettings.setSavePassword(false);
		websettings.setUseWideViewPort(true);
		websettings.setSupportZoom(false);
		websettings.setBuiltInZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			websettings.setDisplayZoomControls(false);
		}
		
		// Set cache size to 100 mb
        websettings.setAppCacheMaxSize(1024*1024*100);
             
        // Enable HTML5 Application Cache
        websettings.setAppCacheEnabled(true);
        // Cached pages are used whenever present, even if stale, and the network only on a miss.
        websettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        websettings.setDomStorageEnabled(true);
        websettings.setLoadsImagesAutomatically(true);
		
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.setWebViewClient(new StreetViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		
		// Set before loadUrl so the page renders in an accelerated window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		webView.loadUrl(getUrl());
		// Records whether acceleration actually took effect for the WebView.
		hardwareAccelerated = webView.isHardwareAccelerated();
		
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_top));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.ab_title_street_view);
	}
	
	private boolean hardwareAccelerated;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The up arrow enabled below arrives as android.R.id.home and just closes the screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected int getContentView() {
		return R.layout.layout_webview;
	}

	private String getUrl() {

		Uri u = Uri.parse("https://maps.google.com/maps?q=&layer=c&cbp=0,0,0,0,0");
		Uri.Builder builder = u.buildUpon();
		// Coordinates are joined as "lat,long", e.g. 54.5 and 25.1 give cbll=54.5,25.1, added to
		// the fixed street-view query.
		builder.appendQueryParameter("cbll", latitude + "," + longitude);

		String url = null;
		try {
			u = builder.build();
			AppLog.d("url:" + u.toString());
			url = u.toString();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
		// Null if building fails; loadUrl then receives null.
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
		
		setAbTitleRes(R.string.ab_title_street_view);
		abTitle.setVisibility(View.VISIBLE);
	}

	private class StreetViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppLog.d("url:" + url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			AppLog.d("url:" + url);
			// The WebView is revealed and the progress bar hidden after each finished page,
			// including redirects.
			webView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			AppLog.d("url:" + failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base handler's default is to cancel the load on a certificate error; the error
			// is only logged here.
			super.onReceivedSslError(view, handler, error);
			AppLog.d("url:" + error.toString());
		}
	}
}
