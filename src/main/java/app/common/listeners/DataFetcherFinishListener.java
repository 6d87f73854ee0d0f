/*
 * Closes the screen that ran a data fetch when a dialog button is pressed. fetcher.activity is
 * read when the click happens, not at construction, so the task's activity must be set by then.
 */
package app.common.listeners;

import android.content.DialogInterface;

import com.peltetro.kidssecure.common.activities.DataFetcherActivity;

public class DataFetcherFinishListener implements DialogInterface.OnClickListener {
    public final DataFetcherActivity.DataFetchTask fetcher;

    public DataFetcherFinishListener(final DataFetcherActivity.DataFetchTask fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Closes the task's activity.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fetcher.activity.finish();
    }
}
