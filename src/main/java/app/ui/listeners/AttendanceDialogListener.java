/*
 * Click handler built from BackupAttendanceActivity's AttendanceFetchTask. It keeps no reference
 * to the task and its onClick does nothing.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.BackupAttendanceActivity;

public class AttendanceDialogListener implements DialogInterface.OnClickListener {

    public AttendanceDialogListener(BackupAttendanceActivity.AttendanceFetchTask source) {}

    public void onClick(DialogInterface dialog, int which) {
        
    }

}
