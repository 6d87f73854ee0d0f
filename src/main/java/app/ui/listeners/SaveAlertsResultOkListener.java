/*
 * Click handler for a SetAlertsActivity SaveAlertsTask result dialog. The task is not stored, and
 * a click performs no action.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.SetAlertsActivity;

public class SaveAlertsResultOkListener implements DialogInterface.OnClickListener {

    public SaveAlertsResultOkListener(SetAlertsActivity.SaveAlertsTask source) {

    }

    public void onClick(DialogInterface dialog, int which) {

    }

}
