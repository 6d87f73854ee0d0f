/*
 * Stand-in for the app store library's AppUpdateInfo as the store answers it. The update
 * availability is 1 no update, 2 update available, 3 an update flow already in progress.
 */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    public final String packageName;

    private final int availability;

    public AppUpdateInfo(String packageName, int availability) {
        this.packageName = packageName;
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }

    /** Flexible (0) and immediate (1) updates can be started only while one is available. */
    public boolean isUpdateTypeAllowed(int updateType) {
        return (updateType == 0 || updateType == 1) && availability == 2;
    }
}
