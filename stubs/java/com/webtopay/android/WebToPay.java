// Stand-in for the WebToPay SMS payment library (not served by any registry here): a billing
// stand-in that sends no SMS. requestPayment answers at once with a broadcast of the request as
// PAYMENT_REQUEST_CANCELED; only a test's own setPaidForTest(true) makes it answer
// PAYMENT_REQUEST_PAID. The broadcast has the action "com.webtopay.android.PAYMENT_STATUS", goes
// to the app's own package under the permission <package>.PAYMENT_BROADCAST_PERMISSION, and
// carries the extras "type" (ExternalBroadcastType) and "paymentRequest" (PaymentRequest).
package com.webtopay.android;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.webtopay.android.orm.PaymentRequest;

public class WebToPay {

    private static final String ACTION_PAYMENT_STATUS = "com.webtopay.android.PAYMENT_STATUS";

    private static boolean paidForTest;
    /** Ids of this stand-in's requests count up from 1001. */
    private static long lastRequestId = 1000;

    public WebToPay(Context context, long projectId) throws SimCardNotPresentException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            throw new SimCardNotPresentException();
        }
    }

    /** Test hook: true makes requestPayment answer PAYMENT_REQUEST_PAID, false canceled again. */
    public static synchronized void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public PaymentRequestBuilder createPaymentRequestBuilder(Context context) {
        return new PaymentRequestBuilder();
    }

    public void requestPayment(Context context, PaymentRequest paymentRequest) {
        boolean paid;
        synchronized (WebToPay.class) {
            paid = paidForTest;
        }
        Intent intent = new Intent(ACTION_PAYMENT_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", paid ? ExternalBroadcastType.PAYMENT_REQUEST_PAID
                : ExternalBroadcastType.PAYMENT_REQUEST_CANCELED);
        intent.putExtra("paymentRequest", paymentRequest);
        context.sendBroadcast(intent, context.getPackageName() + ".PAYMENT_BROADCAST_PERMISSION");
    }

    private static synchronized long nextRequestId() {
        return ++lastRequestId;
    }

    public static class PaymentRequestBuilder {
        private double amount;
        private String currency;
        private String name;

        public PaymentRequestBuilder setAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public PaymentRequestBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public PaymentRequestBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(nextRequestId(), amount, currency, name);
        }
    }
}
