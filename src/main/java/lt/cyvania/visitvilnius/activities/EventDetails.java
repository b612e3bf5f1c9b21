/*
 * Shows one event passed in through the intent, with its image, texts, phone number and the place
 * linked by its placeId, and lets the user call, open that place on a map or open it in street
 * view. The Google Play location client feeds fixes into lastLocation, and each fix posts to
 * mHandler, which reruns updateUi so the place query can add a virtual_dist column computed from
 * that position. A CursorLoader loads the same place row in the background into mPlace, which the
 * street view button needs. The client connects in onResume and disconnects in onPause, and
 * onResume also restarts the loader and redraws.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import lt.cyvania.utils.AppLog;
import lt.cyvania.utils.AppNetwork;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.factory.IntentFactory;
import lt.cyvania.visitvilnius.helper.AppDistance;
import lt.cyvania.visitvilnius.helper.DimenHelper;
import lt.cyvania.visitvilnius.model.Event;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.views.PlaceView;

public class EventDetails extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * First request after connecting: a fix at most every second (fastest 16 ms) with no minimum
	 * movement, so a position arrives quickly; the listener swaps it for REQUEST after a few
	 * fixes.
	 */
	private static final LocationRequest REQUEST_INITIAL = LocationRequest.create()
			.setInterval(1000)
			.setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setSmallestDisplacement(0);
    /**
     * Steady request: every 10 seconds and only after a move of at least 50 metres, which keeps
     * redraws infrequent, since each fix reruns updateUi.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(10000)
			.setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setSmallestDisplacement(50);
    
	private ImageView imgEvent;
	private TextView title;
	private TextView subtitle1;
	private TextView subtitle2;
	private TextView date;
	private TextView description;
	private PlaceView placeView;
	/**
	 * Bottom margin in pixels, computed after layout in updateUi and applied to the description
	 * only when positive.
	 */
	int marginBot=0;
	
	private LinearLayout placeViewContainer;
	private RelativeLayout mapButtonArea;
	private RelativeLayout callButtonArea;
	private ImageButton buttonMap;
	private ImageButton buttonCall;

	private ImageButton btnStreetView;
	
	private Event event;
	private Place mPlace;
	/**
	 * Id of the event's place, copied from the event in onCreate; updateUi skips the place section
	 * unless it is above zero, so the -1 default leaves that section alone.
	 */
	private Long mPlaceId = -1L;
	
	/**
	 * Screen width in pixels, passed as the width when asking the event for its image URL.
	 */
	private int mImageWidth;
	private LocationClient mLocationClient;
	
	
    /**
     * Click handler keyed on view id; onCreate attaches it only to the street view button, while
     * map and call taps go through the touch listeners set up there.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch(v.getId()){
			
			case R.id.event_phone_btn :
				intent = IntentFactory.makePhoneCall(event.phoneNo, getString(R.string.intent_chooser_text));
				startActivity(intent);
				break;
			case R.id.event_map_btn :
				
				
				intent.setClass(EventDetails.this, Map.class);
				intent.putExtra("bundle_model", mPlaceId);
				startActivity(intent);
				break;
				
			case R.id.button_street_view:
				
					if( AppNetwork.isNetworkAvailable(EventDetails.this)) {
						
							// mPlace is filled by onLoadFinished, so until the loader has
							// delivered a row there are no coordinates to pass and a toast is
							// shown instead.
							if( mPlace != null ) {
								intent.setClass(EventDetails.this, StreetView.class);
								intent.putExtra("bundle_place_lat", mPlace.latitude);
								intent.putExtra("bundle_place_long", mPlace.longitude);
								startActivity(intent);
								break;
							}
							else
							{
								Toast.makeText(EventDetails.this, R.string.error_network, Toast.LENGTH_SHORT).show();
								break;
							}
						}
					else
						{
							Toast.makeText(EventDetails.this, R.string.street_view_no_internet, Toast.LENGTH_SHORT).show();
							break;
						}
				
				}
			
		}
	};
	
	
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity; location callbacks send empty messages here and each one redraws through updateUi.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			updateUi();
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features can only be requested before content is set, so this comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		
		requestActionBar();
		
		Bundle bundle = getIntent().getExtras();
		
		// The event must arrive as a Parcelable under bundle_model, because phoneNo and placeId
		// are read from it further down without a null check.
		if(bundle != null) {
			if(bundle.containsKey("bundle_model")) {
				event = bundle.getParcelable("bundle_model");
			}
		}
		
		imgEvent = (ImageView) findViewById(R.id.imageView_event);
		// Sizes the header image to the full width and to the height DimenHelper reports as full
		// height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT, DimenHelper.with(this).getFullHeight());
		imgEvent.setLayoutParams(lp);
		
		title = (TextView) findViewById(R.id.textView_title);
		subtitle1 = (TextView) findViewById(R.id.textView_subtitle1);
		subtitle2 = (TextView) findViewById(R.id.textView_subtitle2);
		
		date = (TextView) findViewById(R.id.textView_date);
		description = (TextView) findViewById(R.id.textView_description);
		placeView = (PlaceView) findViewById(R.id.placeView);
		placeViewContainer = (LinearLayout) findViewById(R.id.linearLayout_place_container);
		
		TextView phone = (TextView) findViewById(R.id.txt_event_phone_number);
		phone.setText(event.phoneNo);
		
		callButtonArea = (RelativeLayout) findViewById(R.id.call_bottom_area_at_event_details);
		
		
		
		mapButtonArea = (RelativeLayout) findViewById(R.id.map_bottom_area_at_event_details);
		
		buttonMap = (ImageButton) findViewById(R.id.map_bottom_button_at_event_details);
		
		buttonCall = (ImageButton) findViewById(R.id.call_bottom_button_at_event_details);
		btnStreetView = (ImageButton) findViewById(R.id.button_street_view);
		
		// Returning true on ACTION_DOWN claims the gesture so the later UP or CANCEL reaches this
		// listener; DOWN paints the area green, UP clears it and opens the map, and CANCEL only
		// clears it. It is shared by the button and its surrounding area so that either one
		// responds.
		View.OnTouchListener onMapTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setBottomBackgroundColorGreen("map");
					
					return true;
				case MotionEvent.ACTION_UP:
					setBottomBackgroundColorTransparent("map");
					startMapActivity();
					
					return true;
				case MotionEvent.ACTION_CANCEL:
					setBottomBackgroundColorTransparent("map");
					return true;
				}
				return false;
			}
		};
		buttonMap.setOnTouchListener(onMapTouchListener);
		mapButtonArea.setOnTouchListener(onMapTouchListener);
		
		// Same press feedback as the map listener, but UP dials event.phoneNo through a chooser;
		// the parameter is named mEvent so the outer event field stays reachable.
		View.OnTouchListener onCallTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent mEvent) 
			{
				switch( mEvent.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					setBottomBackgroundColorGreen("call");
					
					return true;
				case MotionEvent.ACTION_UP:
					setBottomBackgroundColorTransparent("call");
					
					Intent intent = IntentFactory.makePhoneCall(event.phoneNo, getString(R.string.intent_chooser_text));
					startActivity(intent);
					
					return true;
				case MotionEvent.ACTION_CANCEL:
					setBottomBackgroundColorTransparent("call");
					return true;
				}
				return false;
			}
		};
		callButtonArea.setOnTouchListener(onCallTouchListener);
		buttonCall.setOnTouchListener(onCallTouchListener);
		
			btnStreetView.setOnClickListener(buttonListener);
		
		mImageWidth = getResources().getDisplayMetrics().widthPixels;
		
		mPlaceId = event.placeId;
		
		// Loader id 1 starts the background load of the place row; onResume restarts a loader
		// under id 0, and onCreateLoader builds both with the same query.
		getSupportLoaderManager().initLoader(1, null, this);
		
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_top));
  		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.ab_title_event_details);
        
	}
	
	private void startMapActivity() {
		Intent intent = new Intent();
		intent.setClass(EventDetails.this, Map.class);
		intent.putExtra("bundle_model", mPlaceId);
		startActivity(intent);
	}
	/**
	 * Any action other than "map", with case ignored, changes the call button and its area.
	 */
	private void setBottomBackgroundColorTransparent(String action) {
		if (action.equalsIgnoreCase("map")) {
			buttonMap.setBackgroundColor(getResources().getColor(
                    R.color.transparent));
			mapButtonArea.setBackgroundColor(getResources().getColor(
                    R.color.transparent));
		} else {
			buttonCall.setBackgroundColor(getResources().getColor(
                    R.color.transparent));
			callButtonArea.setBackgroundColor(getResources().getColor(
                    R.color.transparent));
		}
	}

	private void setBottomBackgroundColorGreen(String action) {
		if (action.equalsIgnoreCase("map")) {
			buttonMap.setBackgroundColor(getResources().getColor(
                    R.color.d_green));
			mapButtonArea.setBackgroundColor(getResources().getColor(
                    R.color.d_green));
		} else {
			buttonCall.setBackgroundColor(getResources().getColor(
                    R.color.d_green));
			callButtonArea.setBackgroundColor(getResources().getColor(
                    R.color.d_green));
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes this screen instead of navigating to a parent.
		case android.R.id.home: 
			finish();
			return true;
		default : return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected int getContentView() {
		return R.layout.activity_event_details;
	}
	
	@Override
	public void onClick(View v) {}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Creates the client only on the first resume; later resumes reuse it and just reconnect.
		setUpLocationClientIfNeeded();
    	mLocationClient.connect();	
		// Restarts the loader so the place row is queried again, now with virtual_dist if a
		// location is known.
		getSupportLoaderManager().restartLoader(0, null, this);
		
		// Draws at once from the event; the place section appears here only if the synchronous
		// query finds a row.
		updateUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mLocationClient != null) 
		{
        	mLocationClient.disconnect();
        }
	}
	
	/**
	 * Builds the location client once with the application context; onConnected requests
	 * REQUEST_INITIAL and, if no fix has arrived yet, seeds lastLocation from the last known
	 * position so the next updateUi can compute a distance.
	 */
	private void setUpLocationClientIfNeeded() 
	{
        if (mLocationClient == null) {
        	mLocationClient = new LocationClient(
            		getApplicationContext(),
            		new GooglePlayServicesClient.ConnectionCallbacks() {
                		@Override
                		public void onConnected(Bundle bundle) {
                			locationFindCounter = 0;
                			mLocationClient.requestLocationUpdates(
                					REQUEST_INITIAL,
                					mLocationListener
                			);
                			
                			AppLog.d("onConnected");
                			// Keeps a fix already received rather than replacing it with the
                			// client's last known location.
                			if(lastLocation == null) {
                				lastLocation = mLocationClient.getLastLocation();
                			}
                		}
                		@Override
                		public void onDisconnected() {
                			AppLog.d("disconnected");
                		}
            		},
            		new GooglePlayServicesClient.OnConnectionFailedListener() {
                		@Override
                		public void onConnectionFailed(ConnectionResult connectionResult) {
                			AppLog.d("failed");
                		}
            		}
            );
        }
    }
	
	/**
	 * Null until the last known location on connecting, or the first fix. While null, place
	 * queries leave out the virtual_dist column.
	 */
	private Location lastLocation = null;
	
	/**
	 * Fixes since the client connected. onConnected resets it with each REQUEST_INITIAL, so the
	 * listener swaps back to REQUEST after a pause and resume as well.
	 */
	private int locationFindCounter = 0;
	private LocationListener mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            	lastLocation = location;
            	AppLog.d("loc:"+location);
            	// after the first fixes, switch to the less frequent request
            	if(locationFindCounter==2)
        		{
            		// The counter goes 0, 1, 2, so the swap happens on the third fix. It only runs
            		// once per connection, because the counter keeps rising afterwards.
            		mLocationClient.removeLocationUpdates(this);
        			mLocationClient.requestLocationUpdates(REQUEST, this);
        			AppLog.d("switching to new provider");
        		}
            	locationFindCounter++;
            	// The redraw is posted through mHandler rather than done here, so updateUi runs
            	// from the handler's message queue.
            	mHandler.sendEmptyMessage(0);
            }
    };
	
	/**
	 * Fills the texts and image from event and shows the call area only for a non-empty phone
	 * number. When mPlaceId is positive, it then queries the place row synchronously on this
	 * thread and fills placeView from it.
	 */
	private void updateUi()
	{
		// The image loader shows the large placeholder until this URL has loaded.
		String url= event.getImageUrl(mImageWidth, -1);
		mLoader.get(url, imgEvent, R.drawable.image_placeholder_large);
		title.setText(event.title);
		subtitle1.setText(event.subtitle1);
		subtitle2.setText(event.subtitle2);
		description.setText(event.description);

		if(!TextUtils.isEmpty(event.phoneNo))
			callButtonArea.setVisibility(View.VISIBLE);
		else
			callButtonArea.setVisibility(View.GONE);
		
		if(mPlaceId > 0)
    	{
			ContentResolver cr = getContentResolver();
			
			String language = app.locale;
			Uri uri = Place.languageJoinCategory(language);
			
			String where = "place_id = "+mPlaceId;
			String[] projection = null;
			// Without a location the projection stays null, which means all columns and no
			// virtual_dist.
			if(lastLocation!=null)
	    		projection = new String[]{"*", AppDistance.getQuery(lastLocation.getLatitude(), lastLocation.getLongitude(), "places")+" AS virtual_dist"};
	    	
			Cursor cursor = cr.query(uri, projection, where, null, null);
			
			// A null or empty cursor leaves placeView and its container untouched.
			if(cursor!=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				final Place place = Place.newInstance(cursor);
				
	    		int imageWidth = (int) getResources().getDimension(R.dimen.list_image_width);
	    		
	    		placeView.setDistance(AppDistance.getDistance(getApplicationContext(), place.distance));
	    		
	    		// Moves the distance text to the top right of its RelativeLayout parent with 5 px
	    		// of top padding; this is redone on every redraw and replaces the previous params.
	    		TextView tv = (TextView)placeView.findViewById(R.id.textView_distance_discount);
	    		RelativeLayout.LayoutParams textViewLayoutParams
	    		  = new RelativeLayout.LayoutParams(
	    		    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    		textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    		tv.setLayoutParams(textViewLayoutParams);
	    		tv.setPadding(0, 5,0 ,0);
	    		
	    		
	    		placeView.setData(place.getLogoImageUrl(imageWidth, -1), place.title, place.address, place.categories, mLoader);
				// The listener captures the place from this call, so each redraw replaces it with
				// the newest row, which PlaceDetails receives as a Parcelable.
				placeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						final Intent intent = new Intent(EventDetails.this, PlaceDetails.class);
						intent.putExtra("bundle_model", place);
						startActivity(intent);
					}
				});
				
				placeViewContainer.setVisibility(View.VISIBLE);
				final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linear_layout_at_event_details);
			    // once laid out, pad the description so the content fills the screen
			    linearLayout.post(new Runnable() {
			        public void run() { 
			        	
			            final View bottom = findViewById(R.id.bottom_line_at_event_details);
			            final View top = findViewById(R.id.top_line_at_event_details);
			            
			            DisplayMetrics displaymetrics = new DisplayMetrics();
			            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			            int screenHeight = displaymetrics.heightPixels;
			            int linearLayoutHeight = linearLayout.getMeasuredHeight();

			            int[] topLoc = new int[2];
			            top.getLocationOnScreen(topLoc);
			            int[] bottomLoc = new int[2];
			            bottom.getLocationOnScreen(bottomLoc);
			            
			            // Worked example: a 1920 px screen, the top line at y 400, a layout 1200
			            // px tall and 50 dp at density 3 (150 px) give 1920 - 400 - 1200 - 150 =
			            // 170 px of bottom margin; if the content already reaches the bottom, the
			            // result is zero or negative and the margin is left as it was.
			            marginBot = screenHeight  - topLoc[1] - linearLayoutHeight - (int) convertDiptoPx(50);

			            if(marginBot>0)
			            {
			            	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)description.getLayoutParams();
				            mlp.setMargins(0, 0, 0, marginBot);
			            }
			        }				   
			    });
			}
			// Closed whether or not it had rows.
			if(cursor!=null)
				cursor.close();
    	}
	}
	
	/**
	 * Converts density-independent pixels using the display density, so 50 dp at density 2.0 gives
	 * 100 px.
	 */
	private float convertDiptoPx(int dp)
	{
		Resources r = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		            dp, r.getDisplayMetrics()); 
	}
	
	/**
	 * Builds the query for the event's place with the same place_id filter and optional
	 * virtual_dist column as updateUi, but against Place.languageUri rather than the category
	 * join, and with no sort order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String language = app.locale;
		Uri uri = Place.languageUri(language);
		

		String sort = null;
		
		String[] projection = null;
		
		if(lastLocation!=null)
    		projection = new String[]{"*", AppDistance.getQuery(lastLocation.getLatitude(), lastLocation.getLongitude(), "places")+" AS virtual_dist"};
		
		
		String where = "place_id = "+mPlaceId;
		
		return new CursorLoader(this, uri, projection , where, null, sort);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// An empty new cursor keeps the mPlace from an earlier load.
		if(cursor != null && cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {
				mPlace = Place.newInstance(cursor);	
			}
		}
	}

	/**
	 * Nothing holds the cursor beyond onLoadFinished, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
