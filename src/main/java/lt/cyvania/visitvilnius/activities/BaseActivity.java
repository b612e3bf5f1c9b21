/*
 * Base for the app's screens. onCreate sets the subclass layout, shared app objects, a
 * per-activity image loader and custom fonts, and onStart and onStop open and close the
 * crash-report and analytics sessions. Subclasses supply the layout through getContentView and may
 * call requestActionBar to fill a custom title bar, whose views then feed setupActionBar and the
 * title and right-image setters. The chosen language is kept in App and in the "app_preference"
 * file, and it is applied again after a state restore. Back on a task's root activity starts
 * MainActivity instead of leaving the task.
 */
package lt.cyvania.visitvilnius.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.services.Api;

public abstract class BaseActivity extends FragmentActivity implements
		ImageLoader.ImageLoaderProvider {
	
	private static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Request codes for startActivityForResult; the values differ so onActivityResult can tell the
	 * launched screens apart.
	 */
	public static final int ACTIVITY_FOR_PROFILE_RESULT = 22;
	public static final int ACTIVITY_FOR_LOGIN_RESULT = 33;
	public static final int ACTIVITY_FOR_PURCHASE_RESULT = 44;
	protected App app;
	protected Api api;
	protected ImageLoader mLoader;
	protected SharedPreferences pref;
	/**
	 * Values 2 and 3 do not clash with RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	public static final int ACTIVITY_RESULT_PROFILE_CREATED = 2;
	public static final int ACTIVITY_RESULT_PROFILE_UPDATED = 3;

	// Action bar
	private ImageView abImageLeft;
	private TextView abTitle;
	private ImageView abRight, abToRight;
	
	/**
	 * Layout resource id that onCreate hands to setContentView.
	 */
	protected abstract int getContentView();
	
	/**
	 * Receives every text change from the search view built by setupSearchIfAvailable.
	 */
	public interface OnSearchQueryListener {
		void onSearchQuery(String query);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(this, getString(R.string.bugsense_api));
		// The content view is set here, so a subclass must call requestWindowFeature before
		// super.onCreate, as CategorySelection does.
		setContentView(getContentView());
		this.app = App.instance();
		this.api = this.app.api;
		// One ImageLoader per activity, handed out through getImageLoaderInstance.
		this.mLoader = new ImageLoader(this);

		// Same preference file that changeToLanguage writes the "locale" key into.
		pref = getSharedPreferences("app_preference", MODE_PRIVATE);

		View view = findViewById(android.R.id.content);
		// Fonts are applied to the whole inflated content tree, so this step must follow
		// setContentView.
		AppFont.setCustomFont(view, getAssets());
	}
	
	/**
	 * Opens the same file as onCreate, so this only refreshes the handle.
	 */
	public void getSharedPrefs()
	{
		pref = getSharedPreferences("app_preference", MODE_PRIVATE);
	}

	@Override
	public ImageLoader getImageLoaderInstance() {
		return mLoader;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause: app-wide preferences are pulled when the screen comes to the front
		// and committed when it leaves.
		this.app.pullPreferences(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.app.commitPreferences(this);
	}

	/**
	 * Fills the custom title with ab_layout and hands its views to setupActionBar. Call it after
	 * super.onCreate. A window that asked for FEATURE_ACTION_BAR keeps its action bar.
	 */
	protected void requestActionBar() {
		// When this returns early the ab* fields stay null, so setAbTitle and
		// setAbRightImgDirections do nothing.
		if (getWindow().hasFeature(Window.FEATURE_ACTION_BAR)) {
			return;
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.ab_layout);
		// Find views
		abImageLeft = (ImageView) findViewById(R.id.imageView_ab_left);
		abTitle = (TextView) findViewById(R.id.textView_ab_title);
		abRight = (ImageView) findViewById(R.id.imageView_ab_right);
		abToRight = (ImageView) findViewById(R.id.imageView_ab_to_right);

		// Set fonts
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_ab_container);
		AppFont.setCustomFont(relativeLayout, getAssets());

		// The right-side views go in the order setupActionBar declares them: the to-right view
		// third, the right image fourth.
		setupActionBar(abImageLeft, abTitle, abToRight, abRight);
	}

	/**
	 * Does nothing until requestActionBar has filled the custom title.
	 */
	protected void setAbTitle(String title) {
		if (abTitle != null) {
			abTitle.setText(title);
		}
	}

	protected void setAbTitleRes(int titleRes) {
		setAbTitle(getString(titleRes));
	}

	@Override
	protected void onStart() {
		// The analytics and crash sessions start before super.onStart and stop after super.onStop,
		// so the two methods mirror each other.
		EasyTracker.getInstance().activityStart(this);
		BugSenseHandler.startSession(this);		
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BugSenseHandler.closeSession(this);
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Passes both arguments through to setAbRightImgDirections.
	 */
	protected void setAbRightImg(int resId, View.OnClickListener listener) {
		setAbRightImgDirections(resId, listener);
	}

	protected void setAbRightImgDirections(int resId, View.OnClickListener listener) {
		// A window with an action bar has no custom title views.
		if (abRight == null) {
			return;
		}
		// Right image init
		if (resId > 0) {
			abRight.setVisibility(View.VISIBLE);
			abRight.setImageResource(resId);
		} else {
			abRight.setVisibility(View.GONE);
		}
		if (listener != null) {
			abRight.setOnClickListener(listener);
		}
	}

	/**
	 * Hook for subclasses; the base class does nothing with the views.
	 */
	protected void setupActionBar(ImageView abLeftImg, TextView abTitle,
			ImageView abRightToRight, ImageView abRightImg) {
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setupSearchIfAvailable(boolean isSearch, final OnSearchQueryListener listener) {
		// Below Honeycomb nothing happens, since SearchView needs API 11.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			FrameLayout flContainer = (FrameLayout) findViewById(R.id.frame_layout_search_container);
			// The container is cleared first, so repeated calls replace the search view and don't
			// add another one each time; with isSearch false the container stays empty.
			flContainer.removeAllViews();
			
			if(isSearch) {
				final SearchView search = new SearchView(this);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
				search.setLayoutParams(layoutParams);
				search.setQueryHint(getString(R.string.place_search_hint));
				styleSearchView(search);
				search.setBackgroundResource(R.drawable.ab_item_bg_selector);
				search.setFocusable(false);

				search.setVisibility(View.VISIBLE);
				search.setOnCloseListener(new SearchView.OnCloseListener() {
					
					@Override
					public boolean onClose() {
						return false;
					}
				});
				search.setOnSearchClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					
					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting only drops focus; returning false keeps the SearchView's
						// default submit handling.
						search.clearFocus();
						return false;
					}
					
					@Override
					public boolean onQueryTextChange(String newText) {
						// Every change reaches the listener, including clearing the text to an
						// empty string, so the listener must be non-null whenever isSearch is
						// true.
						listener.onSearchQuery(newText);	
						return false;
					}
				});
				flContainer.addView(search);
			}
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void styleSearchView(SearchView searchView) {
		// getIdentifier finds the platform's internal SearchView child ids by name; each lookup
		// here expects the child to exist and to have the cast type.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchPlateId);
	    searchPlate.setBackgroundResource(R.drawable.search_text_selector_holo_light);
	    
	    int searchButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
	    ImageView searchImg = (ImageView) searchView.findViewById(searchButtonId);
		searchImg.setImageResource(R.drawable.ic_action_search);
		searchImg.setBackgroundResource(R.drawable.ab_item_bg_selector);

		int magIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
	    ImageView magImage = (ImageView) searchView.findViewById(magIconId);
	    magImage.setImageResource(R.drawable.ic_car);
	    
	    int editId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
	    AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(editId);
	    searchText.setHintTextColor(getResources().getColor(R.color.d_white_bg));
	    searchText.setTextColor(getResources().getColor(R.color.white));
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// After a restore, initLangueIfNeeded applies the stored language again.
		this.initLangueIfNeeded();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Change application language
	 * 
	 * The locale string is lower-cased before it is applied
	 * 
	 * @param language String Locale string for which changes will be applied
	 * @return boolean If operation was success 
	 */
	public boolean changeToLanguage(String language) {
		
		// Matching is exact: "lt" is applied, while "LT" returns false and changes nothing.
		if(this.validateLocale(language)) {
			Configuration config = getResources().getConfiguration();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			config.locale = new Locale(language.toLowerCase());
			// updateConfiguration changes the resources of this context.
			getResources().updateConfiguration(config, dm);
			
			// Set application locale and store in preferences
			this.app.locale = language;
			// The locale is stored under "locale" in "app_preference", the file onCreate also
			// opens; commit writes it at once.
			SharedPreferences pref = getSharedPreferences("app_preference", MODE_PRIVATE);
			pref.edit().putString("locale", this.app.locale).commit();
			
			EasyTracker.getTracker().sendEvent("ui_action", "change_language", "language_change_[" + language + "]", 0L);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Initialize a language change according to preferences
	 * 
	 * @return boolean If operation was success
	 */
	public boolean initLangueIfNeeded() {
		// Returns false and leaves the configuration alone when app.locale is null or not an
		// accepted code.
		String language = this.app.locale;
		return isLangueSet() ? this.changeToLanguage(language) : false;
	}
	
	public boolean isLangueSet() {
		String language = this.app.locale;
		// The null test must come first, because validateLocale calls equals on its argument.
		return ((language == null || !this.validateLocale(language))) ? false : true;
	}
	
	/**
	 * Validate given locale code
	 * 
	 * @param lang String A locale code string for which validation will be performed
	 * @return boolean If locale code is accepted
	 */
	public boolean validateLocale(String lang) {
		// Accepts exactly four lowercase codes; the argument must be non-null.
		return ((lang.equals("en")) || (lang.equals("lt")) || (lang.equals("pl")) || (lang.equals("ru")));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A back press with a repeat count of 0 goes to onBackPressed and is reported as handled.
	    // Held-down repeats and other keys go to the superclass. Both back branches do the same
	    // thing.
	    boolean result = true;

	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        Log.d(TAG, "Back key was pressed (v1)");
	        this.onBackPressed();
	    } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        Log.d(TAG, "Back key was pressed (v2)");
	        this.onBackPressed();
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }

	    return result;
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed() was triggered!");
		// Finishing the task root alone would leave the app, so MainActivity is started after
		// finish. Otherwise the activity below comes back into view.
		if(this.isTaskRoot()) {
			Log.d(TAG, "isTaskRoot() true");
			Intent intent = new Intent(this, MainActivity.class);
			finish();
			startActivity(intent);
		} else {
			Log.d(TAG,"isTaskRoot() false");
			finish();
		}

	}
	
	/**
	 * Closes only this activity; unlike onBackPressed it never starts MainActivity.
	 */
	View.OnClickListener onAbHomeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

}
