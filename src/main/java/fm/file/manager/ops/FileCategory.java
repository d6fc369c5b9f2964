/*
 * Media and document categories, each carrying a fixed display label that getLabel returns.
 */
package fm.file.manager.ops;

public enum FileCategory {

    MUSIC("Music"), PLAYLIST("Playlist"), VIDEO("Videos"), IMAGE("Images"), DOCUMENT("Documents");

    private final String label;

    FileCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
