/*
 * Shows events from a language-specific content URI whose end date is today or later,
 * soonest-ending first. Each row has a full-width image, a title and two subtitles. One loader, id
 * 0, is created in onActivityCreated and restarted on every resume, and the adapter swaps in its
 * cursors. Tapping a row builds an Event from that row, reports it to analytics and opens
 * EventDetails with it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.EventDetails;
import lt.cyvania.visitvilnius.helper.DimenHelper;
import lt.cyvania.visitvilnius.model.Event;

public class EventsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mList;
	private MyCursorAdapter mAdapter;
	private TextView mEmpty;
	private RadioGroup mRadioGroup;
	private int mImageWidth;

	public static Fragment newInstance() {
		return new EventsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_events, container, false);

		mList = (ListView) v.findViewById(android.R.id.list);
		mEmpty = (TextView) v.findViewById(android.R.id.empty);
		mRadioGroup = (RadioGroup) v.findViewById(android.R.id.toggle);

		mList.setEmptyView(mEmpty);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new MyCursorAdapter(getActivity(), null, false);
		mList.setAdapter(mAdapter);

		// There is a single loader, id 0; onCreateLoader does not look at the id.
		getLoaderManager().initLoader(0, null, this);

		// Images are requested at the screen width in pixels, since each row's image view fills
		// the row width.
		mImageWidth = getResources().getDisplayMetrics().widthPixels;

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem moves the adapter's cursor to the tapped position before the Event is
				// read from it.
				final Cursor cursor = (Cursor) mAdapter.getItem(position);
				final Event event = Event.newInstance(cursor);

				EasyTracker.getTracker().sendEvent("ui_action", "press", "event_list_[" + event.title + "]", 0L);

				final Intent intent = new Intent(getActivity(), EventDetails.class);
				intent.putExtra("bundle_model", event);

				startActivity(intent);
			}
		});
		mList.setOnScrollListener(new MyScrollListener());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Make sure data is up to date
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String language = app.locale;
		final Uri uri = Event.languageUri(language);
		// strftime('%s', ...) turns the end date into seconds since the epoch, so the sort is
		// numeric rather than by text.
		final String sortOrder = "strftime('%s'," + Event.Columns.END_DATE + ") ASC";
		// date() drops the time of day, so an event that ends today stays listed for the whole
		// day; SQLite evaluates date('now') in UTC.
		final String where = "date(" + Event.Columns.END_DATE + ") >= date('now')";

		return new CursorLoader(getActivity(), uri, null, where, null, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	protected String getScreenName() {
		return getString(R.string.fragment_events);
	}

	private class MyCursorAdapter extends CursorAdapter {
		
		/**
		 * A single LayoutParams object is shared by every row's image: fill-parent width and the
		 * event-row height from DimenHelper. It is built when the adapter is created in
		 * onActivityCreated, so getActivity() is not null at that point.
		 */
		private final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DimenHelper.with(getActivity()).getEventListHeight());
		
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Child views are looked up once per inflated row and kept in a ViewHolder tag, so
			// bindView needs no findViewById calls on recycled rows.
			View v = LayoutInflater.from(context).inflate(R.layout.list_item_event, parent, false);
			AppFont.setCustomFont(v, context.getAssets());
			
			ImageView iv = (ImageView) v.findViewById(R.id.imageView_event);
			iv.setLayoutParams(lp);
			TextView title = (TextView) v.findViewById(R.id.textView_title);
			TextView subtitle1 = (TextView) v.findViewById(R.id.textView_subtitle);
			TextView subtitle2 = (TextView) v.findViewById(R.id.textView_subtitle2);
			
			ViewHolder holder = new ViewHolder();
			holder.imageView = iv;
			holder.title = title;
			holder.subtitle1 = subtitle1;
			holder.subtitle2 = subtitle2;
			
			v.setTag(holder);
			
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Event event = Event.newInstance(cursor);
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// The large placeholder shows until the image loads into this row's ImageView.
			mLoader.get(event.getImageUrl(mImageWidth, -1), holder.imageView, R.drawable.image_placeholder_large);
			
			holder.title.setText(event.title);
			holder.subtitle1.setText(event.subtitle1);
			holder.subtitle2.setText(event.subtitle2);
		}
		
		public class ViewHolder {
			ImageView imageView;
			TextView title;
			TextView subtitle1;
			TextView subtitle2;
		}
	}
}
