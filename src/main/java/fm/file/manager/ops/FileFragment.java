package fm.file.manager.ops;

import androidx.fragment.app.Fragment;

/**
 * Base class of every tab's fragment
 */
public abstract class FileFragment extends Fragment {

    /**
     * Hosts drive tab id, selection and refresh through these methods without knowing the
     * concrete fragment.
     */
    public abstract int getTabId();

    public abstract void setTabId(int tabId);

    public abstract FileCategory getCategory();

    public abstract String getCurrentPath();

    public abstract boolean canPaste();

    public abstract String getTitle();

    public abstract LocationType getLocationType();

    public abstract void refreshItems();

    public abstract void sortItems();

    public abstract void clearSelection();

    public abstract void onBackPressed();
}
