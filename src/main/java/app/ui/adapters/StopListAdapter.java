/*
 * Lists stop objects from a JSONArray in a RecyclerView, showing each object's "name" in a single
 * text view. Holders inflate stops_list_item once, and binds read the object at their position
 * from the public items array.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltetro.kidssecure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopListAdapter extends RecyclerView.Adapter<StopListAdapter.StopViewHolder> {

    public JSONArray items;

    public StopListAdapter(JSONArray mItems) {
        items = mItems;
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stops_list_item, parent, false);
        return new StopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        try {
            JSONObject row = items.getJSONObject(position);
            // A missing "name" throws. The exception is only logged, leaving the recycled row's
            // previous text in place.
            holder.stopName.setText(row.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Null items count as zero rows.
        return items != null ? items.length() : 0;
    }

    public class StopViewHolder extends RecyclerView.ViewHolder {

        public TextView stopName;

        public StopViewHolder(View itemView) {
            super(itemView);
            stopName = (TextView) itemView.findViewById(R.id.list_stop_name);
        }

    }

}
