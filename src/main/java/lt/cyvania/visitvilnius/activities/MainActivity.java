package lt.cyvania.visitvilnius.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.fragments.AboutFragment;
import lt.cyvania.visitvilnius.fragments.CountrySideFragment;
import lt.cyvania.visitvilnius.fragments.EventsFragment;
import lt.cyvania.visitvilnius.fragments.MyPackageFragment;
import lt.cyvania.visitvilnius.fragments.PackageFragment;
import lt.cyvania.visitvilnius.fragments.PlacesFragment;
import lt.cyvania.visitvilnius.fragments.SettingsFragment;
import lt.cyvania.visitvilnius.fragments.SupportFragment;
import lt.cyvania.visitvilnius.fragments.TripsFragment;
import lt.cyvania.visitvilnius.helper.CategoryHelper;
import lt.cyvania.visitvilnius.model.OrderGraph;

/**
 * The main screen: a drawer menu (R.array.menu) of the app's sections, shown one at a time in
 * content_frame. The place lists get the search box and the map button in the title.
 */
public class MainActivity extends BaseActivity implements SettingsFragment.OnSettingsChangeListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Menu positions, in the order of R.array.menu.
	 */
	private static final int MENU_PLACES = 0;
	private static final int MENU_COUNTRYSIDE = 1;
	private static final int MENU_EVENTS = 2;
	private static final int MENU_TRIPS = 3;
	private static final int MENU_PACKAGES = 4;
	private static final int MENU_MY_PACKAGES = 5;
	private static final int MENU_ABOUT = 6;
	private static final int MENU_SETTINGS = 7;
	private static final int MENU_SUPPORT = 8;

	/**
	 * The "app_preference" store, opened in onCreate. CategorySelection keeps "isFirstTime" in it.
	 */
	public static SharedPreferences prefs;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] mMenuTitles;
	private int mPosition = MENU_PLACES;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title holds the menu button, the search box and the map button.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("app_preference", MODE_PRIVATE);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EasyTracker.getTracker().sendEvent("ui_action", "menu", "menu_[" + mMenuTitles[position] + "]", 0L);
				selectItem(position);
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
		setupMenu();

		requestActionBar();

		// A finished purchase (PurchaseActivity) opens my packages.
		if (getIntent().getBooleanExtra("bundle_show_purchase_dialog", false)) {
			mPosition = MENU_MY_PACKAGES;
		}
		selectItem(mPosition);

		if (app.auth.isUserLoggedIn()) {
			loadPurchaseList();
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_drawer_navigation;
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
		abImageLeft.setImageResource(R.drawable.ic_menu);
		abImageLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
				}
			}
		});
		abTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Menu titles in the current language.
	 */
	private void setupMenu() {
		mMenuTitles = getResources().getStringArray(R.array.menu);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_drawer_menu,
				R.id.txt_menu_item_name, mMenuTitles));
	}

	/**
	 * Shows the section at the menu position. A new section starts with no category filter and no
	 * search text, so those extras of this Intent (read by the map button) are cleared.
	 */
	private void selectItem(int position) {
		Fragment fragment;
		Bundle bundle = new Bundle();
		switch (position) {
			case MENU_PLACES:
				fragment = PlacesFragment.newInstance();
				bundle.putInt("bundle_category_type", CategoryHelper.CONST_CATEGORY_CITY);
				fragment.setArguments(bundle);
				break;
			case MENU_COUNTRYSIDE:
				fragment = CountrySideFragment.newInstance();
				bundle.putInt("bundle_category_type", CategoryHelper.CONST_CATEGORY_COUNTRYSIDE);
				fragment.setArguments(bundle);
				break;
			case MENU_EVENTS:
				fragment = EventsFragment.newInstance();
				break;
			case MENU_TRIPS:
				fragment = TripsFragment.newInstance();
				break;
			case MENU_PACKAGES:
				fragment = PackageFragment.newInstance();
				break;
			case MENU_MY_PACKAGES:
				// The purchase dialog shows once, so the flag is taken off the Intent.
				fragment = MyPackageFragment.newInstance(getIntent().getBooleanExtra("bundle_show_purchase_dialog", false));
				getIntent().removeExtra("bundle_show_purchase_dialog");
				break;
			case MENU_ABOUT:
				fragment = AboutFragment.newInstance();
				break;
			case MENU_SETTINGS:
				fragment = SettingsFragment.newInstance();
				break;
			case MENU_SUPPORT:
			default:
				position = MENU_SUPPORT;
				fragment = SupportFragment.newInstance();
				break;
		}
		mPosition = position;

		Intent intent = getIntent();
		intent.removeExtra("bundle_category_list");
		intent.removeExtra("bundle_search_string");

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		setAbTitle(mMenuTitles[position]);

		boolean isPlaceList = (position == MENU_PLACES || position == MENU_COUNTRYSIDE);
		setupSearchIfAvailable(isPlaceList, isPlaceList ? (OnSearchQueryListener) fragment : null);
		setAbRightImg(isPlaceList ? R.drawable.map_actionbar : 0, onMapClickListener);
	}

	/**
	 * Opens the map with the filter of the place list: its category type, the categories chosen
	 * in CategorySelection and the search text.
	 */
	private View.OnClickListener onMapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = getIntent();
			Intent mapIntent = new Intent(MainActivity.this, Map.class);
			if (intent.hasExtra("bundle_category_list")) {
				mapIntent.putIntegerArrayListExtra("bundle_category_list",
						intent.getIntegerArrayListExtra("bundle_category_list"));
			}
			mapIntent.putExtra("bundle_category_type", mPosition == MENU_COUNTRYSIDE
					? CategoryHelper.CONST_CATEGORY_COUNTRYSIDE : CategoryHelper.CONST_CATEGORY_CITY);
			if (intent.hasExtra("bundle_search_string")) {
				mapIntent.putExtra("bundle_search_string", intent.getStringExtra("bundle_search_string"));
			}
			EasyTracker.getTracker().sendEvent("ui_action", "press", "map", 0L);
			startActivity(mapIntent);
		}
	};

	/**
	 * Fetches the user's purchases; the request stores them in order_packages for my packages.
	 */
	private void loadPurchaseList() {
		api.getMyPurchaseList(app.auth, false, new Response.Listener<OrderGraph>() {
			@Override
			public void onResponse(OrderGraph response) {
				Log.d(TAG, "Purchase list loaded");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Purchase list failed: " + error);
			}
		});
	}

	@Override
	public void onLanguageChange(String language) {
		changeToLanguage(language);
		setupMenu();
		selectItem(mPosition);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of the fragments' requests (CategorySelection) are passed on to them here.
		super.onActivityResult(requestCode, resultCode, data);

		// The categories chosen for a place list also go to the map.
		if (resultCode == RESULT_OK && data != null && data.hasExtra("bundle_category_list")) {
			getIntent().putIntegerArrayListExtra("bundle_category_list",
					data.getIntegerArrayListExtra("bundle_category_list"));
		}

		// Logged in from settings: load the new user's purchases.
		if (requestCode == ACTIVITY_FOR_LOGIN_RESULT && resultCode == RESULT_OK && app.auth.isUserLoggedIn()) {
			loadPurchaseList();
		}
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			// This is the main screen: Back leaves it instead of reopening it as the task root.
			finish();
		}
	}
}
