// Stand-in for Google Play services' maps Marker (not served by any registry here): a marker kept
// by the GoogleMap stand-in, which shows its info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private String snippet;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Like the real marker, an info window already shown keeps its old text. */
    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** For tests: the drawable resource of the marker's icon, 0 without one. */
    public int getIconResource() {
        return icon == null ? 0 : icon.resourceId;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
