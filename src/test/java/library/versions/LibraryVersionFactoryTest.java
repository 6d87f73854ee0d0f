package library.versions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import c.b.b.f.e_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/** Job 22: the library call, with a container playing the host's part. */
public class LibraryVersionFactoryTest {

    @Test
    public void formatsTheRegisteredLibrariesAndTheEmptySet() {
        Set<LibraryKey> registered = new LinkedHashSet<>(Arrays.<LibraryKey>asList(
                new LibraryVersion("kids-secure", "1.0"), new LibraryVersion("push", "19.0.1")));
        LibraryInfo info = (LibraryInfo) LibraryVersionFactory.INSTANCE.a(container(registered));
        assertEquals("kids-secure/1.0 push/19.0.1", info.libraryNames);
        assertSame(LibraryRegistry.getInstance(), info.registry);

        assertEquals("", ((LibraryInfo) LibraryVersionFactory.INSTANCE.a(container(Collections.<LibraryKey>emptySet()))).libraryNames);
    }

    /** The host's container: gives the library entries registered with it when asked for LibraryKey. */
    static e_2 container(final Set<LibraryKey> registered) {
        return new e_2() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> c(Class<T> type) {
                return type == LibraryKey.class ? (Set<T>) registered : Collections.<T>emptySet();
            }
        };
    }
}
