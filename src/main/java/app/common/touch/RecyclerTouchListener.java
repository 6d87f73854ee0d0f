/*
 * Turns touches on a RecyclerView into item click and long-click callbacks that carry the adapter
 * position of the row under the touch. On each event, onInterceptTouchEvent records the touched
 * row and the list, then feeds the event to a GestureDetector. A tap reports a click from there,
 * and a long press is reported from the detector's callback using the recorded row. The listener
 * never claims the gesture, so the list still scrolls and child views still get their touches.
 */
package app.common.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
{
    public ItemClickListener listener;
    public GestureDetector gestureDetector;
    public View touchedView;
    public RecyclerView recyclerView;

    public RecyclerTouchListener(Context context, final ItemClickListener listener)
    {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true marks the lift of a tap as handled, which is what makes
                // onInterceptTouchEvent report the click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                super.onLongPress(e);
                if (touchedView != null && RecyclerTouchListener.this.listener != null) {
                    // getChildAdapterPosition can give RecyclerView.NO_POSITION (-1) for a row
                    // that is leaving, and that value is passed on unchanged.
                    RecyclerTouchListener.this.listener.onItemLongClick(touchedView, recyclerView.getChildAdapterPosition(touchedView));
                }
            }
        });
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rView, MotionEvent event)
    {
        // Refreshed on every event, so a long press uses the row under the most recent event, and
        // the saved list lets the callback look up its position.
        touchedView = rView.findChildViewUnder(event.getX(), event.getY());
        recyclerView = rView;

        // The detector returns true here when onSingleTapUp fires, so a click is reported once per
        // tap, when the finger lifts, not on down or move.
        if (touchedView != null && listener != null && gestureDetector.onTouchEvent(event))
        {
            listener.onItemClick(touchedView, rView.getChildAdapterPosition(touchedView));
        }

        // Returning false leaves the gesture with the RecyclerView, so this class's onTouchEvent
        // is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rView, MotionEvent event) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Receives the touched row view and its adapter position.
     */
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
