/*
 * Stand-in for the app store library's update manager type; c_2 is the one implementation.
 */
package c.b.a.d.a.a;

public interface b_2 {
}
