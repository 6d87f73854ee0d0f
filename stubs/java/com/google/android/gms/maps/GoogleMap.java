/*
 * Stand-in for the maps library's GoogleMap (handed out by MapView.getMapAsync). It draws nothing;
 * it keeps what the app puts on it: the markers added with addMarker, in order, and the camera
 * position set by moveCamera or animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /** Markers in the order they were added. */
    public final List<Marker> markers = new ArrayList<Marker>();

    /** Camera target; null until the first camera update. */
    public LatLng cameraTarget;

    public float cameraZoom;

    /** Whether the last camera update was animated rather than a move. */
    public boolean cameraAnimated;

    /** Adds a marker made from the options and returns it. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
        cameraAnimated = false;
    }

    /** Animates the camera. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
        cameraAnimated = true;
    }

    private void applyCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }
}
