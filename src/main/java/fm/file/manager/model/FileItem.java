/*
 * Holds one listing entry's names, paths, type code, permissions, flags, timestamp and size in
 * plain fields that callers fill through setters and read through getters. No setter checks or
 * derives anything, so each getter returns what was last set, or null, false or 0 if nothing was.
 */
package fm.file.manager.model;

/**
 * Plain holder for one directory entry. FileOperationTask reads isOnSdCard and isOnUsbStorage to
 * send deletes and moves through DocumentFile instead of java.io.File on API 19 and later.
 */
public class FileItem {
    private String name;
    private String path;
    private String parent;
    private String typeCode;
    private String permissions;
    private boolean symbolicLink;
    private boolean hidden;
    private boolean directory;
    private long lastModified;
    /**
     * size holds a byte count, and CalculateSizeTask adds it directly for non-directory entries.
     * sizeText is stored separately and never derived from size here, so the two can disagree when
     * only one is set.
     */
    private long size;
    private String sizeText;
    /**
     * Both storage flags start false, so FileOperationTask removes an entry whose storage was
     * never set through java.io.File.
     */
    private boolean onSdCard = false;
    private boolean onUsbStorage = false;

    public void setSymbolicLink(boolean symbolicLink) {
        this.symbolicLink = symbolicLink;
    }

    public void setOnUsbStorage(boolean onUsbStorage) {
        this.onUsbStorage = onUsbStorage;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public long getLastModified() {
        return lastModified;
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

    public String getPermissions() {
        return permissions;
    }

    public String getSizeText() {
        return sizeText;
    }

    public long getSize() {
        return size;
    }

    /**
     * FileOperationTask uses this flag, not the disk, to choose between folder and file copy
     * steps, while its deletes check the disk instead.
     */
    public boolean isDirectory() {
        return directory;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isOnSdCard() {
        return onSdCard;
    }

    public boolean isSymbolicLink() {
        return symbolicLink;
    }

    public boolean isOnUsbStorage() {
        return onUsbStorage;
    }

    public void setDirectory(boolean isDirectory) {
        directory = isDirectory;
    }

    public void setHidden(boolean isHidden) {
        hidden = isHidden;
    }

    public void setTypeCode(String code) {
        typeCode = code;
    }

    public void setDepth(int i) {
    }

    public void setLastModified(long time) {
        lastModified = time;
    }

    public void setName(String name1) {
        name = name1;
    }

    public void setParent(String parentPath) {
        parent = parentPath;
    }

    public void setPath(String path1) {
        path = path1;
    }

    public void setPermissions(String s) {
        permissions = s;
    }

    public void setOnPrimaryStorage(boolean b) {
    }

    public void setOnSdCard(boolean isOnSdCard) {
        onSdCard = isOnSdCard;
    }

    public void setSizeText(String s) {
        sizeText = s;
    }

    public void setSize(long bytes) {
        size = bytes;
    }
}
