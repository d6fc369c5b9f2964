/*
 * Four location kinds: home, local, category and file server.
 */
package fm.file.manager.ops;

public enum LocationType {

    HOME, LOCAL, CATEGORY, FILE_SERVER
}
