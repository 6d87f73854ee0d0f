/*
 * Copies a multi-choice dialog's checked flags into one row of activity.alertState when the dialog
 * button is clicked. Until then the activity's state is unchanged.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.SetAlertsActivity;

public class SetAlertsMultiChoiceApplyListener implements DialogInterface.OnClickListener {

    public final SetAlertsActivity activity;
    public final boolean[] checked;
    public final int groupIndex;
    public final int[] columns;

    public SetAlertsMultiChoiceApplyListener(final SetAlertsActivity activity, final boolean [] checked, final int groupIndex, final int[] columns) {
        this.activity = activity;
        this.checked = checked;
        this.groupIndex = groupIndex;
        this.columns = columns;
    }

    public void onClick(DialogInterface dialog, int which) {
        for (int i = 0; i < checked.length; i++) {
            // columns maps dialog item i to an alertState column. For example, checked
            // {true,false} with columns {2,5} sets [groupIndex][2] true and [groupIndex][5] false.
            // columns must be at least as long as checked.
            activity.alertState[groupIndex][columns[i]] = checked[i];
        }
    }

}
