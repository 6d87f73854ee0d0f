/*
 * Stand-in for the app store library's update info as the store answers it: c_4 is the update
 * availability, 1 no update, 2 update available, 3 an update flow already in progress.
 */
package c.b.a.d.a.a;

public class h extends a_2 {

    public final String packageName;

    /** Update availability */
    public final int c_4;

    public h(String packageName, int availability) {
        this.packageName = packageName;
        this.c_4 = availability;
    }

    /** Flexible (0) and immediate (1) updates can be started only while one is available. */
    @Override
    public boolean a(int updateType) {
        return (updateType == 0 || updateType == 1) && c_4 == 2;
    }
}
