/*
 * Lists three file actions: cut, copy and delete.
 */
package fm.file.manager.ops;

public enum FileAction {

    CUT, COPY, DELETE
}
