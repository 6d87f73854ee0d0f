/*
 * Stand-in for the app store library's AppUpdateManager: it asks the store (stubs.store.AppStore)
 * about the context's package. startUpdateFlowForResult starts the update flow, whose result
 * comes back to activity.onActivityResult(requestCode, ...).
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

import stubs.store.AppStore;

public class AppUpdateManager {

    private final AppStore store;
    private final Context context;

    AppUpdateManager(AppStore store, Context context) {
        this.store = store;
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return store.updateInfo(context.getPackageName());
    }

    /** Starts the update flow; false when the store has no update to offer. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return store.startUpdateFlow(activity, requestCode);
    }
}
