/*
 * Lists trips for the current app locale, each with a cover image and a visited-places counter,
 * and opens TripDetails for a tapped trip. A CursorLoader with id 0 queries the trip uri for that
 * language ordered by sort_order_no, and onLoadFinished swaps the resulting cursor into
 * TripsCursorAdapter. For each row the adapter builds a Trip, loads its image at screen width and
 * counts visited places with a separate Place query. The loader is restarted on each resume so
 * that a changed locale or visited state is shown.
 */
package lt.cyvania.visitvilnius.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.TripDetails;
import lt.cyvania.visitvilnius.helper.DimenHelper;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.model.Trip;

public class TripsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = TripsFragment.class.getSimpleName();

    private ListView mList;
    private TextView mEmpty;
    private TripsCursorAdapter mAdapter;
    /**
     * Screen width in pixels, requested as the image width for every row.
     */
    private int mImageWidth;

    /**
     * Method instantiates Trips fragment instance
     *
     * @return Returns Trips fragment instance
     */
    public static Fragment newInstance() {
        return new TripsFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trips, container, false);

        mList = (ListView) v.findViewById(android.R.id.list);
        mEmpty = (TextView) v.findViewById(android.R.id.empty);

        mList.setEmptyView(mEmpty);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; the list shows the empty view until the loader delivers one.
        mAdapter = new TripsCursorAdapter(getActivity(), null, false);
        mList.setAdapter(mAdapter);

        getLoaderManager().initLoader(0, null, this);

        mImageWidth = getResources().getDisplayMetrics().widthPixels;

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor moved to position, so Trip reads that row; the
                // analytics label wraps the title, e.g. "event_list_[Old Town]".
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                Trip trip = Trip.newInstance(cursor);
                EasyTracker.getTracker().sendEvent("ui_action", "press", "event_list_[" + trip.title + "]", (long) 0);
                Intent intent = new Intent(getActivity(), TripDetails.class);
                intent.putExtra("bundle_model", trip);
                startActivity(intent);
            }
        });

        mList.setOnScrollListener(new MyScrollListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload the loaders
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String language = app.locale;

        // set defaults
        Uri uri = null;
        String where = null;
        String sortOrder = null;
        String[] projection = null;

        switch (id) {
            case 0:
                uri = Trip.languageUri(language);
                sortOrder = "sort_order_no ASC";
                break;

        }

        return new CursorLoader(getActivity(), uri, projection, where, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                mAdapter.swapCursor(data);
                break;
            case 1:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.fragment_events);
    }

    private class TripsCursorAdapter extends CursorAdapter {
        public class ViewHolder {
            ImageView imageView;
            TextView title;
            TextView counter;
        }

        /**
         * One LayoutParams, full width with DimenHelper's event list height, is shared by every
         * row's image.
         */
        private final RelativeLayout.LayoutParams lp;

        public TripsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    DimenHelper.with(getActivity()).getEventListHeight());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_trips, parent, false);

            AppFont.setCustomFont(v, context.getAssets());
            ImageView iv = (ImageView) v.findViewById(R.id.imageView_event);
            iv.setLayoutParams(lp);
            TextView title = (TextView) v.findViewById(R.id.textView_title);
            TextView counter = (TextView) v.findViewById(R.id.textView_counter);

            // The holder caches the three child views in the row's tag so bindView does no view
            // lookups.
            ViewHolder holder = new ViewHolder();
            holder.imageView = iv;
            holder.title = title;
            holder.counter = counter;

            v.setTag(holder);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Runs for every row shown, recycled ones included, so image, title and counter are
            // rewritten each time.
            Trip trip = Trip.newInstance(cursor);
            ViewHolder holder = (ViewHolder) view.getTag();

            mLoader.get(trip.getImageUrl(mImageWidth, -1), holder.imageView, R.drawable.image_placeholder_large);

            holder.title.setText(trip.title);
            // total is the number of ids in trip.objects, while visited counts returned Place rows
            // whose isVisited() is true, so an id with no Place row counts toward total only.
            // Example: 5 objects with 2 visited places fill the counter string with 2 and 5, which
            // is then parsed as HTML.
            int total = trip.objects.size();
            int visited = 0;
            Cursor placesCursor = Place.getPlaces(getActivity().getBaseContext(), trip.objects);
            if (placesCursor != null) {
                while (placesCursor.moveToNext()) {
                    Place model = Place.newInstance(placesCursor);
                    Log.d(TAG, "place title: " + model.title + " is visited? : " + model.isVisited);
                    if (model.isVisited()) {
                        visited++;
                        Log.d(TAG, "is objects empty? " + trip.objects.isEmpty() + " visited count: " + visited);
                    }
                }
                // Closed here because no loader owns this cursor.
                placesCursor.close();
            }

            Log.d(TAG, "total count: " + total + " visited count: " + visited);
            holder.counter.setText(Html.fromHtml(context.getString(R.string.trips_visited_counter, visited, total)));
        }
    }
}
