/*
 * Shows one place passed in as the parcelable "bundle_model" extra. The screen has a swipeable
 * photo pager with a dot indicator, the place's text fields and category icons, a grid of packages
 * linked to the place, call and email bars, map and street-view buttons, and a share action.
 * createActivity binds views and listeners. onStart attaches the adapters, and onStop detaches
 * them. onResume reruns the package query and refills the text. The description's bottom margin is
 * computed after layout and stored under "place_details_margin": it is reset to 0 in onCreate,
 * saved in onPause and read back in onResume.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lt.cyvania.utils.AppFont;
import lt.cyvania.utils.AppLog;
import lt.cyvania.utils.AppNetwork;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.adapters.PackageAdapter;
import lt.cyvania.visitvilnius.factory.IntentFactory;
import lt.cyvania.visitvilnius.helper.CategoryHelper;
import lt.cyvania.visitvilnius.helper.DimenHelper;
import lt.cyvania.visitvilnius.images.ImageCacheHelper;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.views.MyGridView;

/**
 * Relies on BaseActivity for the content layout (via getContentView), the shared image loader
 * mLoader and app.locale.
 */
public class PlaceDetails extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private CirclePageIndicator mIndicator;

    private ViewPager mPager;

    private TextView titleView;
    private TextView addressView;
    private TextView workhoursView;
    private TextView descriptionView;
    
    private LinearLayout categoryContainer;

    private Place place;

    private RelativeLayout packagesContainer;
    private MyGridView packageGridView;
    private PackageAdapter packageAdapter;

    /**
     * Screen width in pixels. It is used both to build pager image URLs and to rebuild the cache
     * key in share, so the two must stay in sync for the shared bitmap to be found.
     */
    private int mImageWidth;

    private RelativeLayout bottomPhoneArea;
    private RelativeLayout bottomEmailArea;
    private ImageButton bottomPhone;
    private ImageButton bottomEmail;
    
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
	    super.onCreate(savedInstanceState);
	    getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_top));
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
	    getActionBar().setDisplayShowHomeEnabled(false);
	    getActionBar().setDisplayShowTitleEnabled(true);
	    getActionBar().setTitle(R.string.ab_title_place_details);

	    prefs = this.getSharedPreferences("lt.cyvania.visitvilnius", MODE_PRIVATE);
	    // Clearing the stored margin on every fresh creation makes the first onResume measure the
	    // layout instead of reusing a value saved by an earlier instance.
	    prefs.edit().putInt("place_details_margin", 0).commit();
	    
	    createActivity();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    menu.findItem(R.id.action_share).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Starts as true so the home and share branches report the event as consumed; only unknown
	    // items fall through to the base class.
	    boolean handled = true;
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	// Up simply closes this screen rather than navigating to a parent activity.
		    	finish();
		    	break;
		    case R.id.action_share:
		    	share();
		    	break;
		    default:
		    	handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be stored before createActivity, which reads the place from
        // getIntent(). initLoader reuses the existing loader 0, so the query is only rebuilt by
        // restartLoader in the following onResume.
        setIntent(intent);
        createActivity();
    }

    protected void createActivity() {
        final Bundle bundle = getIntent().getExtras();
        // Without this extra, place keeps its previous value (null on first creation), and the
        // later dereferences such as place.phoneNo would throw.
        if (bundle != null && bundle.containsKey("bundle_model")) {
            place = bundle.getParcelable("bundle_model");
        }
        mPager = (ViewPager) findViewById(R.id.viewPager);
        mPager.setOffscreenPageLimit(1);
        mPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenHelper.with(this).getFullHeight()));

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        titleView = (TextView) findViewById(R.id.textView_title);
        addressView = (TextView) findViewById(R.id.textView_address);
        workhoursView = (TextView) findViewById(R.id.textView_workhours);
        descriptionView = (TextView) findViewById(R.id.textView_description);
        categoryContainer = (LinearLayout) findViewById(R.id.linearLayout_categories_container);

        packagesContainer = (RelativeLayout) findViewById(R.id.relativeLayout_packages_container);
        packageGridView = (MyGridView) findViewById(R.id.gridView_packages);
        packageGridView.setExpanded(true);
        // Starts with no cursor; rows arrive through onLoadFinished. It shares the base class's
        // image loader with the photo pager.
        packageAdapter = new PackageAdapter(this, null, false, mLoader);
        packageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns its cursor already moved to the tapped row, and
                // Packages.newInstance reads the current row from it.
                final Cursor cursor = (Cursor) packageAdapter.getItem(position);
                final Packages packages = Packages.newInstance(cursor);

                EasyTracker.getTracker().sendEvent(
                		"ui_action", 
                		"press", 
                        "package_list_" + "[" + packages.title + "]", 0L);

                final Intent intent = new Intent(PlaceDetails.this, PackageDetails.class);
                intent.putExtra("bundle_model", packages);
                // If a PackageDetails instance already exists in the task, it is brought forward
                // instead of a new one being created, and it then receives this intent through
                // onNewIntent.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        mImageWidth = getResources().getDisplayMetrics().widthPixels;
        
        //Bottom bar for Call button
        bottomPhoneArea = (RelativeLayout) findViewById(R.id.call_bottom_area_at_place_details);	        
        bottomPhone = (ImageButton) findViewById(R.id.call_bottom_button_at_place_details);	        
        ImageButton btnMap = (ImageButton) findViewById(R.id.map_button);
        //Bottom bar for Email button
        bottomEmailArea = (RelativeLayout) findViewById(R.id.email_bottom_area_at_place_details);	        
        bottomEmail = (ImageButton) findViewById(R.id.email_bottom_button_at_place_details);	
        ImageButton btnStreetView = (ImageButton) findViewById(R.id.streetview_button);
        
        //Send call at event click
        final View.OnTouchListener onCallTouchListener = new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent mEvent) {
        		boolean handled = true;
        		switch (mEvent.getAction()) {
			        case MotionEvent.ACTION_DOWN: 
			        	setBottomBackgroundColorGreen("call");
			            break;
			        case MotionEvent.ACTION_UP:
			        	setBottomBackgroundColorTransparent("call");
			        	Intent intent = IntentFactory.makePhoneCall(place.phoneNo, PlaceDetails.this.getString(R.string.intent_chooser_text));
			        	PlaceDetails.this.startActivity(intent);
			           	break;
			        case MotionEvent.ACTION_CANCEL:
			        	setBottomBackgroundColorTransparent("call");
			           	break;
			        default: 
			        	handled = false;
        		}
        		return handled;
        	}
        };
        
        // The same listener is put on both the bar and its button, so a touch on either surface
        // behaves the same and highlights both.
        bottomPhoneArea.setOnTouchListener(onCallTouchListener);
        bottomPhone.setOnTouchListener(onCallTouchListener);
        
        //Send email at event click
        final View.OnTouchListener onEmailTouchListener = new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent mEvent) {
        		boolean handled = true;
        		switch (mEvent.getAction()) { 
			        case MotionEvent.ACTION_DOWN: 
			        	setBottomBackgroundColorGreen("email");
			        	break;
			        case MotionEvent.ACTION_UP:
			        	setBottomBackgroundColorTransparent("email");
			        	// The single address is wrapped in an array because the mail helper takes
			        	// a recipient list.
			        	Intent intent = IntentFactory.sendMail(
			        			new String[] { place.email }, 
			        			PlaceDetails.this.getString(R.string.email_subject), 
			        			PlaceDetails.this.getString(R.string.email_body), 
			        			PlaceDetails.this.getString(R.string.intent_chooser_text));
			        	PlaceDetails.this.startActivity(intent);
			        	break;
			        case MotionEvent.ACTION_CANCEL:
			        	setBottomBackgroundColorTransparent("email");
			           break;
			        default: 
			        	handled = false;
        		}
        		return handled;
        	}
        };
        
        bottomEmailArea.setOnTouchListener(onEmailTouchListener);
        bottomEmail.setOnTouchListener(onEmailTouchListener);
        // Map and street view share one click listener that dispatches on the view id.
        btnMap.setOnClickListener(btnClickListener);
        btnStreetView.setOnClickListener(btnClickListener);
                                                         
        TextView txtPhone = (TextView) findViewById(R.id.txt_place_phone_number);
        AppFont.setCustomFont(txtPhone, this.getBaseContext().getAssets(), "light");
        TextView txtEMail = (TextView) findViewById(R.id.txt_place_email);
        AppFont.setCustomFont(txtEMail, this.getBaseContext().getAssets(), "light");
        TextView txtMap = (TextView) findViewById(R.id.txt_place_map);
        AppFont.setCustomFont(txtMap, this.getBaseContext().getAssets(), "light");
        TextView txtGSV = (TextView) findViewById(R.id.txt_place_google_street_view);
        AppFont.setCustomFont(txtGSV, this.getBaseContext().getAssets(), "light");
        
        txtPhone.setText(place.phoneNo);
        txtEMail.setText(place.email);

        // Loader id 0 is the only loader here; onResume restarts it with the same id.
        getSupportLoaderManager().initLoader(0, null, this);
    }
    
    /**
     * The action string is compared case-insensitively. Any value other than "email" falls to the
     * call views.
     */
    private void setBottomBackgroundColorTransparent(String action) {
    	if(action.equalsIgnoreCase("email")) {
    		bottomEmailArea.setBackgroundColor(getResources().getColor(R.color.transparent));
    		bottomEmail.setBackgroundColor(getResources().getColor(R.color.transparent));
    	}
    	else {
    		bottomPhoneArea.setBackgroundColor(getResources().getColor(R.color.transparent));
            bottomPhone.setBackgroundColor(getResources().getColor(R.color.transparent));	
    	}
    }
    
    private void setBottomBackgroundColorGreen(String action) {
    	if(action.equalsIgnoreCase("email")) {
    		bottomEmailArea.setBackgroundColor(getResources().getColor(R.color.d_green));
    		bottomEmail.setBackgroundColor(getResources().getColor(R.color.d_green));
    	}
    	else {
    		bottomPhoneArea.setBackgroundColor(getResources().getColor(R.color.d_green));
            bottomPhone.setBackgroundColor(getResources().getColor(R.color.d_green));	
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.gc();
        // The adapters are recreated or reattached on every start because onStop detaches them.
        // The indicator is bound last since it reads the pager's adapter.
        mPager.setAdapter(new ImageAdapter());
        packageGridView.setAdapter(packageAdapter);
        mIndicator.setViewPager(mPager);
    }
    

    /**
     * Bottom margin from the last measurement or the stored value; onPause persists it.
     */
    int marginBot = 0;
    @Override
    protected void onResume() {
        super.onResume();
        // Drops the previous result and reruns the query, so the grid reflects the current place
        // id and app.locale each time the screen returns.
        getSupportLoaderManager().restartLoader(0, null, this);

        prefs = this.getSharedPreferences("lt.cyvania.visitvilnius", MODE_PRIVATE);
        // This is 0 on the first resume after onCreate, which makes updateUi measure the layout;
        // later resumes get the value saved in onPause.
        int botMargin = prefs.getInt("place_details_margin", 0);
        
        updateUi(botMargin);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the margin lets the next onResume reapply it directly instead of depending on a
        // fresh measurement.
        prefs.edit().putInt("place_details_margin", marginBot).commit();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // Releasing the cursor and detaching both adapters frees the grid cells and pager pages
        // while the screen is not visible; onStart restores them.
        packageAdapter.swapCursor(null);
        packageGridView.setAdapter(null);

        mPager.setAdapter(null);

        System.gc();
    }

    private void updateUi(final int defaultMarginBot) {
        titleView.setText(place.title);
        addressView.setText(place.address);

        // A value containing ", " is treated as two lines, and any literal backslash-n pairs in it
        // become real line breaks. For example, "I-V 9-18, VI 10-15" gets two lines. A value
        // without ", " gets one line and is shown unchanged.
        if (place.workingTime.contains(", ")) {
            workhoursView.setLines(2);
            workhoursView.setText(place.workingTime.replace("\\n", "\n"));
        } else {
            workhoursView.setLines(1);
            workhoursView.setText(place.workingTime);
        }

        descriptionView.setText(place.description);

        final int iconPadding = (int) getResources().getDimension(R.dimen.category_ic_padding);
        // updateUi runs on every resume, so old icons are cleared first to avoid duplicating them.
        categoryContainer.removeAllViews();
        ImageView iv;
        // Each category id becomes one padded icon, resolved through CategoryHelper, in the order
        // the place lists them.
        for (Integer catId : place.categories) {
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iv = new ImageView(this);
            iv.setLayoutParams(lp);
            iv.setImageResource(CategoryHelper.getImgRes(catId));
            iv.setPadding(iconPadding, 0, iconPadding, 0);
            categoryContainer.addView(iv);
        }
        
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        // Bottom margin of the description is computed once the layout has been measured
        linearLayout.post(new Runnable() 
        {
            @Override 
            public void run()
            {
            	View bottom = findViewById(R.id.bottom_line);
            	View top = findViewById(R.id.top_line);
            	View botTop = findViewById(R.id.bottom_top_line);
            	
            	DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screenHeight = displaymetrics.heightPixels;
                int linearLayoutHeight = linearLayout.getMeasuredHeight();
		         
            	int[] topLoc = new int[2];
            	top.getLocationOnScreen(topLoc);  
            	
            	int[] bottomLoc = new int[2];
            	bottom.getLocationOnScreen(bottomLoc);  
            	
            	botTop.getLocationOnScreen(bottomLoc);  
            	
            	// Free space below the content is computed as screen height, minus the top line's
            	// y position, minus the layout height, minus 50dp. For example, with a 1920 px
            	// screen, top line at 400, layout height 1200 and density 3 (50dp = 150 px), this
            	// gives 1920 - 400 - 1200 - 150 = 170 px.
            	marginBot = screenHeight - topLoc[1] - linearLayoutHeight - (int)convertDiptoPx(50);
            	// A stored margin wins over the fresh measurement and becomes marginBot, so the
            	// saved value stays the same across resumes.
            	if(defaultMarginBot > 0) {
            		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
                    mlp.setMargins(0, 0, 0, defaultMarginBot);
                    marginBot = defaultMarginBot;
            	}
            	else if(marginBot > 0) {
            		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
                    mlp.setMargins(0, 0, 0, marginBot);
            	}
            }
        });
    }
    
    /**
     * Scales density-independent pixels by the display density; for example, 50 dp at density 2.0
     * gives 100 px.
     */
    private float convertDiptoPx(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_place_details;
    }

    private void share() {
        final ImageCacheHelper cache = ImageCacheHelper.instance(this);
        // Builds the same URL and width used for pager page 0, so sharing finds a bitmap only
        // after the first photo has been loaded into the cache. Otherwise nothing happens.
        final String cacheKey = ImageCacheHelper.getCacheKey(place.getImageUrl(0, mImageWidth, -1), 0, 0);
        final Bitmap bitmap = cache.getBitmap(cacheKey);

        if (bitmap != null) {
            try {
                // The file goes in the app's external cache directory and is named after the place
                // title, so sharing the same place again overwrites it.
                final File newFile = new File(getExternalCacheDir(), place.title + ".jpeg");
                AppLog.d("file:" + newFile.getAbsolutePath());
                final FileOutputStream out = new FileOutputStream(newFile);
                // Quality 70 JPEG. The share intent is built only when compression reports
                // success; I/O errors are logged and the share is dropped.
                final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();
                if (compressed) {
                    final Intent intent = IntentFactory.shareIntent(newFile,
                            place.title + ".jpeg",
                            "jpeg",
                            place.title,
                            place.title,
                            place.getShareString(),
                            getString(R.string.intent_chooser_text)
                    );
                    startActivity(intent);
                }
            } catch (IOException e) {
                AppLog.e(e);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The subquery selects packages linked to this place through the coupon table. For
        // place.id 12, the filter becomes "package_id IN (SELECT package_id FROM coupon WHERE
        // place_id = 12)", and rows are ordered by sort_order from the language-specific URI.
        final String subquery = "SELECT package_id FROM coupon WHERE place_id = " + place.id;
        String where = "package_id IN (" + subquery + ")";
        String sort = "sort_order";
        String lang = app.locale;
        Uri uri = Packages.languageUri(lang);
        return new CursorLoader(this, uri, null, where, null, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor leaves the old cursor open because the loader owns and closes the cursors it
        // delivers.
        packageAdapter.swapCursor(cursor);
        if (cursor.getCount() > 0) {
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader closes the cursor it handed out.
        packageAdapter.swapCursor(null);
    }

    /**
     * Creates one page per image URL of the current place. Each page is a bare ImageView that also
     * serves as its own key, which is why isViewFromObject compares identity.
     */
    public class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return place.imagesUrl.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final ImageView imageView = new ImageView(PlaceDetails.this);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(getResources().getColor(R.color.d_grey_placeholder));

            // Loads the image asynchronously at screen width, showing the large placeholder until
            // it arrives; the grey background fills any gap first.
            mLoader.get(place.getImageUrl(position, mImageWidth, -1), imageView, R.drawable.image_placeholder_large);

            // With an offscreen limit of 1, at most the current page and its two neighbours stay
            // in the container; destroyItem removes the rest.
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Dispatches on the clicked view's id; ids without a case do nothing.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
            case R.id.streetview_button:
            	// Street view is opened only with a network connection; otherwise a short toast
            	// explains why nothing opens.
            	if(!AppNetwork.isNetworkAvailable(PlaceDetails.this)) {
            		Toast.makeText(PlaceDetails.this, R.string.street_view_no_internet, Toast.LENGTH_SHORT).show();
            	}
            	else {
	                intent.setClass(PlaceDetails.this, StreetView.class);
	                intent.putExtra("bundle_place_lat", place.latitude);
	                intent.putExtra("bundle_place_long", place.longitude);
	                startActivity(intent);
            	}
                break;
            case R.id.map_button:
                intent.setClass(PlaceDetails.this, Map.class);
                // The map screen receives just the place id under "bundle_model", not the
                // parcelable place.
                intent.putExtra("bundle_model", place.id);
                startActivity(intent);
                break;
            case R.id.place_phone_btn:
            	// The phone and email cases build the same chooser intents as the bottom-bar touch
            	// listeners, just without the highlight.
            	intent = IntentFactory.makePhoneCall(place.phoneNo, PlaceDetails.this.getString(R.string.intent_chooser_text));
            	PlaceDetails.this.startActivity(intent);
                break;
            case R.id.place_email_btn:
            	intent = IntentFactory.sendMail(
	        			new String[] { place.email }, 
	        			PlaceDetails.this.getString(R.string.email_subject), 
	        			PlaceDetails.this.getString(R.string.email_body), 
	        			PlaceDetails.this.getString(R.string.intent_chooser_text));
            	PlaceDetails.this.startActivity(intent);
                break;
            }
        }
    };
}
