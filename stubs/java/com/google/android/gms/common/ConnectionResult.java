// Stand-in for Google Play services' ConnectionResult (not served by any registry here). The
// stand-in clients never fail to connect, so no result is ever made; the app only names the type.
package com.google.android.gms.common;

public final class ConnectionResult {
}
