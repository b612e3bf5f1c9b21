// Stand-in for Google Play services' maps CameraUpdate (not served by any registry here): the
// point the camera moves to. The stand-in draws no map, so zoom and padding are not kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
