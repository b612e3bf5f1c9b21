// Stand-in for Google Play services' maps BitmapDescriptor (not served by any registry here): a
// marker icon, kept as the drawable resource it was made from; the stand-in map does not draw it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
