/*
 * Stand-in for the maps library's MapView: a plain View (declared in a layout XML) that renders
 * nothing. It owns one GoogleMap, which keeps the markers and the camera so they can be read back
 * through the public field map. getMapAsync(callback) hands that map to the callback on the main
 * thread. The lifecycle calls the activity forwards are recorded in lifecycleState.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    /** The map shown by this view; the same object every callback receives. */
    public final GoogleMap map = new GoogleMap();

    /** The last lifecycle call: "new", "created", "started", "resumed", "paused", "stopped" or "destroyed". */
    public String lifecycleState = "new";

    /** Set by onLowMemory(). */
    public boolean lowMemory;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The activity's saved state may be null. */
    public void onCreate(Bundle savedInstanceState) {
        lifecycleState = "created";
    }

    /** Hands the map to the callback, posted to the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onDestroy() {
        lifecycleState = "destroyed";
    }

    public void onLowMemory() {
        lowMemory = true;
    }

    public void onPause() {
        lifecycleState = "paused";
    }

    public void onResume() {
        lifecycleState = "resumed";
    }

    public void onStart() {
        lifecycleState = "started";
    }

    public void onStop() {
        lifecycleState = "stopped";
    }
}
