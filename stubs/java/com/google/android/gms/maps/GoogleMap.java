// Stand-in for Google Play services' GoogleMap (not served by any registry here): a plain stand-in
// for the map renderer. It keeps the markers, the camera target and the listeners the app gives
// it. An info window is the adapter's view, shown in the middle of the map fragment's view. Tests
// stand in for the user's taps with clickMarker, clickInfoWindow and clickMap.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private FrameLayout view;
    private LatLng cameraTarget;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    /** The view of the map fragment, where info windows are shown. */
    void setView(FrameLayout view) {
        this.view = view;
    }

    /** The stand-in draws no location dot, so this has no effect. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Removes all markers and the info window. */
    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    /** Marker.showInfoWindow hands on to this: the adapter's window, or else its contents. */
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        if (view != null) {
            view.removeAllViews();
            if (window != null) {
                view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        if (view != null) {
            view.removeAllViews();
        }
    }

    /** For tests: the markers on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** For tests: where the camera points, null before the first move. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * For tests: a tap on the marker. Unless the app's listener takes the tap, the map centres on
     * the marker and shows its info window.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            cameraTarget = marker.getPosition();
            showInfoWindow(marker);
        }
    }

    /** For tests: a tap on the info window shown. */
    public void clickInfoWindow() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** For tests: a tap on the map away from markers; it closes the info window. */
    public void clickMap(LatLng point) {
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}
