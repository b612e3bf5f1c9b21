package lt.cyvania.visitvilnius.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.helper.AppDistance;
import lt.cyvania.visitvilnius.helper.CategoryHelper;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.services.Api;

public class Map extends BaseActivity implements GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
LocationListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = Map.class.getSimpleName();

	private static final float DEFAULT_ZOOM = 16f;
	private static final LatLng DEFAULT_LAT_LNG = new LatLng(54.020679,
			23.967639);

	/**
	 * Interval values are in milliseconds: an update about every 15 s, but a fix from another
	 * requester is accepted as often as every 16 ms. A zero displacement means updates arrive even
	 * when the device has not moved.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(15000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setSmallestDisplacement(0f);

	private LocationClient mLocationClient;

	private GoogleMap mMap;
	private CustomInfoWindow mInfoWindow;
	private Marker markerCenter, markerDirections = null;
	private boolean showInfoWindow;
	private long mPlaceId = -1;
	private HashMap<Marker, Place> markers = new HashMap<Marker, Place>();
	private boolean animateToLocation = true;

	// This list contain markers that should be displayed with different colour
	// in the info window
	private ArrayList<Marker> specialMarkers = new ArrayList<Marker>();

	private ArrayList<Integer> mCategoryList = new ArrayList<Integer>();
	private String mSearchQuery = null;
	private int categoryType = 0;
	private boolean showDirections = false;
	private Api api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this call comes
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);

		requestActionBar();
		getSupportLoaderManager().initLoader(0, null, this);

		// Check if we have received some extras
		Intent intent = getIntent();
		if (intent.hasExtra("bundle_model")) {
			// Stays -1 when no place was passed. In that case no marker becomes the centre marker
			// unless a place has id -1.
			mPlaceId = intent.getLongExtra("bundle_model", -1);
		}
		if (intent.hasExtra("bundle_category_list")) {
			Log.d(TAG, "Recieved the category list");
			mCategoryList = intent
					.getIntegerArrayListExtra("bundle_category_list");
		}
		if (intent.hasExtra("bundle_search_string")) {
			Log.d(TAG, "Recieved the search query");
			mSearchQuery = intent.getStringExtra("bundle_search_string");
		}

		categoryType = intent.getIntExtra("bundle_category_type", 0);
		Log.d(TAG, "Recieved the category type:"+categoryType);
		
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_top));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.ab_title_map);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_map;
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle,
			ImageView abToRight, ImageView abRight) {
		abImageLeft.setImageResource(R.drawable.ic_ab_arrow);
		abImageLeft.setOnClickListener(onAbHomeClickListener);
		setAbTitleRes(R.string.ab_title_map);
		abTitle.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpLocationClientIfNeeded();
		setUpMapIfNeeded();
		// The client is created before this line, so connect() always has a non-null client.
		// onPause disconnects it again.
		mLocationClient.connect();
		// The query is rebuilt on every resume. populateMarkers clears the previous markers before
		// adding the new ones.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}

	}

	/**
	 * Sets up the map if it is possible to do so (i.e., the Google Play
	 * services APK is correctly installed) and the map has not already been
	 * instantiated.. This will ensure that we only ever call
	 * {@link #setUpMap()} once when {@link #mMap} is not null.
	 * <p>
	 * If it isn't installed {@link SupportMapFragment} (and
	 * {@link com.google.android.gms.maps.MapView MapView}) will show a prompt
	 * for the user to install/update the Google Play services APK on their
	 * device.
	 * <p>
	 * A user can return to this FragmentActivity after following the prompt and
	 * correctly installing/updating/enabling the Google Play services. Since
	 * the FragmentActivity may not have been completely destroyed during this
	 * process (it is likely that it would only be stopped or paused),
	 * {@link #onCreate(Bundle)} may not be called again so we should call this
	 * method in {@link #onResume()} to guarantee that it will be called.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this,
					this);
		}

	}

	/**
	 * Sets up the info window adapter and the listeners, and moves the camera
	 * to the default position.
	 * <p>
	 * This should only be called once and when we are sure that {@link #mMap}
	 * is not null.
	 */
	private void setUpMap() {
		mMap.setMyLocationEnabled(true);
		mInfoWindow = new CustomInfoWindow();
		mMap.setInfoWindowAdapter(mInfoWindow);

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if (markers.containsKey(marker)) {
					Intent intent = new Intent(Map.this, PlaceDetails.class);
					intent.putExtra("bundle_model", markers.get(marker));
					startActivity(intent);
				}
			}
		});

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				showInfoWindow = true;
				markerCenter = marker;
				marker.showInfoWindow();
				showDirectionsButton(marker);
				// Returning true consumes the click, so the map does not run its default
				// centre-and-show behaviour. That is why the info window is opened here by hand.
				return true;
			}
		});

		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				showInfoWindow = false;
				// directions to selected marker should be only available
				// when selected markers info window is opened.
				showDirections = false;
				// Calling invalidateOptionsMenu makes onPrepareOptionsMenu run again, which hides
				// the directions item.
				invalidateOptionsMenu();
			}
		});

		// This is the starting view until the first load of markers moves the camera.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LAT_LNG, DEFAULT_ZOOM));
	}

	private void showDirectionsButton(final Marker marker) {
		markerDirections = marker;
		showDirections = true;
		invalidateOptionsMenu();
		setAbRightImg(R.drawable.location_directions_light,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LatLng dst = marker.getPosition();
						getDrivingDirection(-1, -1, dst.latitude, dst.longitude);
					}
				});
	}

	private void recalculateDistance() {
		Location location = null;
		if (mLocationClient.isConnected()) {
			location = mLocationClient.getLastLocation();
		}
		if (location != null) {
			for (Marker marker : markers.keySet()) {
				float[] distance = { 0, 0, 0 };
				Location.distanceBetween(location.getLatitude(),
						location.getLongitude(), marker.getPosition().latitude,
						marker.getPosition().longitude, distance);
				// distance[0] is the distance in metres from the last known location to the
				// marker.
				marker.setSnippet(AppDistance.getDistance(this, distance[0]));
			}
			if (markerCenter != null && showInfoWindow) {
				// An open info window is not updated when its snippet changes. It is shown again
				// so the new distance appears, but only while the user has it open.
				markerCenter.showInfoWindow();
			}

		}
	}

	public void populateMarkers(Cursor cursor) {
		if (mMap != null) {
			final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			mMap.clear();
			markers.clear();
			specialMarkers.clear();
			// Reset so a marker removed by clear() above is never used as the centre or as the
			// info window to refresh.
			markerCenter = null;

			while (cursor.moveToNext()) {
				Place p = Place.newInstance(cursor);
				LatLng latLng = new LatLng(p.latitude, p.longitude);
				boundsBuilder.include(latLng);

				int markerIcon = R.drawable.pin_rasa2;
				// A place with special set keeps the default pin. Other places get their category
				// marker: grey when popularityNo is 0, otherwise green.
				if (p.special == 0) {
					if (p.popularityNo == 0) {
						markerIcon = CategoryHelper.getMarkerRes((int) p.primaryCategoryId, CategoryHelper.MARKER_GREY);
					} else {
						markerIcon = CategoryHelper.getMarkerRes((int) p.primaryCategoryId, CategoryHelper.MARKER_GREEN);
					}
				}
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(markerIcon);
				MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(p.title).icon(bitmap);
				Marker marker = mMap.addMarker(markerOptions);

				markers.put(marker, p);

				if (p.special == 1) {
					specialMarkers.add(marker);
				}

				// Only a marker added in this load can become the centre. moveMapWhereNeeded then
				// opens it with its directions button.
				if (p.id == mPlaceId) {
					markerCenter = marker;
				}
			}

			final View mapView = getSupportFragmentManager()
					.findFragmentById(R.id.map).getView();

			if (animateToLocation) {
				// newLatLngBounds needs the map view to have a size. Before the first layout, the
				// camera move waits for a global layout pass instead.
				if (mapView.isShown() && mapView.getWidth() > 0
						&& mapView.getHeight() > 0) {
					moveMapWhereNeeded(boundsBuilder);
				} else if (mapView.getViewTreeObserver().isAlive()) {
					// the map has not been laid out yet.
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
								@Override
								public void onGlobalLayout() {
									moveMapWhereNeeded(boundsBuilder);

									// Before API 16 the listener can only be removed through the
									// older method name. It is removed after one call so the
									// camera moves only once.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										mapView.getViewTreeObserver()
												.removeGlobalOnLayoutListener(this);
									} else {
										mapView.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}
								}

							});
				}
				// Cleared after the first load so later reloads, such as the restart in every
				// onResume, keep the user's current camera position.
				animateToLocation = false;
			}
		}
	}

	protected void moveMapWhereNeeded(LatLngBounds.Builder boundsBuilder) {
		if (markerCenter != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					markerCenter.getPosition(), DEFAULT_ZOOM));
			markerCenter.showInfoWindow();
			showDirectionsButton(markerCenter);

			showInfoWindow = true;
			AppLog.d("move to markerCenter:" + markerCenter);
		} else if (boundsBuilder != null) {
			// LatLngBounds.Builder.build() throws when no point was included. onLoadFinished only
			// passes cursors with at least one row, so at least one point is always included here.
			// The 50 is padding in pixels around the bounds.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
			AppLog.d("markerCenter, move to bounds instantly");
		} else {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LAT_LNG, DEFAULT_ZOOM));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onLocationChanged(Location location) {
		recalculateDistance();
	}

	private void getDrivingDirection(double srcLat, double srcLng, double dstLat, double dstLng) {
		String url = "";

		// Both source values must be above zero to send saddr, so passing -1, -1 sends only the
		// destination. A source with a zero or negative latitude or longitude is handled the same
		// way.
		if (srcLat > 0d && srcLng > 0d) {
			url += "http://maps.google.com/maps?saddr=" + srcLat + "," + srcLng + "&daddr=" + dstLat + "," + dstLng;
		} else {
			url += "http://maps.google.com/maps?daddr=" + dstLat + "," + dstLng;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Class for rendering the custom info window on map.
	 * 
	 */
	private class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {
		private final View mContents;

		public CustomInfoWindow() {
			// One inflated view is reused for every marker. bindView rebinds it on each request.
			mContents = getLayoutInflater().inflate(R.layout.linear_layout_info_contents, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame, and the map asks getInfoContents for
			// the inner view.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			bindView(marker, mContents);
			return mContents;
		}

		private void bindView(Marker marker, View view) {
			TextView tvTitle = (TextView) view.findViewById(R.id.textView_title);
			TextView tvSnippet = (TextView) view.findViewById(R.id.textView_distance);

			if (specialMarkers.contains(marker)) {
				tvTitle.setTextColor(getResources().getColor(R.color.d_red));
			} else {
				tvTitle.setTextColor(getResources().getColor(R.color.d_green));
			}

			tvTitle.setText(marker.getTitle());
			tvSnippet.setText(marker.getSnippet());
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
				
		// When set, special places are left out
		boolean hideSpecial = true; 
		
		String language = app.locale;
		Uri uri = Place.languageUri(language);
		String projection[] = null;
		String selection = null;
		String sortOrder = null;

		String categories = "";
		if (mCategoryList.size() > 0) {
			boolean first = true;
			for (Integer q : mCategoryList) {
				// Builds a comma list for the IN clause. For example, [3, 7] becomes "3,7".
				categories += (first ? String.valueOf(q) : ","+q);
				first = false;
			}
		}
		
		String categoryIdQuery = "SELECT categoryId FROM categories WHERE ";
		
		// Without categories, the subquery filters by type alone. For example, with type 0:
		// "SELECT categoryId FROM categories WHERE type = 0".
		if (!categories.trim().isEmpty()) {
			categoryIdQuery += "categoryId IN (" + categories + ") AND ";
		}
		
		// Add category type
		categoryIdQuery += "type = " + categoryType;
		String subQuery = "SELECT placesId FROM places_category WHERE categoryId IN (" + categoryIdQuery + ")";

		Log.d(TAG, "Query (categories): " + subQuery);

		if (hideSpecial) {
			selection = "pl_special != 1 ";
		}

		if ((subQuery != null) && (hideSpecial)) {
			selection += " AND place_id IN (" + subQuery + ") ";
		} else if ((subQuery != null) && (!hideSpecial)) {
			selection = "place_id IN (" + subQuery + ") ";
		}

		// Now check if we searching user-provided text; quotes are escaped
		// so the text stays a literal
		if ((!TextUtils.isEmpty(mSearchQuery)) && (selection != null)) {
			// Single quotes are doubled so the text stays inside the SQL string literal. For
			// example, Anne's becomes 'Anne''s'.
			selection += " AND pl_title LIKE '%" + mSearchQuery.replace("'", "''") + "%' ";
		} else if ((!TextUtils.isEmpty(mSearchQuery)) && (selection == null)) {
			selection = "pl_title LIKE '%" + mSearchQuery.replace("'", "''") + "%' ";
		}
		// The place the map was opened for is shown even when the filter leaves it out
		String[] selectionArgs = null;
		if (mPlaceId > 0) {
			selection = "(" + selection + ") OR place_id = ?";
			selectionArgs = new String[] { String.valueOf(mPlaceId) };
		}
		Log.d(TAG, "Where? " + selection);

		return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (showDirections) {
			menu.findItem(R.id.action_directions).setVisible(true);
		} else {
			menu.findItem(R.id.action_directions).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.directions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_directions:				
				// The directions item is visible only while showDirections is true, and that flag
				// is set together with markerDirections in showDirectionsButton.
				LatLng dst = markerDirections.getPosition();
				getDrivingDirection(-1, -1, dst.latitude, dst.longitude);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty or null result leaves the markers from the previous load on the map.
		if (cursor != null && cursor.getCount() > 0) {
			populateMarkers(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
