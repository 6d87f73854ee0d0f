/*
 * Stand-in for the push-messaging library's component factory: a(container) builds one component
 * from what the container holds.
 */
package c.b.b.f;

public interface i {

    Object a(e_2 container);
}
