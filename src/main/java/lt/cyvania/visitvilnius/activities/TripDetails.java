/*
 * Lists the places of the trip passed in the Intent, read through a Cursor that Place.getPlaces
 * returns for the trip's objects. Each row binds a Place from the cursor's current position.
 * Ticking its checkbox saves the visited flag, then swaps in a freshly queried cursor so the list
 * shows the stored state. The last cursor is dropped in onDestroy.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.model.Trip;
import lt.cyvania.visitvilnius.views.PlaceView;

/**
 * The places of one trip ("bundle_model", a Trip). Each row's checkbox marks its place visited,
 * which TripsFragment counts.
 */
public class TripDetails extends BaseActivity {

	private Trip mTrip;
	private PlacesAdapter mAdapter;
	/**
	 * Pixel width from R.dimen.list_image_width, truncated to int (80.6 becomes 80). It is read
	 * once in onCreate and passed to getLogoImageUrl for every row.
	 */
	private int mImageWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		// The title shows the trip, so it is read first.
		mTrip = getIntent().getParcelableExtra("bundle_model");
		requestActionBar();

		mImageWidth = (int) getResources().getDimension(R.dimen.list_image_width);
		ListView list = (ListView) findViewById(android.R.id.list);
		// Needs the bundle_model extra, because mTrip is dereferenced here and in setupActionBar.
		mAdapter = new PlacesAdapter(this, Place.getPlaces(this, mTrip.objects));
		list.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor.
		mAdapter.changeCursor(null);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_trip_details;
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
		abImageLeft.setImageResource(R.drawable.ic_ab_arrow);
		abImageLeft.setOnClickListener(onAbHomeClickListener);
		setAbTitle(mTrip.title);
		abTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * List rows are reused views, so bindView sets every per-row state each time: hidden parts,
	 * the checkbox value and its listener. Otherwise a recycled row would keep the previous
	 * place's state.
	 */
	private class PlacesAdapter extends CursorAdapter {

		public PlacesAdapter(Context context, Cursor c) {
			// autoRequery is false, so new data arrives only through changeCursor in the checkbox
			// listener.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Passing parent with attach false gives the row the list's layout params while the
			// ListView attaches it itself.
			return LayoutInflater.from(context).inflate(R.layout.list_item_places, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cast requires the root of list_item_places to be a PlaceView.
			final PlaceView placeView = (PlaceView) view;
			// Final, so the checkbox listener acts on the place of this row, not on whatever row
			// the cursor later points to.
			final Place place = Place.newInstance(cursor);
			placeView.setData(place.getLogoImageUrl(mImageWidth, -1), place.title, place.address, place.categories, mLoader);
			placeView.hideDistance();
			placeView.hideTop();
			placeView.showCheckbox();

			// The listener is taken off while the row shows the stored state.
			CheckBox checkBox = placeView.getCheckBoxView();
			checkBox.setOnCheckedChangeListener(null);
			placeView.setChecked(place.isVisited());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					EasyTracker.getTracker().sendEvent("ui_action", "press", "trip_visited_[" + place.title + "]", 0L);
					// Stored before the re-query below, so the new cursor already carries the
					// changed flag.
					place.setVisited(TripDetails.this, isChecked);
					// Reads the places again, so rebound rows show the stored state.
					changeCursor(Place.getPlaces(TripDetails.this, mTrip.objects));
				}
			});
		}
	}
}
