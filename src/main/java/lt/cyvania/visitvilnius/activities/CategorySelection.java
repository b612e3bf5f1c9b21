/*
 * Shows the categories of one type that have places as a multi-choice list, and returns the
 * checked category ids to the caller. The caller passes the type and the preselected ids in the
 * intent. A cursor loader fills the adapter, and each load ends in updateUi, which checks the
 * preselected rows, or every row on the first run. Row check changes call onStateChanged, which
 * keeps the select-all row in step, and both the select button and back send the result through
 * returnResults. The first-run flag is read from MainActivity.prefs, which must be set before this
 * screen opens.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.helper.CategoryHelper;
import lt.cyvania.visitvilnius.interfaces.CheckableStateChangeListener;
import lt.cyvania.visitvilnius.model.Category;
import lt.cyvania.visitvilnius.model.CategoryPlaces;
import lt.cyvania.visitvilnius.views.RelativeLayoutCheckable;

public class CategorySelection extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,CheckableStateChangeListener {
	private static final String TAG = CategorySelection.class.getSimpleName();
	public static final int ACTIVITY_RESULT_CATEGORY = 11;
	private ListView mList;
	private TextView mEmptyView;
	/**
	 * Ids the caller wants checked; the intent list replaces this whole list when present.
	 */
	private ArrayList<Integer> selectedCategoryIds = new ArrayList<Integer>();
	private MyCursorAdapter mAdapter;
	/**
	 * Read from the "isFirstTime" preference, default true; updateUi sets it to false after the
	 * first load.
	 */
	private Boolean isFirstTime;
	/**
	 * Category type used in the loader query and sent back in the result.
	 */
	private int categoryType = 0;
	private boolean isAllSelected = false;
	private RelativeLayoutCheckable selectAllItem;
	
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because BaseActivity sets the content view there. With
		// this feature requestActionBar returns at once, so the system action bar is set up below
		// instead.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);

		requestActionBar();

		selectAllItem = (RelativeLayoutCheckable) findViewById(R.id.all_category);
		
		prefs = MainActivity.prefs;
		
		isFirstTime = prefs.getBoolean("isFirstTime", true);
		
		mList = (ListView) findViewById(android.R.id.list);
		mEmptyView = (TextView) findViewById(android.R.id.empty);

		mList.setEmptyView(mEmptyView);
		mList.setFocusable(false);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setLongClickable(false);

		mAdapter = new MyCursorAdapter(this, null, false);

		mList.setAdapter(mAdapter);

		TextView selectTv = (TextView) findViewById(R.id.textView_select);
		selectTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategorySelection.this.returnResults();
			}
		});

		// initLoader runs before the intent extras are read. onResume restarts the loader, so the
		// query that fills the list uses the categoryType from the intent.
		getSupportLoaderManager().initLoader(0, null, this);

		Intent intent = getIntent();

		if (intent != null) {
			if (intent.hasExtra("bundle_category_list")) {
				selectedCategoryIds = intent
						.getIntegerArrayListExtra("bundle_category_list");
			}
			categoryType = intent.getIntExtra(
					"bundle_category_type", 0);
		}

	getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_top));
	getActionBar().setDisplayHomeAsUpEnabled(true);
	getActionBar().setHomeButtonEnabled(true);
	getActionBar().setDisplayShowHomeEnabled(false);
	getActionBar().setDisplayShowTitleEnabled(true);
	
	getActionBar().setTitle(R.string.ab_title_category_selection);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			finish();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting on every resume rebuilds the query and leads to a new updateUi call through
		// onLoadFinished.
		getSupportLoaderManager().restartLoader(0, null, this);
		prefs = MainActivity.prefs;
		
	}

	private void updateUi() {

		// select all by default
		
		if (isFirstTime) {
			// Set to false so the toggle in onClickSelectAll flips it to true and checks every
			// row.
			isAllSelected = false;
			onClickSelectAll(null);
			
			// Cleared after the first run, so later opens use the caller's preselection instead.
			prefs.edit().putBoolean("isFirstTime", false).commit();
			isFirstTime = false;
		} else {
			int count = mAdapter.getCount();
			Category c;

			// check the items that were passed in as selected
			Cursor cursor;
			// Checks each row whose category id appears in selectedCategoryIds.
			for (int i = 0; i < count; i++) {

				cursor = (Cursor) mAdapter.getItem(i);
				c = Category.newInstance(cursor);
				// Example: ids [3, 7] against rows with ids 3, 5, 7 check positions 0 and 2. Rows
				// are only checked here, never unchecked.
				for (Integer integer : selectedCategoryIds) {
					if (integer.intValue() == c.id) {
						mList.setItemChecked(i, true);
						break;
					}
				}
			}
			// In that example 2 of 3 rows are checked, so the select-all row is left as it is; it
			// is set only when every row is checked.
			if(getCheckedCount() == count) {
				isAllSelected = true;
				selectAllItem.setChecked(isAllSelected);
			}
		}
		Log.d(TAG, "isAllSelected? " + isAllSelected);
	}

	public class MyCursorAdapter extends CursorAdapter {

		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			RelativeLayoutCheckable lo = (RelativeLayoutCheckable) LayoutInflater.from(CategorySelection.this).inflate(
					R.layout.list_item_category, parent, false);
			
			// Each row reports its check changes to onStateChanged.
			lo.setOnStateChangeListener(CategorySelection.this);
			
			AppFont.setCustomFont(lo, getAssets());
			return lo;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView ivCategory = (ImageView) view
					.findViewById(R.id.imageView_category);
			TextView tv = (TextView) view.findViewById(R.id.textView_category);
			Category c = Category.newInstance(cursor);
			// The icon is chosen by the category id, narrowed to int.
			ivCategory.setImageResource(CategoryHelper.getImgRes((int) c.id));
			tv.setText(c.text);

		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String locale = this.app.locale;
		// The content URI depends on the app locale.
		Uri uri = Category.languageUri(locale);
		
		// Only categories that have at least one place
		String subquery = "SELECT DISTINCT " + CategoryPlaces.Columns.CATEGORY_ID + " FROM " + CategoryPlaces.TABLE_NAME;
		
		// Example: with categoryType 2 the clause ends in "AND <type column> = 2"; the type is
		// joined into the SQL as an int.
		String where = Category.Columns.CATEGORY_ID + " IN (" + subquery + ") AND " + Category.Columns.TYPE + " = " + categoryType;
		Log.e(TAG, "where: " + where);
		
		return new CursorLoader(this, uri, null, where, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
		// The cursor must be swapped in before updateUi, which reads rows through the adapter.
		updateUi();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter's cursor when the loader is reset.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onBackPressed() {
		// Back delivers the selection as a result instead of cancelling.
		returnResults();
	}

	private void returnResults() {
		// The array can map unchecked positions to false, so each entry's valueAt is tested.
		SparseBooleanArray checked = mList.getCheckedItemPositions();
		Cursor cur;
		ArrayList<Integer> resultArrayList = new ArrayList<Integer>();

		Log.d(TAG,
				"Checked item count: " + checked.size()
						+ " the list values are "
						+ mList.getCheckedItemPositions().size());
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				cur = (Cursor) mList.getItemAtPosition(checked.keyAt(i));
				Category c = Category.newInstance(cur);
				resultArrayList.add((int) c.id);
				Log.d(TAG, "Selected category id: " + c.id + " " + c.text);
			}
		}

		// If none selected -> insert invalid category id
		if (resultArrayList.size() == 0) {
			// This keeps the returned list non-empty.
			resultArrayList.add(Integer.MIN_VALUE);
		}

		Intent intent = new Intent();
		intent.putExtra("bundle_category_type", categoryType);
		intent.putIntegerArrayListExtra("bundle_category_list",
				resultArrayList);
		// The result is always RESULT_OK, whether the screen is left by the select button or by
		// back.
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_category_selection;
	}

	/**
	 * Counts only true entries, for the same reason as returnResults.
	 */
	private int getCheckedCount() {
		SparseBooleanArray checked = mList.getCheckedItemPositions();
		int count =0;
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * The view argument is not read, so updateUi can pass null. Each call flips the flag and
	 * applies it to every row.
	 */
	public void onClickSelectAll(View view){
		if (!isAllSelected) {
			isAllSelected = true;
		} else {
			isAllSelected = false;
		}
		
		for (int i = 0; i < mList.getCount(); i++) {
			mList.setItemChecked(i, isAllSelected);
		}
		
		selectAllItem.setChecked(isAllSelected);
	}

	@Override
	public void onStateChanged(boolean isChecked) {
		// The isChecked argument is ignored and the count is worked out again each time. Example:
		// with 5 rows, unchecking one leaves 4 checked and clears select-all; checking it again
		// sets select-all.
		if (getCheckedCount() == mList.getCount()) {
		isAllSelected = true;
		selectAllItem.setChecked(isAllSelected);
		}else if(getCheckedCount() < mList.getCount()){
		isAllSelected = false;
		selectAllItem.setChecked(isAllSelected);
		}
	}
}
