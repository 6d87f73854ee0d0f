/*
 * Stand-in for the maps library's initializer: a(context) prepares the map factories before
 * descriptors and camera updates are made. Nothing needs preparing here; the call is recorded.
 */
package c.b.a.b.h;

import android.content.Context;

public final class c_2 {

    /** True once a(context) has been called in this process. */
    public static volatile boolean initialized;

    public static void a(Context context) {
        initialized = true;
    }
}
