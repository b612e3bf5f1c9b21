// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (not served by any
// registry here). The sign-in stand-in never throws it; the app only catches it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
