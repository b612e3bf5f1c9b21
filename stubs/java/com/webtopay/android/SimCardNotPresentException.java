// Stand-in for the WebToPay library's SimCardNotPresentException (not served by any registry
// here): thrown by the WebToPay stand-in when the device has no SIM card.
package com.webtopay.android;

public class SimCardNotPresentException extends Exception {

    public SimCardNotPresentException() {
        super("No SIM card");
    }
}
