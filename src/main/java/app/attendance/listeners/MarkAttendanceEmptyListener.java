/*
 * A dialog click handler with no action. Its constructor accepts a
 * MarkAttendanceActivity.SaveAttendanceTask and keeps no reference to it.
 */
package app.attendance.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.attendant.activities.MarkAttendanceActivity;

public class MarkAttendanceEmptyListener implements DialogInterface.OnClickListener {
    public MarkAttendanceEmptyListener(final MarkAttendanceActivity.SaveAttendanceTask task) { }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {

    }
}
