/*
 * A dialog click handler that does nothing. Its constructor takes a MainActivity.LogoutTask and
 * stores nothing.
 */
package app.attendance.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.attendant.activities.MainActivity;

public class MainActivityEmptyListener implements DialogInterface.OnClickListener {
    public MainActivityEmptyListener(final MainActivity.LogoutTask task) { }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {

    }
}
