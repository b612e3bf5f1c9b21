/*
 * Shows one package with its image, header, description, end date, duration and coupon groups,
 * plus a single action button whose role depends on the package type. The package arrives as a
 * parcelable under "bundle_model", taken from saved state first and intent extras second, and
 * createActivity binds the views. updateUi fills them on every onStart and onResume, while onStop
 * frees the image and drops the coupon group views. An OrderPackages gets a delete or activate
 * button driven by its status fields. Any other Packages gets a buy button that checks the network
 * and login state before handing off to PaymentChooserActivity or Login.
 */
package lt.cyvania.visitvilnius.activities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppLog;
import lt.cyvania.utils.AppNetwork;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.helper.TimeHelper;
import lt.cyvania.visitvilnius.model.CouponGroup;
import lt.cyvania.visitvilnius.model.OrderPackages;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.views.CouponGroupView;
import lt.cyvania.visitvilnius.views.PackageView;

public class PackageDetails extends BaseActivity {

	private PackageView packageView;
	private TextView descriptionView;
	private TextView expireView;
	private TextView durationView;
	private TextView packageButton;
	private LinearLayout couponGroupsContainer;

	/**
	 * Null until createActivity finds a model; while it stays null, updateUi leaves every view
	 * untouched.
	 */
	private Packages pack;
	private ContentResolver cr;
	/**
	 * Built on a buy click only when the login prompt is needed; dismissLoginCTADialog relies on
	 * it having been built.
	 */
	private Dialog loginCTADialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added to the window, so this call
		// comes ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		requestActionBar();

		AppLog.d("onCreate SavedInstanceState: " + savedInstanceState);
		createActivity(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets createActivity read the new extras, and passing null
		// there makes those extras win over any saved state.
		setIntent(intent);
		createActivity(null);
	}

	protected void createActivity(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		// Saved state is checked first so a recreated screen keeps its package; if neither source
		// has the key, pack keeps whatever it held, which is null on first creation.
		if (savedInstanceState != null && savedInstanceState.containsKey("bundle_model")) {
			pack = savedInstanceState.getParcelable("bundle_model");
		} else if (bundle != null && bundle.containsKey("bundle_model")) {
			pack = bundle.getParcelable("bundle_model");
		}
		packageView = (PackageView) findViewById(R.id.packageView);
		descriptionView = (TextView) findViewById(R.id.textView_description);
		expireView = (TextView) findViewById(R.id.textView_expire_time);
		durationView = (TextView) findViewById(R.id.textView_duration);
		packageButton = (TextView) findViewById(R.id.textView_package_button);
		couponGroupsContainer = (LinearLayout) findViewById(R.id.linear_layout_coupon_groups_container);

		packageView.setViewSize(PackageView.FULL);
		ScrollView main = (ScrollView)findViewById(R.id.packageScrollView);
		// Resets the scroll position, which matters when onNewIntent reuses this screen for
		// another package.
		main.scrollTo(0, 0);
		cr = getContentResolver();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// updateUi runs here and again in onResume, so it must tolerate repeats; the coupon
		// container is cleared before groups are re-added.
		updateUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases what updateUi built; the next onStart calls updateUi, which sets the image and
		// coupon groups again.
		packageView.freeResource();
		couponGroupsContainer.removeAllViews();
		System.gc();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_package_details;
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
		abImageLeft.setImageResource(R.drawable.ic_ab_arrow);
		abImageLeft.setOnClickListener(onAbHomeClickListener);
		abTitle.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppLog.d("onSaveInstanceState: " + outState);
		// Stored under the key createActivity checks first, so a recreated screen shows the same
		// package.
		outState.putParcelable("bundle_model", pack);
		super.onSaveInstanceState(outState);
	}

	private void updateUi() {
		int width = getResources().getDisplayMetrics().widthPixels;

		if (pack != null) {
			// Asks for an image sized to the full screen width in pixels.
			String url = pack.getImageUrl(width, -1);
			packageView.setImage(url, mLoader).setHeader(pack.title, pack.subtitle);

			if (pack instanceof OrderPackages) {
				setAbTitleRes(R.string.ab_title_package_details);
				final OrderPackages orderPack = (OrderPackages) pack;

				// Re-runs the button logic whenever the package view reports a status change.
				packageView.setOnPacketStatusChangeListener(new PackageView.PackageStatusChangeListener() {

					@Override
					public void onPackageStatusChange(int status) {
						updateOrderButtonUi(orderPack);
					}
				});

				updateOrderButtonUi(orderPack);

			} else {
				setAbTitleRes(R.string.ab_title_my_package_details);

				packageButton.setText(R.string.package_btn_buy);
				packageButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
				packageButton.setVisibility(View.VISIBLE);
				packageButton.setOnClickListener(buyBtnListener);
				packageView.showBadge();
			}

			packageView.setPackage(pack);
			descriptionView.setText(pack.description);
			expireView.setText(getString(R.string.packet_details_packet_end_date) + " " + TimeHelper.getShortDate(pack.endDate));
			durationView.setText(getString(R.string.packet_details_packet_duration) + " " + TimeHelper.getTimeFromDurationHuman(pack.packageDuration));
			updatePackageGroupsUi(pack);
		}
	}

	// Package status 2 or 3, or order status 0, can only be deleted; status 0 can be activated
	private void updateOrderButtonUi(OrderPackages orderPack) {
		// Delete takes precedence over activate: packageStatus 0 with orderStatus 0 gives a delete
		// button. Any other combination, such as packageStatus 1 with orderStatus 1, leaves the
		// button exactly as it was.
		if (orderPack.packageStatus == 2
			|| orderPack.packageStatus == 3
			|| orderPack.orderStatus == 0) {

			packageButton.setVisibility(View.VISIBLE);
			packageButton.setText(R.string.package_btn_delete);
			packageButton.setBackgroundResource(R.drawable.btn_bg_red_selector);
			packageButton.setOnClickListener(new DeleteListener(orderPack));

		} else if (orderPack.packageStatus == 0) {
			packageButton.setText(R.string.package_btn_activate);
			packageButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
			packageButton.setVisibility(View.VISIBLE);
			packageButton.setOnClickListener(new ActivateListener(orderPack));
		}
	}

	private void updatePackageGroupsUi(Packages pack) {
		// The groups are filled before the loop reads couponGroups, and clearing the container
		// first keeps repeated calls from stacking duplicate views.
		pack.populateCouponGroupsIfNeeded(this);

		couponGroupsContainer.removeAllViews();
		for (CouponGroup couponGroup : pack.couponGroups) {
			CouponGroupView cgv = new CouponGroupView(this);
			cgv.setData(this, couponGroup);
			couponGroupsContainer.addView(cgv);
		}
	}

	private class DeleteListener implements View.OnClickListener {

		private Dialog dialog;
		private final OrderPackages orderPack;

		public DeleteListener(OrderPackages orderPack) {
			this.orderPack = orderPack;
		}

		@Override
		public void onClick(View v) {
			// dialog is assigned before show, so the confirm callback, which can only run after a
			// click, is able to dismiss it.
			dialog = DialogFactory.confirmDeleteDialog(PackageDetails.this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Writes status 4, then finish closes this screen instead of leaving the
					// deleted package on display.
					orderPack.updateStatus(PackageDetails.this, 4);
					packageButton.setVisibility(View.GONE);
					dialog.dismiss();
					finish();
				}
			}, null);
			dialog.show();
		}
	}

	private class ActivateListener implements View.OnClickListener {

		private Dialog dialog;
		private final OrderPackages orderPack;

		public ActivateListener(OrderPackages orderPack) {
			this.orderPack = orderPack;
		}

		@Override
		public void onClick(View v) {
			dialog = DialogFactory.confirmDialog(PackageDetails.this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlike delete, the screen stays open; the button is hidden and an analytics
					// event names the activated package by its title.
					packageView.activatePackage(orderPack);
					packageButton.setVisibility(View.GONE);
					EasyTracker.getTracker().sendEvent("ui_action", "package_action",
							"package_activate_[" + orderPack.title + "]", 0l);
					dialog.dismiss();
				}
			}, null);
			dialog.show();
		}
	}

	private void dismissLoginCTADialog() {
		// Reached only from the two login prompt buttons, after loginCTADialog has been built.
		loginCTADialog.dismiss();
	}

	private void startPurchaseProcedure() {
		Intent intent = new Intent();
		// The package goes under the same key that PaymentChooserActivity reads.
		intent.putExtra("bundle_model", pack);
		intent.setClass(this, PaymentChooserActivity.class);
		// The same request code that PaymentChooserActivity uses for PurchaseActivity.
		startActivityForResult(intent, ACTIVITY_FOR_PURCHASE_RESULT);
	}

	private void startLoginProcedure() {
		Intent intent = new Intent();
		intent.putExtra("bundle_model", pack);
		intent.setClass(this, Login.class);
		// Login receives the package under the same key.
		startActivityForResult(intent, ACTIVITY_FOR_LOGIN_RESULT);
	}

	private View.OnClickListener buyBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a network the click ends at a short toast and nothing below runs.
			if (!AppNetwork.isNetworkAvailable(PackageDetails.this)) {
				Toast.makeText(PackageDetails.this, R.string.purchase_no_internet, Toast.LENGTH_SHORT).show();
				return;
			}

			BaseAuth auth = app.auth;
			// Auth state is refreshed before isUserLoggedIn and isAnonymousLogin are read further
			// down.
			auth.pullAuth(PackageDetails.this);

			app.registerUser(PackageDetails.this, null, null, null);

			EasyTracker.getTracker().sendEvent("ui_action", "package_action",
					"package_buy_[" + pack.title + "]", 0l);

			// The prompt appears unless the user is logged in with a non-anonymous account, and
			// only while the preference is true, which is also its default when unset. For
			// example, an anonymous login gives true && !true = false, negated to true, so the
			// prompt shows; a named login skips straight to purchase.
			if (!(auth.isUserLoggedIn() && !auth.isAnonymousLogin())
				&& pref.getBoolean(DialogFactory.IS_LOGIN_CTA_NO_SHOW, true)) {
				loginCTADialog = DialogFactory.loginCallToActionDialog(PackageDetails.this, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// login
						dismissLoginCTADialog();
						startLoginProcedure();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// purchase
						dismissLoginCTADialog();
						startPurchaseProcedure();
					}
				});
				loginCTADialog.show();
			} else {
				startPurchaseProcedure();
			}
		}
	};
}
