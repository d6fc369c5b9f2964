package fm.file.manager.model;

import java.io.Serializable;

/**
 * Mutable state for one storage volume. FileOperationTask reads only isSdCard and isUsbStorage
 * from it, to choose between DocumentFile and java.io.File writes.
 */
public class TransferProgress implements Serializable {
    private long free;
    private long total;
    private String path;
    private String label;
    private boolean primary = false;
    private boolean removable = false;
    private boolean sdCard = false;
    private boolean usbStorage = false;

    /**
     * The free share, rounded up: free 1 of total 3 gives 33.3, reported as 34. With total 0, 0/0
     * is NaN and casts to 0, while a positive free gives Infinity and casts to Integer.MAX_VALUE.
     */
    public int getPercent() {
        return (int) Math.ceil(((double) free / total) * 100);
    }

    public long getFree() {
        return free;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public long getTotal() {
        return total;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isSdCard() {
        return sdCard;
    }

    public boolean isUsbStorage() {
        return usbStorage;
    }

    public void setFree(long bytes) {
        free = bytes;
    }

    public void setLabel(String label1) {
        label = label1;
    }

    public void setPath(String s) {
        path = s;
    }

    public void setPrimary(boolean b) {
        primary = b;
    }

    public void setRemovable(boolean b) {
        removable = b;
    }

    public void setSdCard(boolean b) {
        sdCard = b;
    }

    public void setTotal(long l) {
        total = l;
    }

    public void setUsbStorage(boolean b) {
        usbStorage = b;
    }
}
