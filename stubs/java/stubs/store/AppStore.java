/*
 * Stand-in for the app store the AppUpdateManager asks. updateInfo(packageName) answers the
 * package's AppUpdateInfo. It answers "no update" (availability 1): nothing in the app can change that.
 *
 * Test hooks (called only by tests):
 *   offerUpdate(results...)  the store offers an update (availability 2). Each update flow started
 *                            afterwards takes the next result code and hands it to the activity's
 *                            onActivityResult(requestCode, result, null) on the main thread:
 *                            Activity.RESULT_OK = update done (the store then answers "no update"),
 *                            Activity.RESULT_CANCELED = cancelled, any other code = failed (the
 *                            update stays available). A flow started when no result is left stays
 *                            open: the store answers availability 3 (in progress) until the next
 *                            offerUpdate.
 *   reset()                  back to "no update", no results, flowsStarted 0.
 *   flowsStarted             number of update flows started.
 */
package stubs.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.Task;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

public class AppStore {

    private static int availability = 1;
    private static final ArrayDeque<Integer> flowResults = new ArrayDeque<Integer>();
    public static volatile int flowsStarted;

    public final Context context;

    public AppStore(Context context) {
        this.context = context;
    }

    /** Asks for the update info of the package. */
    public Task<AppUpdateInfo> updateInfo(String packageName) {
        synchronized (AppStore.class) {
            return new Task<AppUpdateInfo>(new AppUpdateInfo(packageName, availability));
        }
    }

    /** Test hook: offer an update whose flows end with these result codes, in order. */
    public static synchronized void offerUpdate(int... results) {
        availability = 2;
        flowResults.clear();
        for (int result : results) {
            flowResults.add(result);
        }
    }

    /** Test hook: no update, no results, no flows counted. */
    public static synchronized void reset() {
        availability = 1;
        flowResults.clear();
        flowsStarted = 0;
    }

    public boolean startUpdateFlow(final Activity activity, final int requestCode) {
        final Integer result;
        synchronized (AppStore.class) {
            if (availability == 1) {
                return false;
            }
            flowsStarted++;
            result = flowResults.poll();
            if (result == null) {
                availability = 3;
                return true;
            }
            availability = (result == Activity.RESULT_OK) ? 1 : 2;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, requestCode, result);
            }
        });
        return true;
    }

    // onActivityResult is protected in Activity, so the store's answer is handed over by reflection.
    private static void deliverResult(Activity activity, int requestCode, int resultCode) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
