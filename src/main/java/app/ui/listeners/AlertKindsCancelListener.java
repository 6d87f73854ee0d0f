/*
 * Dialog button handler that keeps nothing from its SetAlertsActivity argument, so a click has no
 * effect beyond what the dialog itself does.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.SetAlertsActivity;

public class AlertKindsCancelListener implements DialogInterface.OnClickListener {

    public AlertKindsCancelListener(SetAlertsActivity source) {}

    public void onClick(DialogInterface dialog, int which) {

    }

}
