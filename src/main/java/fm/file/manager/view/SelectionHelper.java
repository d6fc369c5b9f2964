/*
 * Keeps a file list's bottom button bar in step with its selection: the adapter owns which rows
 * are selected, and the bar shows exactly while its selected count is above zero.
 */
package fm.file.manager.view;

import android.view.View;
import android.widget.LinearLayout;

import fm.file.manager.MainActivity;
import fm.file.manager.adapter.FileListAdapter;

/**
 * Tracks row selection in a file list and shows the bottom buttons while anything is selected.
 */
public class SelectionHelper {
    private final FileListAdapter adapter;
    private final LinearLayout bottomButtons;

    public SelectionHelper(MainActivity activity, FileListAdapter adapter, LinearLayout bottomButtons) {
        this.adapter = adapter;
        this.bottomButtons = bottomButtons;
    }

    public void toggleItem(int position) {
        adapter.toggleSelection(position);
        // Visibility is read back from the adapter after toggling, so deselecting the last row
        // hides the bar.
        bottomButtons.setVisibility(isActive() ? View.VISIBLE : View.GONE);
    }

    public boolean isActive() {
        return adapter.getSelectedCount() > 0;
    }

    public void exitSelectionMode() {
        adapter.deselectAll();
        bottomButtons.setVisibility(View.GONE);
    }
}
