/*
 * Dialog click handler taking an AddEditStopActivity SaveStopTask. It ignores the task and does
 * nothing when clicked.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.AddEditStopActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(AddEditStopActivity.SaveStopTask source) {}

    public void onClick(DialogInterface dialog, int which) {

    }

}
