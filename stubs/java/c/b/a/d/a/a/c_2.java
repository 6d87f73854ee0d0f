/*
 * Stand-in for the app store library's update manager: a is the store (d_2) it asks, b the
 * context whose package it asks about. a(info, updateType, activity, requestCode) starts the
 * update flow, whose result comes back to activity.onActivityResult(requestCode, ...).
 */
package c.b.a.d.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

public class c_2 implements b_2 {

    public final d_2 a;
    public final Context b;

    public c_2(d_2 store, Context context) {
        this.a = store;
        this.b = context;
    }

    /** Starts the update flow; false when the store has no update to offer. */
    public boolean a(a_2 info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return a.startUpdateFlow(activity, requestCode);
    }
}
