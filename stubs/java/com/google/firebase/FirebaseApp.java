/*
 * Stand-in for the push-messaging library's FirebaseApp: the Application calls initializeApp(context)
 * once in onCreate. It records the application context, which FirebaseInstanceId needs to keep its
 * tokens; a later call replaces the earlier record.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static volatile FirebaseApp initialized;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext();
        FirebaseApp app = new FirebaseApp(appContext != null ? appContext : context);
        initialized = app;
        return app;
    }

    /** The record made by the last initializeApp(context), or null before start-up. */
    public static FirebaseApp getInstance() {
        return initialized;
    }

    public Context getApplicationContext() {
        return context;
    }
}
