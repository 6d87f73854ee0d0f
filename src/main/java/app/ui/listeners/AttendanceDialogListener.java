package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.AttendanceActivity;

public class AttendanceDialogListener implements DialogInterface.OnClickListener {

    /**
     * The task is not stored; clicking this button runs no code.
     */
    public AttendanceDialogListener(AttendanceActivity.FetchAttendanceTask source) {}

    public void onClick(DialogInterface dialog, int which) {
        
    }

}
