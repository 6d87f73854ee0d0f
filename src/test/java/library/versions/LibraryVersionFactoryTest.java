/*
 * Checks that LibraryVersionFactory.INSTANCE.create turns the LibraryKey set that a container
 * hands it into a LibraryInfo. The names are joined as name/version with single spaces, in the
 * set's order, and the info carries the shared LibraryRegistry instance. An empty set gives an
 * empty string. The container built below answers setOf only for LibraryKey.
 */
package library.versions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.inject.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/** The library call, with a container playing the host's part. */
public class LibraryVersionFactoryTest {

    @Test
    public void formatsTheRegisteredLibrariesAndTheEmptySet() {
        // A LinkedHashSet keeps insertion order, so the expected string can put kids-secure before
        // push.
        Set<LibraryKey> registered = new LinkedHashSet<>(Arrays.<LibraryKey>asList(
                new LibraryVersion("kids-secure", "1.0"), new LibraryVersion("push", "19.0.1")));
        LibraryInfo info = LibraryVersionFactory.INSTANCE.create(container(registered));
        assertEquals("kids-secure/1.0 push/19.0.1", info.libraryNames);
        assertSame(LibraryRegistry.getInstance(), info.registry);

        assertEquals("", LibraryVersionFactory.INSTANCE.create(container(Collections.<LibraryKey>emptySet())).libraryNames);
    }

    /** The host's container: gives the library entries registered with it when asked for LibraryKey. */
    static ComponentContainer container(final Set<LibraryKey> registered) {
        return new ComponentContainer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> setOf(Class<T> type) {
                // Every other type gets an empty set rather than null.
                return type == LibraryKey.class ? (Set<T>) registered : Collections.<T>emptySet();
            }

            @Override
            public <T> Provider<Set<T>> setOfProvider(Class<T> type) {
                // The providers defer to setOf and get, so they give the same answers as the
                // direct calls.
                return () -> setOf(type);
            }

            @Override
            public <T> T get(Class<T> type) {
                // A single-instance lookup answers null for every type.
                return null;
            }

            @Override
            public <T> Provider<T> getProvider(Class<T> type) {
                return () -> get(type);
            }
        };
    }
}
