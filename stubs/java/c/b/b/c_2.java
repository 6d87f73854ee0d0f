/*
 * Stand-in for the push-messaging library's start-up entry: the Application calls a(context) once
 * in onCreate. It records the application context, which FirebaseInstanceId needs to keep its
 * tokens; a later call replaces the earlier record.
 */
package c.b.b;

import android.content.Context;

public final class c_2 {

    private static volatile c_2 initialized;

    public final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static c_2 a(Context context) {
        Context appContext = context.getApplicationContext();
        c_2 app = new c_2(appContext != null ? appContext : context);
        initialized = app;
        return app;
    }

    /** The record made by the last a(context), or null before start-up. */
    public static c_2 getInitialized() {
        return initialized;
    }
}
