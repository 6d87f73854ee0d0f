/*
 * Records each tick or untick in a multi-choice dialog into the checked array it was given. The
 * array is held by reference, so its creator sees every change. The activity argument is not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.SetAlertsActivity;

public class SetAlertsMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final boolean[] checked;

    public SetAlertsMultiChoiceListener(final SetAlertsActivity activity, final boolean[] checked) {
        this.checked = checked;
    }

    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

}
