/*
 * Reacts to taps and long presses on ManageStopsActivity's stop list. A tap opens
 * AddEditStopActivity with the stop's id, name, lat, lng and radius as extras. A long press shows
 * a one-item menu whose pick goes to RemoveStopConfirmListener and whose Cancel button goes to
 * ManageStopsCancelListener.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.common.touch.RecyclerTouchListener;

import com.peltetro.kidssecure.parent.activities.AddEditStopActivity;
import com.peltetro.kidssecure.parent.activities.ManageStopsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StopItemClickListener implements RecyclerTouchListener.ItemClickListener {

    public final ManageStopsActivity activity;

    public StopItemClickListener(final ManageStopsActivity mActivity) {
        activity = mActivity;
    }

    @Override
    public void onItemClick(View view, final int position) {
        // Without loaded stops, a tap does nothing. If any of the five fields is missing, its
        // getter throws, the error is logged and no screen opens.
        if (activity.stops != null) {
            try {
                JSONObject item = activity.stops.getJSONObject(position);
                Intent intent = new Intent(activity.context, AddEditStopActivity.class);
                intent.putExtra("id", item.getInt("id"));
                intent.putExtra("name", item.getString("name"));
                intent.putExtra("lat", item.getDouble("lat"));
                intent.putExtra("lng", item.getDouble("lng"));
                intent.putExtra("radius", item.getDouble("radius"));
                activity.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemLongClick(View view, final int position) {
        final CharSequence[] contextMenuItems = {"Remove this stop"};
        AlertDialog.Builder contextMenu = new AlertDialog.Builder(activity.context);
        contextMenu.setTitle("Remove!");
        // Only the position is captured here. The listener looks up the stop's id in
        // activity.stops when the item is picked.
        contextMenu.setItems(contextMenuItems, new RemoveStopConfirmListener(activity, position));
        contextMenu.setNegativeButton("Cancel", new ManageStopsCancelListener(activity));
        contextMenu.create().show();
    }

}
