/*
 * Click handler made from LocationActivity's RouteLoadTask. It keeps no reference to the task, and
 * a click does nothing.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.LocationActivity;

public class LocationDialogListener implements DialogInterface.OnClickListener {

    public LocationDialogListener(LocationActivity.RouteLoadTask source) {

    }

    public void onClick(DialogInterface dialog, int which) {

    }

}
