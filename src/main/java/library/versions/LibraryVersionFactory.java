package library.versions;

import c.b.b.f.e_2;
import c.b.b.f.i;

/**
 * Single shared factory that builds a LibraryInfo with the process-wide registry.
 */
public final class LibraryVersionFactory implements i {

    public static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

    @Override
    public Object a(e_2 container) {
        // The registry is created on the first call if it does not exist yet.
        return new LibraryInfo(container.c(LibraryKey.class), LibraryRegistry.getInstance());
    }
}
