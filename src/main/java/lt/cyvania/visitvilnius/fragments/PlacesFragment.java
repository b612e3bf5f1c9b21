/*
 * Lists places for the current locale, narrowed by category type, chosen categories and a search
 * query, under one of three tabs: recommended, nearby or A–Z. The tab constant doubles as the
 * loader id, and onCreateLoader turns the shared fields mFilter, mCategoryList, categoryType,
 * mSearchQuery and lastLocation into an SQL selection, projection and sort order. A Play services
 * location client is connected from onResume to onPause; it writes each fix into lastLocation and
 * restarts the loader, so distances and the nearby order follow the user. The tab listener and the
 * search callback change these fields and restart the loader. The category screen's result is
 * picked up by the restart in onResume.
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
import lt.cyvania.visitvilnius.helper.StringSimplifier;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.views.PlaceView;

public class PlacesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, BaseActivity.OnSearchQueryListener{
    public static Fragment newInstance() {
        return new PlacesFragment();
    }
    
    /**
     * Each value is also used as a loader id, so each tab has its own loader, and onLoadFinished
     * can ignore results from the others.
     */
    private static final int FILTER_RECOMMEND = 1;
    private static final int FILTER_NEAR = 2;
    private static final int FILTER_ABC = 3;
    private int              mFilter = FILTER_RECOMMEND;
    
    private ListView         mList;
    private MyCursorAdapter  mAdapter;
    private RadioGroup       mRadioGroup;
    private FrameLayout      mButtonContainer;
    private TextView         mEmpty;
    
    /**
     * When this is null or empty, no title filter is applied; it is set by onSearchQuery.
     */
    private String mSearchQuery;
    private int mImageWidth;
    
    private static final String TAG = PlacesFragment.class.getSimpleName();
    
    /**
     * This request is used right after connecting to get quick first fixes; the listener moves to
     * REQUEST after the third fix.
     */
    private static final LocationRequest REQUEST_INITIAL = LocationRequest.create()
            .setInterval(1 * 1000) // 1 second
            .setFastestInterval(16) // 16ms
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setSmallestDisplacement(0);
    
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(10 * 1000) // 10 seconds
            .setFastestInterval(16) // 16ms
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setSmallestDisplacement(50); // 50 meters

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
        final Bundle bundle = getArguments();
        
        // Arguments are optional; without them categoryType stays 0 and the category list stays
        // empty, which selects every category of type 0.
        if(bundle != null){
            categoryType = bundle.getInt("bundle_category_type", 0);
            if (bundle.containsKey("bundle_category_list")) {
                mCategoryList = bundle.getIntegerArrayList("bundle_category_list");
            }
        }
        
        mAdapter = new MyCursorAdapter(getActivity(), null, false);
        mList.setAdapter(mAdapter);
        // initLoader reuses a loader that already exists under this id instead of creating a new
        // one.
        getLoaderManager().initLoader(mFilter, null, this); 
        
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                group.findViewById(R.id.radioButton_abc).setBackgroundColor(getResources().getColor(R.color.white));
                group.findViewById(R.id.radioButton_near).setBackgroundColor(getResources().getColor(R.color.white));
                group.findViewById(R.id.radioButton_recommend).setBackgroundColor(getResources().getColor(R.color.white));
                ((RadioButton) group.findViewById(R.id.radioButton_abc)).setTextColor(getResources().getColor(R.color.d_green));
                ((RadioButton) group.findViewById(R.id.radioButton_near)).setTextColor(getResources().getColor(R.color.d_green));
                ((RadioButton) group.findViewById(R.id.radioButton_recommend)).setTextColor(getResources().getColor(R.color.d_green));
                
                switch (checkedId) {
                    case R.id.radioButton_recommend:
                        mFilter = FILTER_RECOMMEND;
                        group.findViewById(R.id.radioButton_recommend).setBackgroundResource(R.drawable.tab_left);
                        ((RadioButton) group.findViewById(R.id.radioButton_recommend)).setTextColor(getResources().getColor(R.color.white));
                        break;
                    case R.id.radioButton_near:
                        mFilter = FILTER_NEAR;
                        group.findViewById(R.id.radioButton_near).setBackgroundResource(R.drawable.tab_fonas);
                        ((RadioButton) group.findViewById(R.id.radioButton_near)).setTextColor(getResources().getColor(R.color.white));
                        break;
                    case R.id.radioButton_abc:
                        mFilter = FILTER_ABC;
                        group.findViewById(R.id.radioButton_abc).setBackgroundResource(R.drawable.tab_right);
                        ((RadioButton) group.findViewById(R.id.radioButton_abc)).setTextColor(getResources().getColor(R.color.white));
                        break;
                    // An unknown id leaves mFilter unchanged, and the restart below simply reloads
                    // the current tab.
                    default:
                        break;
                }
                
                getLoaderManager().restartLoader(mFilter, null, PlacesFragment.this);
            }
        });
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The adapter's cursor is positioned at the clicked row, so Place.newInstance
                // reads that row's values.
                final Cursor cursor = (Cursor) mAdapter.getItem(position);
                final Place place = Place.newInstance(cursor);
                //GA
                EasyTracker.getTracker().sendEvent("ui_action", "press", "place_list_[" + place.title + "]", (long) 0);
                final Intent intent = new Intent(getActivity(), PlaceDetails.class);
                intent.putExtra("bundle_model", place);
                startActivity(intent);
            }
        });
        
        mList.setOnScrollListener(new MyScrollListener());
        
        mButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(getActivity(), CategorySelection.class);
                intent.putIntegerArrayListExtra("bundle_category_list", mCategoryList);
                intent.putExtra("bundle_category_type", categoryType);
                // The request code is the one matched in onActivityResult.
                startActivityForResult(intent, CategorySelection.ACTIVITY_RESULT_CATEGORY);
            }
        });
        // Read by bindView to request logo images at the list's image width.
        mImageWidth = (int) getResources().getDimension(R.dimen.list_image_width);
    }
    
    @Override
    protected String getScreenName() {
        return getString(R.string.fragment_places);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an OK result from category selection is used; the new list is not queried here but
        // by the restartLoader in onResume, which Android calls after this callback when the
        // fragment returns.
        switch (requestCode) {
            case CategorySelection.ACTIVITY_RESULT_CATEGORY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if(data.hasExtra("bundle_category_list")){
                            mCategoryList = data.getIntegerArrayListExtra("bundle_category_list");
                        }
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The client is built once per fragment and reused; connecting here and disconnecting in
        // onPause limits location updates to the time the screen is resumed.
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        getLoaderManager().restartLoader(mFilter, null, this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }
    
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getActivity().getApplicationContext(), new GooglePlayServicesClient.ConnectionCallbacks() {
                @Override
                public void onDisconnected() {
                    AppLog.d("disconnected");
                }
                
                @Override
                public void onConnected(final Bundle bundle) {
                    // Resetting the counter makes each new connection start again with the fast
                    // initial request.
                    locationFindCounter = 0;
                    mLocationClient.requestLocationUpdates(REQUEST_INITIAL, mLocationListener);
                    
                    AppLog.d("onConnected");
                    // A location kept from an earlier connection is not replaced by the cached
                    // last location; if both are missing, distances wait for the first fix.
                    if(lastLocation == null){
                        lastLocation = mLocationClient.getLastLocation();
                    }
                }
            }, new GooglePlayServicesClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(final ConnectionResult connectionResult) {
                    AppLog.d("failed");
                }
            });
        }
    }
    
    /**
     * These fields are shared by the loader query, the location callbacks and the category screen
     * round trip.
     */
    private int              categoryType = 0;
    private LocationClient   mLocationClient;
    private Location         lastLocation;
    /**
     * Counts fixes since the last connection and decides when to switch to the slower request.
     */
    private int              locationFindCounter = 0;
    private ArrayList<Integer> mCategoryList = new ArrayList<Integer>();
    private LocationListener mLocationListener = new LocationListener() {
        
        @Override
        public void onLocationChanged(final Location location) {
            lastLocation = location;
            AppLog.d("loc:"+location);
            // after the first fixes, switch to the slower request
            if(locationFindCounter == 2){
                // Because the counter is reset to 0 on connect, this branch runs on the third fix
                // (counter values 0, 1, 2), and only once, since the counter keeps growing
                // afterwards.
                mLocationClient.removeLocationUpdates(mLocationListener);
                mLocationClient.requestLocationUpdates(REQUEST, mLocationListener);
                AppLog.d("switching to new provider");
            }
            locationFindCounter++;
            // The restart is skipped while the fragment is not added to an activity.
            if(isAdded()){
                getLoaderManager().restartLoader(mFilter, null, PlacesFragment.this);
                AppLog.d("restarting loader");
            }
        }
    };
    
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // This is fixed at false, so every query excludes rows with pl_special = 1 and the
        // selection is never null.
        boolean showHiddenPlaces = false;

        final String fetchLanguage = app.locale;
        final Uri url = Place.languageUri(fetchLanguage);
        String selection = null;
        String sortOrder = null;
        String [] projection = null;
        
        // Joins the chosen ids with commas: [3, 7] gives "3,7". An empty list leaves the string
        // empty, and the category test below is dropped.
        String categoryINPhase = "";
        if (mCategoryList.size() > 0) {
            boolean isFirst = true;
            for (final Integer category : mCategoryList) {
                categoryINPhase += (isFirst) ? String.valueOf(category) : "," + category;
                isFirst = false;
            }
        }
        // With [3, 7] and type 2 this yields SELECT categoryId FROM categories WHERE categoryId IN
        // (3,7) AND type = 2; with no chosen ids only the type test remains.
        String categoryIDSQuery = "SELECT categoryId FROM categories WHERE ";
        if (!categoryINPhase.trim().isEmpty()) {
            categoryIDSQuery += "categoryId IN (" + categoryINPhase + ") AND ";
        }
        categoryIDSQuery += "type = " + categoryType;

        // Places are matched through places_category, so a place linked to any selected category
        // of this type qualifies.
        final String queryCategories = "SELECT placesId FROM places_category WHERE categoryId IN (" + categoryIDSQuery + ")";

        Log.d(TAG, "Query (categories): " + queryCategories);

        if (!showHiddenPlaces) {
            selection = "pl_special != 1 ";            
        }
        // queryCategories is never null here, so with hidden places off the selection becomes
        // pl_special != 1 AND place_id IN (...).
        if(queryCategories != null && !showHiddenPlaces){
            selection += " AND place_id IN (" + queryCategories + ") ";
        }else if(queryCategories != null && showHiddenPlaces){
            selection = "place_id IN (" + queryCategories + ") ";
        }
        // The search text is simplified first to match pl_simple_title, and single quotes are
        // doubled so the text stays inside the SQL string literal.
        if(!TextUtils.isEmpty(mSearchQuery) && selection != null){
            selection += " AND pl_simple_title LIKE '%" + StringSimplifier.simplify(mSearchQuery).replace("'", "''") + "%' ";
        } else if(!TextUtils.isEmpty(mSearchQuery) && selection == null){
            selection = "pl_simple_title LIKE '%" + mSearchQuery.replace("'", "''") + "%' ";
        }
        
        // With a known location, each row gets an extra computed column named virtual_dist
        // alongside all stored columns.
        if(lastLocation != null){
            projection = new String [] { "*", AppDistance.getQuery(lastLocation.getLatitude(), lastLocation.getLongitude(), "places") + " AS virtual_dist" };
        }
        
        // id is the loader id, which is the filter constant passed to initLoader or restartLoader.
        switch (id) {
            case FILTER_RECOMMEND:
                // The recommended tab keeps only places with a non-zero popularity number and
                // lists them in ascending order of that number.
                selection += " AND pl_popularity_no != 0";
                sortOrder = "pl_popularity_no ASC";
                break;
            case FILTER_NEAR:
                // Without a location the nearby tab has no sort order, so rows come in the
                // provider's default order until the first fix triggers a restart.
                if(lastLocation != null){
                    sortOrder = AppDistance.getQuery(lastLocation.getLatitude(), lastLocation.getLongitude(), "places") + " DESC";    
                }
                break;
            case FILTER_ABC:
                // A–Z sorts on pl_title, while the search filter matches on pl_simple_title.
                sortOrder = "pl_title ASC";
                break;
            default:
                break;
        }
        return new CursorLoader(getActivity(), url, projection, selection, null, sortOrder);
    }
    
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // A loader of an earlier filter stays alive and may reload; only the current filter's is shown
        if (loader.getId() != mFilter) {
            return;
        }
        mAdapter.swapCursor(data);
    }
    
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the cursor so the list stops reading from it once the loader releases it.
        mAdapter.swapCursor(null);
    }
    
    @Override
    public void onSearchQuery(final String newText) {
        AppLog.d("Search query is: " + newText);
        // The field keeps the query, so later restarts from tab changes and location fixes still
        // apply it; it is also stored in the host activity's intent under bundle_search_string.
        mSearchQuery = newText;
        getLoaderManager().restartLoader(mFilter, null, this);
        getActivity().getIntent().putExtra("bundle_search_string", mSearchQuery);
    }
    
    /**
     * Inflates list_item_places rows and fills them through PlaceView, so the root of that layout
     * must be a PlaceView or the cast in bindView fails.
     */
    private class MyCursorAdapter extends CursorAdapter {
        
        public MyCursorAdapter(final Context context, final Cursor c, final boolean autoRequery) {
            super(context, c, autoRequery);
        }
        
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View v = LayoutInflater.from(context).inflate(R.layout.list_item_places, parent, false);
            // The custom font is applied only when a row is created; recycled rows keep it when
            // bindView refills them.
            AppFont.setCustomFont(v, context.getAssets());
            return v;
        }
        
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final PlaceView placeView = (PlaceView)view;
            final Place place = Place.newInstance(cursor);
            placeView.setData(place.getLogoImageUrl(mImageWidth, -1), place.title, null, place.categories, mLoader);
            // The distance label comes from place.distance and is set on every tab, not only the
            // nearby one.
            placeView.setDistance(AppDistance.getDistance(context, place.distance));
            // The top badge marks popular places on the nearby and A–Z tabs; it is hidden on the
            // recommended tab, where every row already has a popularity number.
            if(mFilter != FILTER_RECOMMEND && place.popularityNo > 0){
                placeView.showTop();
            }else{
                placeView.hideTop();
            }
        }
    }
}
