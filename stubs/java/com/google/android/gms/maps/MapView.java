/*
 * Stand-in for the maps library's MapView: a plain View (declared in a layout XML) that renders
 * nothing. It owns one map (c.b.a.b.h.b_2), which keeps the markers and the camera so they can be
 * read back through the public field map. a(callback) hands that map to the callback on the main
 * thread. The lifecycle calls the activity forwards are recorded in lifecycleState:
 * a(Bundle) onCreate, a() onDestroy, b() onLowMemory, c() onPause, d() onResume, e() onStart,
 * f() onStop.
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
    public final c.b.a.b.h.b_2 map = new c.b.a.b.h.b_2();

    /** The last lifecycle call: "new", "created", "started", "resumed", "paused", "stopped" or "destroyed". */
    public String lifecycleState = "new";

    /** Set by b() (onLowMemory). */
    public boolean lowMemory;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** onCreate, with the activity's saved state (may be null). */
    public void a(Bundle savedInstanceState) {
        lifecycleState = "created";
    }

    /** Hands the map to the callback, posted to the main thread. */
    public void a(final c.b.a.b.h.d_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(map);
            }
        });
    }

    /** onDestroy */
    public void a() {
        lifecycleState = "destroyed";
    }

    /** onLowMemory */
    public void b() {
        lowMemory = true;
    }

    /** onPause */
    public void c() {
        lifecycleState = "paused";
    }

    /** onResume */
    public void d() {
        lifecycleState = "resumed";
    }

    /** onStart */
    public void e() {
        lifecycleState = "started";
    }

    /** onStop */
    public void f() {
        lifecycleState = "stopped";
    }
}
