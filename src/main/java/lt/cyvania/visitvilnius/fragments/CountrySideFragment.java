/*
 * Lists non-special places from a language-specific content URI, limited to the categories of one
 * category type. The user can order them by recommendation, distance or title, search by title,
 * and pick categories in another screen. Each filter value doubles as a loader id. onCreateLoader
 * rebuilds the whole SQL selection from mFilter, mCategoryList, categoryType, mSearchQuery and
 * lastLocation, so a change to any of these takes effect by restarting the loader. A location
 * client, connected in onResume and disconnected in onPause, feeds lastLocation, and every fix
 * restarts the loader so distances are recomputed.
 */
package lt.cyvania.visitvilnius.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import lt.cyvania.utils.AppFont;
import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.BaseActivity;
import lt.cyvania.visitvilnius.activities.CategorySelection;
import lt.cyvania.visitvilnius.activities.PlaceDetails;
import lt.cyvania.visitvilnius.helper.AppDistance;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.views.PlaceView;

public class CountrySideFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, BaseActivity.OnSearchQueryListener {

	//Ties positions to filters
	private static final int FILTER_RECOMMEND = 1;
	private static final int FILTER_NEAR = 2;
	private static final int FILTER_ABC = 3;
	
	private static final String TAG = CountrySideFragment.class.getSimpleName();
	
	private ListView mList;
	
	private MyCursorAdapter mAdapter;
	
	private FrameLayout mButtonContainer;

	private TextView mEmpty;
	
	private RadioGroup mRadioGroup;
	
	/**
	 * Also the id of the loader whose results are shown; onLoadFinished ignores any loader whose
	 * id differs from this value.
	 */
	private int mFilter = FILTER_RECOMMEND;

	private int mImageWidth;
	
	private String mSearchQuery;
	
	/**
	 * Category ids chosen in CategorySelection; when empty, every category of categoryType
	 * qualifies. The arguments and an OK result each replace the list rather than merge into it.
	 */
	private ArrayList<Integer> mCategoryList = new ArrayList<Integer>();

	/**
	 * Category type given in the arguments, 0 when absent; it is always part of the category
	 * subquery.
	 */
	private int categoryType = 0;
	
	public static Fragment newInstance() {
		return new CountrySideFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_places, container, false);

		mList = (ListView) v.findViewById(android.R.id.list);
		mEmpty = (TextView) v.findViewById(android.R.id.empty);
		mRadioGroup = (RadioGroup) v.findViewById(android.R.id.toggle);
		mButtonContainer = (FrameLayout) v.findViewById(R.id.frameLayout_btn_container);

		mList.setEmptyView(mEmpty);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments are optional; without them categoryType stays 0 and the category list stays
		// empty.
		final Bundle bundle = getArguments();
		if(bundle != null) {
			categoryType = bundle.getInt("bundle_category_type", 0);
			
			if(bundle.containsKey("bundle_category_list")) {
				mCategoryList = bundle.getIntegerArrayList("bundle_category_list");
			}
		}

		mAdapter = new MyCursorAdapter(getActivity(), null, false);
		mList.setAdapter(mAdapter);

		// initLoader reuses an existing loader with this id if there is one, so the cursor is not
		// necessarily queried again here; onResume restarts it anyway.
		getLoaderManager().initLoader(mFilter, null, this);

		// Every check change first resets all three buttons to a white background and green text,
		// then highlights the checked one. An id that matches no case leaves all three plain and
		// mFilter unchanged.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
//				Reset all background and textcolors of RadioButtons
				group.findViewById(R.id.radioButton_abc).setBackgroundColor(getResources().getColor(R.color.white));
				group.findViewById(R.id.radioButton_near).setBackgroundColor(getResources().getColor(R.color.white));
				group.findViewById(R.id.radioButton_recommend).setBackgroundColor(getResources().getColor(R.color.white));
				((RadioButton)group.findViewById(R.id.radioButton_abc)).setTextColor(getResources().getColor(R.color.d_green));
				((RadioButton)group.findViewById(R.id.radioButton_near)).setTextColor(getResources().getColor(R.color.d_green));
				((RadioButton)group.findViewById(R.id.radioButton_recommend)).setTextColor(getResources().getColor(R.color.d_green));
				
				switch (checkedId) {
				case R.id.radioButton_recommend:
					mFilter = FILTER_RECOMMEND;
					group.findViewById(R.id.radioButton_recommend).setBackgroundResource(R.drawable.sliding_menu);
					((RadioButton)group.findViewById(R.id.radioButton_recommend)).setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.radioButton_near:
					mFilter = FILTER_NEAR;
					group.findViewById(R.id.radioButton_near).setBackgroundResource(R.drawable.sliding_menu);
					((RadioButton)group.findViewById(R.id.radioButton_near)).setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.radioButton_abc:
					mFilter = FILTER_ABC;	
					group.findViewById(R.id.radioButton_abc).setBackgroundResource(R.drawable.sliding_menu);
					((RadioButton)group.findViewById(R.id.radioButton_abc)).setTextColor(getResources().getColor(R.color.white));
					break;
				}

				// Restarting under the new filter id makes onCreateLoader build that filter's
				// extra clause and sort order.
				getLoaderManager().restartLoader(mFilter, null, CountrySideFragment.this);
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter.getItem moves the adapter's cursor to this position, so
				// Place.newInstance reads the tapped row.
				final Cursor cursor = (Cursor) mAdapter.getItem(position);
				final Place place = Place.newInstance(cursor);
				
				EasyTracker.getTracker().sendEvent("ui_action", "press", "place_list_[" + place.title +"]", 0L);
				
				final Intent intent = new Intent(getActivity(), PlaceDetails.class);
				intent.putExtra("bundle_model", place);

				startActivity(intent);
			}
		});

		mList.setOnScrollListener(new MyScrollListener());
		
		mButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getActivity(), CategorySelection.class);
				intent.putIntegerArrayListExtra("bundle_category_list", mCategoryList);
				intent.putExtra("bundle_category_type", categoryType);
				// The request code must match the case in onActivityResult, or the chosen
				// categories are dropped.
				startActivityForResult(intent, CategorySelection.ACTIVITY_RESULT_CATEGORY);
			}
		});
		
		// Width in pixels used to request each row's logo URL in bindView.
		mImageWidth = (int) getResources().getDimension(R.dimen.list_image_width);
	}
	
	@Override
	protected String getScreenName() {
		return getString(R.string.fragment_country_side);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from CategorySelection changes the category list. The new list is
		// applied when onResume restarts the loader, which runs after this callback when the
		// fragment comes back to the front.
		switch (requestCode) {
		case CategorySelection.ACTIVITY_RESULT_CATEGORY:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// data is used without a null check, so an OK result must carry an Intent.
				if(data.hasExtra("bundle_category_list")) {
					mCategoryList = data.getIntegerArrayListExtra("bundle_category_list");
				}
				
				break;
	
			default:
				break;
			}
			break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The client is created once per fragment and reconnected on every resume; onPause
		// disconnects it.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();

		// Make sure data is up to date
		getLoaderManager().restartLoader(mFilter, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop tracking location
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	private void setUpLocationClientIfNeeded() {
		if (null == mLocationClient) {
			mLocationClient = new LocationClient(getActivity().getApplicationContext(), new GooglePlayServicesClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					// Each connection starts again on the fast REQUEST_INITIAL; the listener moves
					// to REQUEST after its third fix.
					locationFindCounter = 0;
					// Request quick fix of last location
					mLocationClient.requestLocationUpdates(REQUEST_INITIAL, mLocationListener);
					AppLog.d("onConnected");

					if (lastLocation == null) {
						// Use the last known location until updates arrive
						lastLocation = mLocationClient.getLastLocation();
					}
				}

				@Override
				public void onDisconnected() {
					AppLog.d("disconnected");
				}
			}, new GooglePlayServicesClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					AppLog.d("failed");
				}
			});
		}
	}

	/**
	 * Fast request: high accuracy, an update every 1000 ms, at most one every 16 ms, and no
	 * minimum movement.
	 */
	private static final LocationRequest	REQUEST_INITIAL	= LocationRequest.create().setInterval(1000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setSmallestDisplacement(0f);
	/**
	 * Slower request used after the switch: an update every 10000 ms, and only after the device
	 * has moved at least 50 metres.
	 */
	private static final LocationRequest	REQUEST	= LocationRequest.create().setInterval(10000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setSmallestDisplacement(50f);

	private LocationClient					mLocationClient;
	/**
	 * Null until the first fix or the last known location arrives. While null, the distance column
	 * and the near ordering are left out of the query.
	 */
	private Location						lastLocation;
	// Counts fixes delivered to this listener since the client connected (reset in onConnected).
	private int								locationFindCounter = 0;
	private LocationListener				mLocationListener	= new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			AppLog.d("loc:" + location);

			// On the third fix (counter 0, 1, then 2) the fast request is replaced by the slower
			// one. This happens only when the counter is exactly 2, so once per connection.
			if(locationFindCounter == 2) {
				mLocationClient.removeLocationUpdates(this);
				mLocationClient.requestLocationUpdates(REQUEST, this);
				AppLog.d("switching to new provider");
			}

			locationFindCounter++;

			// Skipped when the fragment is not attached to an activity, since the fix can arrive
			// at any time.
			if(isAdded()) {
				// Re-runs the query so the distance column and the near ordering use the new
				// position.
				getLoaderManager().restartLoader(mFilter, null, CountrySideFragment.this);
				
				AppLog.d("restarting loader");
			}
		}
	};
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The whole query is rebuilt from the current fields; the id only selects the
		// filter-specific part in the switch below.
		String language = app.locale;
		final Uri uri = Place.languageUri(language);
		
		boolean bypassSpecial = true;
		
		String selection = null;
		String sortOrder = null;
		String[] projection = null;
		
		String categories = "";
		
		// Joins the ids with commas, so the list [3, 7] becomes "3,7".
		if(mCategoryList.size() > 0) {
			boolean first = true;
			for(Integer categoryInt : mCategoryList) {
				categories += (first) ? String.valueOf(categoryInt) : "," + categoryInt;
				first = false;
			}
		}
		
		// With ids 3 and 7 and categoryType 1 this becomes SELECT categoryId FROM categories WHERE
		// categoryId IN (3,7) AND type = 1. With no ids, only the type condition remains.
		String categorySelection = "SELECT categoryId FROM categories WHERE ";
		
		if(! categories.trim().isEmpty()) {
			categorySelection += "categoryId IN (" + categories + ") AND ";
		}
		
		categorySelection += "type = " + categoryType;
		
		// A place is kept when any of its places_category rows links it to one of the selected
		// categories.
		String categorySubquery = "SELECT placesId FROM places_category WHERE categoryId IN (" + categorySelection + ")";
		
		Log.d(TAG, "Query (categories): " + categorySubquery);
		
		// bypassSpecial is true, so selection begins with the SPECIAL != 1 condition and is
		// non-null from here on; the later clauses are all appended with AND.
		if(bypassSpecial) {
			selection = Place.Columns.SPECIAL + " != 1 ";
		}
		
		if(categorySubquery != null && bypassSpecial) {
			selection += " AND " + Place.Columns.PLACE_ID + " IN (" + categorySubquery + ") ";
		} else if(categorySubquery != null && !bypassSpecial) {
			selection = Place.Columns.PLACE_ID + " IN (" + categorySubquery + ") ";
		}
		
		// Quotes are doubled so the search text stays inside the SQL literal
		if(!TextUtils.isEmpty(mSearchQuery) && selection != null) {
			// For example, the search text Town's becomes LIKE '%Town''s%', matching that text
			// anywhere in the title.
			selection += " AND " + Place.Columns.TITLE + " LIKE '%" + mSearchQuery.replace("'", "''") + "%' ";
		} else if(!TextUtils.isEmpty(mSearchQuery) && selection == null) {
			selection = Place.Columns.TITLE + " LIKE '%" + mSearchQuery.replace("'", "''") + "%' ";
		}
		
		if(lastLocation != null) {
			// Adds a computed distance column, aliased virtual_dist, next to every place column;
			// without a location the projection stays null, which returns the provider's default
			// columns.
			projection = new String[] { "*", AppDistance.getQuery(lastLocation.getLatitude(), lastLocation.getLongitude(), "places") + " AS virtual_dist" };
		}
		
		switch (id) {
		case FILTER_RECOMMEND:
			// The recommended view keeps only places with a non-zero popularity number and lists
			// them by that number, lowest first.
			selection += " AND pl_popularity_no != 0";
			sortOrder = Place.Columns.POPULARITY_NO + " ASC";
			break;
			
		case FILTER_NEAR:
			if(lastLocation != null) {
				// Sorts by the same distance expression used in the projection; with no location
				// yet, the near view is left without a sort order.
				sortOrder = AppDistance.getQuery(lastLocation.getLatitude(), lastLocation.getLongitude(), "places") + " DESC";
			}
			break;
			
		case FILTER_ABC:
			sortOrder = Place.Columns.TITLE + " ASC";
			break;
			
		default:
			break;
		}

		// Every value is written inline into selection, so no selection arguments are passed.
		return new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A loader of an earlier filter stays alive and may reload; only the current filter's is shown
		if (loader.getId() != mFilter) {
			return;
		}
		// swapCursor does not close the previous cursor; the loader owns the cursors it delivers
		// and closes them itself.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Removes the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);
	}

	
	/**
	 * Rows are PlaceView instances, and each bind builds a Place from the current cursor row.
	 */
	private class MyCursorAdapter extends CursorAdapter {
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.list_item_places, parent, false);
			// The custom font is applied once per inflated row, not on every bind, because
			// recycled rows keep it.
			AppFont.setCustomFont(v, context.getAssets());
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			PlaceView placeView = (PlaceView) view;
			Place place = Place.newInstance(cursor);

			// Shows the logo, title and categories; the third argument, passed as null, is left
			// empty.
			placeView.setData(place.getLogoImageUrl(mImageWidth, -1), place.title, null, place.categories, mLoader);
			placeView.setDistance(AppDistance.getDistance(context, place.distance));

			// The top badge marks places with a popularity number in the near and alphabetical
			// views; the recommended view always hides it.
			if(mFilter != FILTER_RECOMMEND && place.popularityNo > 0) {
				placeView.showTop();
			} else {
				placeView.hideTop();
			}
		}
	}

	@Override
	public void onSearchQuery(String newText) {
		AppLog.d("Search query is: "+newText);
		mSearchQuery = newText;
		getLoaderManager().restartLoader(mFilter, null, this);
		getActivity().getIntent().putExtra("bundle_search_string", mSearchQuery);
	}
}
