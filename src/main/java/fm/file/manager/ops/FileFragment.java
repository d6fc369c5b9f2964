package fm.file.manager.ops;

import androidx.fragment.app.Fragment;

/**
 * Abstract fragment for use ancestor
 */
public abstract class FileFragment extends Fragment {

    /**
     * Hosts drive view mode, selection and refresh through these methods without knowing the
     * concrete fragment.
     */
    public abstract int getViewMode();

    public abstract void setViewMode(int viewMode);

    public abstract FileCategory getCurrentRoot();

    public abstract String getCurrentPath();

    public abstract boolean isSelectionMode();

    public abstract String getTitle();

    /**
     * Returns a LocationType, whatever the name says.
     */
    public abstract LocationType getStorageComparator();

    public abstract void refreshItems();

    public abstract void selectAll();

    public abstract void clearSelection();

    public abstract void showEmptyState();
}
