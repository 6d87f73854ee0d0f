/*
 * An immutable name and version pair used as a set key. Equality is by value and the hash covers
 * both strings, so equal pairs collapse into one HashSet entry.
 */
package library.versions;

public final class LibraryVersion extends LibraryKey {

    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        // Both parts must be non-null. The NullPointerException names the missing part, and this
        // check lets equals and hashCode use the fields without null checks.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LibraryKey) {
            LibraryKey that = (LibraryKey) o;
            // The other key is read as a LibraryVersion, and it matches only when both the name
            // and the version are equal.
            return (this.libraryName.equals(((LibraryVersion) that).libraryName))
                    && (this.version.equals(((LibraryVersion) that).version));
        }
        return false;
    }

    @Override public int hashCode() {
        // For each field in turn, h becomes h * 1000003 xor that field's hashCode, starting from
        // 1. So h is first 1000003 ^ nameHash, and that times 1000003 ^ versionHash gives the
        // result, with int overflow wrapping.
        int h = 1;
        h *= 1000003;
        h ^= this.libraryName.hashCode();
        h *= 1000003;
        h ^= this.version.hashCode();
        return h;
    }

    @Override public String toString() {
        return "LibraryVersion{"
                + "libraryName=" + libraryName + ", "
                + "version=" + version
                + "}";
    }

}
