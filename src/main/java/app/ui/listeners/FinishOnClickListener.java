/*
 * Finishes the AddEditStopActivity held by the given SaveStopTask when the dialog is clicked. The
 * which argument is ignored, so every button it is attached to closes that screen.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.AddEditStopActivity;

public class FinishOnClickListener implements DialogInterface.OnClickListener {

    public final AddEditStopActivity.SaveStopTask source;

    public FinishOnClickListener(AddEditStopActivity.SaveStopTask source) {
        this.source = source;
    }

    public void onClick(DialogInterface dialog, int which) {
        source.activity.finish();
    }

}
