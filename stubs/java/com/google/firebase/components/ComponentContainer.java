/*
 * Stand-in for the push-messaging library's ComponentContainer, which the host hands to a
 * ComponentFactory: setOf(type) gives every registered component of that type.
 */
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {

    <T> Set<T> setOf(Class<T> type);
}
