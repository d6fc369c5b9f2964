package fm.file.manager.model;

/**
 * Plain holder for one directory entry. FileOperationTask reads isLink and isReadOnly to send
 * deletes and moves through DocumentFile instead of java.io.File on API 19 and later.
 */
public class FileItem {
    private String name;
    private String path;
    private String parent;
    private String mimeType;
    private String extension;
    private boolean selected;
    private boolean hidden;
    private boolean directory;
    private long size;
    private long modified;
    private String owner;
    /**
     * Both start false, so an entry built without these setters takes the plain java.io.File route
     * in FileOperationTask.
     */
    private boolean link = false;
    private boolean readOnly = false;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        return extension;
    }

    public String getOwner() {
        return owner;
    }

    public long getModified() {
        return modified;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLink() {
        return link;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setDirectory(boolean isDirectory) {
        directory = isDirectory;
    }

    public void setHidden(boolean isHidden) {
        hidden = isHidden;
    }

    public void setMimeType(String type) {
        mimeType = type;
    }

    public void setDepth(int i) {
    }

    public void setSize(long newSize) {
        size = newSize;
    }

    public void setName(String name1) {
        name = name1;
    }

    public void setParent(String mSdcardPath) {
        parent = mSdcardPath;
    }

    public void setPath(String path1) {
        path = path1;
    }

    public void setExtension(String s) {
        extension = s;
    }

    public void setChecked(boolean b) {
    }

    public void setLink(boolean isLink) {
        link = isLink;
    }

    public void setOwner(String s) {
        owner = s;
    }

    public void setModified(long date) {
        modified = date;
    }
}
