/*
 * Stand-in for the maps library's Marker: one marker on the map, made by GoogleMap.addMarker. It
 * keeps its position, title, icon and rotation, and whether its info window (the title) is shown.
 */
package com.google.android.gms.maps.model;

public class Marker {

    public LatLng position;
    public String title;
    public BitmapDescriptor icon;
    public float rotation;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.rotation = options.rotation;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Degrees */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
