/*
 * Holds a one-line text of library names and versions built from a set of keys, together with the
 * registry it was created with. The text is computed once in the constructor, so later changes to
 * the set do not appear in it.
 */
package library.versions;

import java.util.Iterator;
import java.util.Set;

public class LibraryInfo implements LibraryComponent {

    public final String libraryNames;

    public final LibraryRegistry registry;

    public LibraryInfo(Set<LibraryKey> libraries, LibraryRegistry registry) {
        this.libraryNames = formatLibraries(libraries);
        this.registry = registry;
    }

    // Joins the entries as "name/version", separated by spaces.
    public static String formatLibraries(Set<LibraryKey> libraries) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<LibraryKey> iterator = libraries.iterator(); iterator.hasNext(); ) {
            // Every key is cast to LibraryVersion, so the set must hold only LibraryVersion
            // entries. For example, entries a/1 and b/2 give "a/1 b/2" in the set's iteration
            // order, and an empty set gives an empty string.
            LibraryVersion libraryVersion = (LibraryVersion) iterator.next();
            builder.append(libraryVersion.libraryName)
                    .append('/')
                    .append(libraryVersion.version);
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

}
