/*
 * Stand-in for the maps library's OnMapReadyCallback: MapView.getMapAsync(callback) calls onMapReady(map) on the main
 * thread once the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
