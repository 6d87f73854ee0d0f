/*
 * Lists route objects from a JSONArray in a RecyclerView, one text view per row showing the
 * object's "number" value. Holders inflate route_list_item and cache that view, and each bind
 * reads the object at its position from the public items array.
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

public class RouteListAdapter extends RecyclerView.Adapter<RouteListAdapter.RouteViewHolder> {

    public JSONArray items;

    public RouteListAdapter(JSONArray mItems) {
        items = mItems;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_list_item, parent, false);
        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        try {
            JSONObject row = items.getJSONObject(position);
            // A missing "number" key throws. The exception is only logged, so the recycled row
            // keeps the text it showed before.
            holder.routeNumber.setText(row.getString("number"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Null items count as zero rows.
        return items != null ? items.length() : 0;
    }

    public class RouteViewHolder extends RecyclerView.ViewHolder {

        public TextView routeNumber;

        public RouteViewHolder(View itemView) {
            super(itemView);
            routeNumber = (TextView) itemView.findViewById(R.id.list_route_number);
        }

    }

}
