/*
 * Opens SetAlertsActivity's alert dialog for the tapped row position. A JSONException raised while
 * building it is only logged, and no dialog appears.
 */
package app.ui.listeners;

import android.view.View;

import app.common.touch.RecyclerTouchListener;

import com.peltetro.kidssecure.parent.activities.SetAlertsActivity;

import org.json.JSONException;

public class SetAlertsItemClickListener implements RecyclerTouchListener.ItemClickListener {

    public final SetAlertsActivity activity;

    public SetAlertsItemClickListener(SetAlertsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            SetAlertsActivity.showAlertDialog(activity, position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Long presses are ignored.
     */
    @Override
    public void onItemLongClick(View view, int position) {

    }

}
