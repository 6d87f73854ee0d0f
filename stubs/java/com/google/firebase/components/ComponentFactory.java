/*
 * Stand-in for the push-messaging library's ComponentFactory: create(container) builds one
 * component from what the container holds.
 */
package com.google.firebase.components;

public interface ComponentFactory<T> {

    T create(ComponentContainer container);
}
