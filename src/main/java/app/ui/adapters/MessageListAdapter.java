/*
 * Shows a JSONArray of message objects in a RecyclerView. Each holder inflates message_list_item
 * once and caches its three text views. onBindViewHolder then fills those views from the object at
 * the bound position. The array is kept by reference in the public items field, so changes to it
 * appear only after the adapter is notified.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    public JSONArray items;

    public MessageListAdapter(JSONArray mItems) {
        items = mItems;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        try {
            JSONObject row = items.getJSONObject(position);
            // Uses "title" when present and "route" otherwise. If neither key exists, getString
            // throws, and the catch skips the remaining setText calls, so the recycled row keeps
            // its earlier date and message.
            holder.routeNumber.setText(row.has("title") ? row.getString("title") : row.getString("route"));
            holder.dateTime.setText(KidsSecureApi.formatDateTime(row.getLong("timestamp")));
            holder.message.setText(row.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list instead of a NullPointerException.
        return items != null ? items.length() : 0;
    }

    /**
     * Looks up the views once per inflated row, so binding does no findViewById calls.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView routeNumber;
        public TextView dateTime;
        public TextView message;

        public MessageViewHolder(View itemView) {
            super(itemView);
            routeNumber = itemView.findViewById(R.id.message_list_route_number);
            dateTime = itemView.findViewById(R.id.message_list_date_time);
            message = itemView.findViewById(R.id.message_list_message);
        }

    }

}
