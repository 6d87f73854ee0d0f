/*
 * A Firebase ComponentFactory that builds a LibraryInfo from every LibraryKey the container
 * supplies through setOf, paired with the shared LibraryRegistry. The factory holds no state, so
 * the single INSTANCE can be reused.
 */
package library.versions;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class LibraryVersionFactory implements ComponentFactory<LibraryInfo> {

    public static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

    @Override
    public LibraryInfo create(ComponentContainer container) {
        return new LibraryInfo(container.setOf(LibraryKey.class), LibraryRegistry.getInstance());
    }
}
