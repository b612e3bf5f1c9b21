/*
 * Reacts to payment broadcasts. It reads the broadcast type and the parcelable payment request
 * from the intent extras and shows a toast for each outcome. Paid and canceled outcomes are also
 * passed, with the request id, to a PaymentStatusChangeListener.
 */
package lt.cyvania.visitvilnius.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.webtopay.android.ExternalBroadcastType;
import com.webtopay.android.orm.PaymentRequest;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.PurchaseActivity;
import lt.cyvania.visitvilnius.interfaces.PaymentStatusChangeListener;
import lt.cyvania.visitvilnius.model.Packages;

public class PaymentStatusReceiver extends BroadcastReceiver {
    public static final int MAX_AMOUNT_SMS = 12;
    public int totalSMSCount = 0;
    public int SMSCount = 0;
    public static Packages mPackage = null;
    public static long paymentId = 0;

    public PaymentStatusReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ExternalBroadcastType type = (ExternalBroadcastType) intent.getExtras().get("type");

        PaymentRequest paymentRequest = intent.getExtras().getParcelable(
                "paymentRequest");  // this is parcelable

        PaymentStatusChangeListener listener = new PurchaseActivity();

        // The cast applies to the requested amount before the integer division, so an amount of 30
        // gives 30 / 12 = 2 messages and any amount under 12 gives 0.
        totalSMSCount = (int) paymentRequest.getRequestedAmount()/MAX_AMOUNT_SMS;

        switch (type) {
            case PAYMENT_REQUEST_PAID:
                Toast.makeText(context, R.string.payment_request_paid, Toast.LENGTH_LONG).show();
                // 1 - paid
                listener.onStatusChanged(1, paymentRequest.getId());
                break;

            case PAYMENT_REQUEST_CANCELED:
                Toast.makeText(context, R.string.payment_request_canceled, Toast.LENGTH_LONG).show();
                // 0 - canceled
                listener.onStatusChanged(0, paymentRequest.getId());
                break;

            case PAYMENT_REQUEST_PARTIAL_PAID:
                // SMSCount is post-incremented, so the first partial payment seen by this receiver
                // instance shows 0 of the total; partial payments are not passed to the listener.
                Toast.makeText(context, context.getString(R.string.payment_request_partial_paid, SMSCount++, totalSMSCount), Toast.LENGTH_LONG).show();
                break;

        }
    }

}
