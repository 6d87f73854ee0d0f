/*
 * Stand-in for the app store library's AppUpdateManagerFactory.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import stubs.store.AppStore;

public class AppUpdateManagerFactory {

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(new AppStore(context), context);
    }
}
