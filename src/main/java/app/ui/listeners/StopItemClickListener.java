package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import app.common.touch.RecyclerTouchListener;

import com.peltetro.kidssecure.parent.activities.AddEditStopActivity;
import com.peltetro.kidssecure.parent.activities.ManageStopsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StopItemClickListener implements RecyclerTouchListener.ClickListener {

    public final ManageStopsActivity activity;

    public StopItemClickListener(final ManageStopsActivity mActivity) {
        activity = mActivity;
    }

    @Override
    public void onItemClick(View view, final int position) {
        // A click is ignored until the stops have been loaded.
        if (activity.stops != null) {
            // All five keys are required. A missing key or an out-of-range position throws before
            // startActivity, so nothing opens and the error is only logged.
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
        b.b.k.k.a_2 contextMenu = new b.b.k.k.a_2(activity.context);
        contextMenu.a.f = "Remove!";
        contextMenu.a.v = contextMenuItems;
        // Only the position is captured here; the stop id is read from stops when the user
        // confirms.
        contextMenu.a.x = new RemoveStopConfirmListener(activity, position);
        contextMenu.a.l = "Cancel";
        contextMenu.a.n = new ManageStopsCancelListener(activity);
        contextMenu.a().show();
    }

}
