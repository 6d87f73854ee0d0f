/*
 * Handles a pick from the remove-stop menu by starting a StopDeleteTask for the stop at the
 * position stored when the menu opened.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.peltetro.kidssecure.parent.activities.ManageStopsActivity;

import org.json.JSONException;

public class RemoveStopConfirmListener implements DialogInterface.OnClickListener {

    public final ManageStopsActivity activity;
    public final int position;

    public RemoveStopConfirmListener(ManageStopsActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            // Index 0 is the menu's only entry, "Remove this stop", so other values are ignored.
            if (which == 0) {
                if (activity.stops != null) {
                    // The id is read from activity.stops at click time. A missing id throws and is
                    // only logged, so no deletion starts. THREAD_POOL_EXECUTOR lets the task run
                    // in parallel with other AsyncTasks.
                    activity.new StopDeleteTask(activity.stops.getJSONObject(position).getInt("id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
