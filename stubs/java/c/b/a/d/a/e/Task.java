/*
 * Stand-in for the app store library's task: an answer that is already known. a(listener) posts
 * the answer to the listener on the main thread and returns this task.
 */
package c.b.a.d.a.e;

import android.os.Handler;
import android.os.Looper;

public class Task {

    private final Object result;

    public Task(Object result) {
        this.result = result;
    }

    /** Adds a success listener. */
    public Task a(final a_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(result);
            }
        });
        return this;
    }
}
