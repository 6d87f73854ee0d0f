/*
 * An empty marker interface that LibraryInfo implements.
 */
package library.versions;

public
interface LibraryComponent {

}
