package app.common.model;

import android.os.AsyncTask;

/**
 * Takes no input and produces no progress or result, since all three type arguments are Void.
 */
public final class BackgroundTask extends AsyncTask<Void, Void, Void> {
    // This task has no background work; running it always fails.
    @Override
    protected Void doInBackground(Void... params) {
        throw new AbstractMethodError();
    }
}
