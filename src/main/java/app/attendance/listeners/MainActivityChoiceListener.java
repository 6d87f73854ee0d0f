/*
 * Handles a pick in a list dialog. It stores the chosen stop index on MainActivity, shows that
 * item's label, sets attendanceState to 3 and then asks the activity to refresh.
 */
package app.attendance.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.attendant.activities.MainActivity;

public class MainActivityChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] items;

    public MainActivityChoiceListener(final MainActivity activity, final String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        // i is the clicked item position and also indexes items, so items must be in the dialog's
        // list order.
        activity.selectedStopIndex = i;
        activity.stopText.setText(items[i]);
        activity.attendanceState = 3;
        activity.refreshState();
    }
}
