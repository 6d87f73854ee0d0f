/*
 * Stand-in for the app store library's success listener: a(result) is called on the main thread
 * with the result of the task it was added to.
 */
package c.b.a.d.a.e;

public interface a_2 {

    void a(Object result);
}
