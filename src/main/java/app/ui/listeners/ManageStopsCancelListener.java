/*
 * Cancel handler for ManageStopsActivity dialogs. The activity is not stored, and a click adds
 * nothing beyond the dialog's own handling.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.ManageStopsActivity;

public class ManageStopsCancelListener implements DialogInterface.OnClickListener {

    public ManageStopsCancelListener(ManageStopsActivity source) {}

    public void onClick(DialogInterface dialog, int which) {

    }

}
