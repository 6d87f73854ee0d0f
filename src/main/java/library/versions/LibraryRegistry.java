/*
 * Holds one lazily created set of library keys for the process. Creation uses double-checked
 * locking on the class with a volatile field, so every thread sees a fully built instance.
 */
package library.versions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {

    public static volatile LibraryRegistry instance;
    public final Set<LibraryKey> libraries = new HashSet<>();

    public static LibraryRegistry getInstance() {
        LibraryRegistry r = instance;
        if (r == null) {
            synchronized (LibraryRegistry.class) {
                // Reading again inside the lock stops two threads that both saw null from each
                // creating a registry.
                r = instance;
                if (r == null) {
                    r = new LibraryRegistry();
                    instance = r;
                }
            }
        }
        return r;
    }

    public Set<LibraryKey> getLibraries() {
        synchronized (libraries) {
            // Returns a read-only view of the live set, not a copy, so later additions appear
            // through it.
            return Collections.unmodifiableSet(libraries);
        }
    }
}
