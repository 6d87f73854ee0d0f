/*
 * Stand-in for the maps library's MarkerOptions: what a new marker looks like. Each setter
 * returns the options.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public LatLng position;
    public String title;

    /** Icon; null means the default pin. */
    public BitmapDescriptor icon;

    /** Rotation in degrees. */
    public float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
