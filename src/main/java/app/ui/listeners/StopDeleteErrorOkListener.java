/*
 * Dialog click handler built from a StopDeleteTask. The task is discarded, and clicking has no
 * effect of its own.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.ManageStopsActivity;

public class StopDeleteErrorOkListener implements DialogInterface.OnClickListener {

    public StopDeleteErrorOkListener(ManageStopsActivity.StopDeleteTask source) {}

    public void onClick(DialogInterface dialog, int which) {

    }

}
