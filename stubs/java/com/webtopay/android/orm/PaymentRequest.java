// Stand-in for the WebToPay library's PaymentRequest (not served by any registry here): one SMS
// payment request of the WebToPay stand-in, sent in its broadcast as the Parcelable
// "paymentRequest" extra.
package com.webtopay.android.orm;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentRequest implements Parcelable {

    private final long id;
    private final double requestedAmount;
    private final String currency;
    private final String name;

    public PaymentRequest(long id, double requestedAmount, String currency, String name) {
        this.id = id;
        this.requestedAmount = requestedAmount;
        this.currency = currency;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public double getRequestedAmount() {
        return requestedAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(requestedAmount);
        dest.writeString(currency);
        dest.writeString(name);
    }

    public static final Creator<PaymentRequest> CREATOR = new Creator<PaymentRequest>() {
        @Override
        public PaymentRequest createFromParcel(Parcel in) {
            return new PaymentRequest(in.readLong(), in.readDouble(), in.readString(), in.readString());
        }

        @Override
        public PaymentRequest[] newArray(int size) {
            return new PaymentRequest[size];
        }
    };
}
