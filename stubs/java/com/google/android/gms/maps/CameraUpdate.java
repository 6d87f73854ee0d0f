/*
 * Stand-in for the maps library's CameraUpdate: where the camera should look. Made by
 * CameraUpdateFactory and applied by GoogleMap.animateCamera or moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    public final LatLng target;

    /** Zoom level, or NaN when the update keeps the map's current zoom. */
    public final float zoom;

    public CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
