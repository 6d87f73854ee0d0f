/*
 * Click handler created from RouteInfoActivity's FetchRouteTask. It keeps nothing from the task
 * and does nothing on click.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.parent.activities.RouteInfoActivity;

public class RouteInfoDialogListener implements DialogInterface.OnClickListener {

    public RouteInfoDialogListener(RouteInfoActivity.FetchRouteTask source) {}

    public void onClick(DialogInterface dialog, int which) { }

}
