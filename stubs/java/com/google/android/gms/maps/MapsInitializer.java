/*
 * Stand-in for the maps library's MapsInitializer: initialize(context) prepares the map factories before
 * descriptors and camera updates are made. Nothing needs preparing here; the call is recorded.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** True once initialize(context) has been called in this process. */
    public static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
