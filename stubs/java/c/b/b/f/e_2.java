/*
 * Stand-in for the push-messaging library's component container, which the host hands to a
 * component factory (c.b.b.f.i): c(type) gives every registered component of that type.
 */
package c.b.b.f;

import java.util.Set;

public interface e_2 {

    <T> Set<T> c(Class<T> type);
}
