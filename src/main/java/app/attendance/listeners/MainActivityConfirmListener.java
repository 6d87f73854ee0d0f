/*
 * Passes the dialog's click value i unchanged to MainActivity.selectRoute, together with the
 * activity given at construction.
 */
package app.attendance.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.attendant.activities.MainActivity;

public class MainActivityConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainActivityConfirmListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        MainActivity.selectRoute(activity, i);
    }
}
