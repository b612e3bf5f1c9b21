/*
 * Shows the signed-in user's ordered packages in the grid that PackageFragment sets up, with its
 * own empty-state text and an OrderPackageAdapter that also handles item clicks. A
 * purchase-information dialog is shown on resume while a flag is set, and the flag is cleared once
 * the dialog is shown. The flag comes from the creation arguments, or from saved state after
 * recreation.
 */
package lt.cyvania.visitvilnius.fragments;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.AdapterView;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.adapters.OrderPackageAdapter;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.model.OrderPackages;

public class MyPackageFragment extends PackageFragment {

	private boolean showDialog;
	private Dialog dialog;
	
	/**
	 * Arguments are set only when the dialog is wanted; otherwise the fragment has none.
	 */
	public static MyPackageFragment newInstance(boolean showPurchaseDialog) {
		final MyPackageFragment fragment = new MyPackageFragment();

		if(showPurchaseDialog) {
			final Bundle bundle = new Bundle();

			bundle.putBoolean("bundle_show_purchase_dialog", true);
			fragment.setArguments(bundle);
		}

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Bundle args = getArguments();
		
		// Saved state takes precedence over the arguments. For example, if the dialog was shown
		// and the fragment is then recreated, the saved false stops a second showing even though
		// the arguments still ask for it.
		if(savedInstanceState != null && savedInstanceState.containsKey("bundle_show_purchase_dialog")) {
			showDialog = savedInstanceState.getBoolean("bundle_show_purchase_dialog");
		} else if(args != null && args.containsKey("bundle_show_purchase_dialog")) {
			showDialog = true;
		}

		dialog = DialogFactory.purchaseInfoDialog(getActivity());
		mEmptyText.setText(R.string.call_to_action_no_packages);
	}
	
	@Override
	protected String getScreenName() {
		return getString(R.string.fragments_my_packages);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		final String lang = app.locale;
		final String email = app.auth.email;
		// Quotes are doubled so the e-mail stays inside the SQL literal
		final String safeEmail = email != null ? email.replace("'", "''") : null;
		
		final Uri uri = OrderPackages.languageUri(lang); 
		final String sort = "order_date";
		// Keeps packages whose status is not 4 and whose user_email equals the signed-in e-mail,
		// sorted by order_date ascending. A null e-mail puts the text null between the quotes.
		final String where 
			= "package_status" + " != " + 4
			+ " AND " 
			+ "user_email" + " = '" + safeEmail + "'";
		
		return new CursorLoader(getActivity(), uri, null, where, null, sort);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showDialogIfNeeded();
	}
	
	private void showDialogIfNeeded() {
		// Clearing the flag after showing means later resumes of the same instance do not reopen
		// the dialog.
		if((dialog != null && showDialog)) {
			dialog.show();
			showDialog = false;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onActivityCreated builds a new dialog for the next view
		dialog.dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the flag lets onActivityCreated restore it instead of reading the arguments
		// again.
		outState.putBoolean("bundle_show_purchase_dialog", showDialog);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void setAdapter() {
		// The adapter is also registered as the grid's item click listener, so OrderPackageAdapter
		// must implement AdapterView.OnItemClickListener or this cast throws a ClassCastException.
		mAdapter = new OrderPackageAdapter(getActivity(), null, false, mLoader);

		mGrid.setOnItemClickListener((AdapterView.OnItemClickListener) mAdapter);
	}
}
