/*
 * Lets the user pick how to pay for the package received under "bundle_model" and forwards it to
 * PurchaseActivity with a numeric payment_option. Five handlers start PurchaseActivity directly
 * with options 1, 2, 3, 4 or 6. The SMS handler first shows a confirm dialog built in onCreate,
 * and only that dialog's confirm button starts option 5.
 */
package lt.cyvania.visitvilnius.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.model.Packages;

public class PaymentChooserActivity extends BaseActivity {

	private Packages mPackage;
	private Dialog confirmSMSDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		requestActionBar();

		Intent intent = getIntent();
		if (intent.hasExtra("bundle_model")) {
			// mPackage stays null without this extra, yet setupDialogs reads its title and cost,
			// so callers have to supply it.
			mPackage = intent.getParcelableExtra("bundle_model");
		}

		setupDialogs();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_payment_chooser;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
		abImageLeft.setImageResource(R.drawable.ic_ab_arrow);
		abImageLeft.setOnClickListener(onAbHomeClickListener);
		setAbTitleRes(R.string.ab_title_payment_chooser);
		abTitle.setVisibility(View.VISIBLE);

	}

	private void setupDialogs() {
		// Built once, up front, so onClickSMSPayment only has to show it; the message embeds the
		// package title and cost.
		confirmSMSDialog = DialogFactory.confirmSMSPaymentDialog(this,
				getString(R.string.dialog_sms_confirm_title),
				getString(R.string.dialog_sms_confirm_message, mPackage.title, mPackage.cost, "LTL"),
				new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initSMSPaymentProcedure();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelConfirmSMSDialog();
			}
		});
		// Lets the back key close the dialog as well as the cancel button.
		confirmSMSDialog.setCancelable(true);
	}

	public void onClickMokejimailt(View view) {
		initWebPaymentProcedure(1);
	}

	public void onClickPaypal(View view) {
		initWebPaymentProcedure(3);
	}

	public void onClickWebMoney(View view) {
		initWebPaymentProcedure(4);
	}

	public void onClickEasyPay(View view) {
		initWebPaymentProcedure(6);
	}

	public void onClickSMSPayment(View view) {
		confirmSMSDialog.show();
	}

	public void onClickSMSBankPayment(View view) {
		initWebPaymentProcedure(2);
	}

	private void initWebPaymentProcedure(int payment_option) {

		Intent intent = new Intent();
		intent.setClass(this, PurchaseActivity.class);
		intent.putExtra("bundle_model", mPackage);
		intent.putExtra("payment_option", payment_option);
		// Results from PurchaseActivity return to this screen under ACTIVITY_FOR_PURCHASE_RESULT,
		// the same request code PackageDetails uses when starting it.
		startActivityForResult(intent, ACTIVITY_FOR_PURCHASE_RESULT);
	}

	private void initSMSPaymentProcedure() {
		// The dialog is closed before PurchaseActivity starts, so it is not left open behind it.
		confirmSMSDialog.dismiss();
		Intent intent = new Intent();
		intent.setClass(this, PurchaseActivity.class);
		intent.putExtra("bundle_model", mPackage);
		intent.putExtra("payment_option", 5);
		startActivityForResult(intent, ACTIVITY_FOR_PURCHASE_RESULT);

	}

	private void cancelConfirmSMSDialog() {
		confirmSMSDialog.dismiss();
	}
}
