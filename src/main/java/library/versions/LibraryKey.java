package library.versions;

/**
 * Common supertype for library entries; it declares no members of its own.
 */
public abstract class LibraryKey {
}
