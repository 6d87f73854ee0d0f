/*
 * Stand-in for the app store library's update info: a(updateType) tells whether an update of that
 * type (0 flexible, 1 immediate) can be started. h is the one implementation.
 */
package c.b.a.d.a.a;

public abstract class a_2 {

    public abstract boolean a(int updateType);
}
