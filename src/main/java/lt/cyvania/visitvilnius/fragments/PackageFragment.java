/*
 * Shows packages for the app's current locale in a grid, filled by a cursor loader with id 0 whose
 * rows are ordered by the sort_order column. The views are found in onCreateView and the adapter
 * is attached in onActivityCreated. The loader callbacks swap each new cursor into the adapter and
 * toggle a progress spinner, which stays visible until a cursor arrives and shows again after a
 * reset.
 */
package lt.cyvania.visitvilnius.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.adapters.PackageAdapter;
import lt.cyvania.visitvilnius.model.Packages;

public class PackageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static PackageFragment newInstance() {
        return new PackageFragment();
    }

    protected GridView        mGrid;
    protected LinearLayout    mEmpty;
    protected TextView        mEmptyText;
    protected CursorAdapter   mAdapter;
    public ProgressBar        loadingSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_packages, container, false);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.progressBar);
        loadingSpinner.setVisibility(View.VISIBLE);

        mGrid = (GridView) v.findViewById(android.R.id.list);
        mEmptyText = (TextView) v.findViewById(android.R.id.empty);
        mEmpty = (LinearLayout) v.findViewById(R.id.call_to_action_container);

        // When the adapter has no rows, the grid gives way to the call-to-action container rather
        // than to the empty text view.
        mGrid.setEmptyView(mEmpty);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must run after onCreateView, because setAdapter uses mGrid and the grid needs
        // mAdapter to be set.
        setAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnScrollListener(new MyScrollListener());

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.fragment_package);
    }

    /**
     * The adapter is also the grid's item click listener, so an override that builds another
     * CursorAdapter type must keep a PackageAdapter or the cast fails.
     */
    protected void setAdapter() {
        mAdapter = new PackageAdapter(getActivity(), null, false, mLoader);
        mGrid.setOnItemClickListener((PackageAdapter) mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume runs onCreateLoader again, so the query uses whatever
        // app.locale holds at that moment.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String selection = null;
        String language = app.locale;
        Uri uri = Packages.languageUri(language);
        String sortOrder = "sort_order";

        // With no projection or selection, every column of every row under the language URI is
        // returned.
        return new CursorLoader(getActivity(), uri, null, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
        loadingSpinner.setVisibility(View.VISIBLE);
    }
}
