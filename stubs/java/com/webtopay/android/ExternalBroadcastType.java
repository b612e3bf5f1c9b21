// Stand-in for the WebToPay library's ExternalBroadcastType (not served by any registry here): the
// payment states the WebToPay stand-in broadcasts in the "type" extra.
package com.webtopay.android;

public enum ExternalBroadcastType {
    PAYMENT_REQUEST_PAID,
    PAYMENT_REQUEST_CANCELED,
    PAYMENT_REQUEST_PARTIAL_PAID
}
