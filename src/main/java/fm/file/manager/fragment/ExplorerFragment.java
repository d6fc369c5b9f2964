/*
 * Browses the directory tree of one storage volume, showing the entries of currentPath in a
 * RecyclerView with a breadcrumb bar above it. Tapping folders, tapping breadcrumbs or pressing
 * back only changes currentPath and then calls refreshItems, which schedules refresh to re-list
 * the folder after a short delay. Long taps start a selection through SelectionHelper, and the
 * bottom buttons act on it. Copy and cut stage the files in the activity's shared clipboard fields
 * for a later paste, while delete stages them with the DELETE mode and runs the paste at once.
 * onCreate must set storageSource and currentPath, and onCreateView must build the adapter and
 * selection helper, before any refresh runs.
 */
package fm.file.manager.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fm.file.manager.MainActivity;
import fm.file.manager.R;
import fm.file.manager.adapter.FileListAdapter;
import fm.file.manager.dialog.NewFolderDialog;
import fm.file.manager.dialog.PropertiesDialog;
import fm.file.manager.dialog.RenameDialog;
import fm.file.manager.model.FileItem;
import fm.file.manager.model.TransferProgress;
import fm.file.manager.ops.FileAction;
import fm.file.manager.ops.FileCategory;
import fm.file.manager.ops.FileFragment;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;
import fm.file.manager.ops.LocationType;
import fm.file.manager.view.SelectionHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ExplorerFragment extends FileFragment {
    private HorizontalScrollView breadcrumbScroll;
    private LinearLayout breadcrumbs;
    private RecyclerView recyclerView;
    private FileListAdapter fileListAdapter;
    private LinearLayout emptyFolderView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Context context;
    private MainActivity activity;
    private View.OnClickListener breadcrumbScrollListener;
    /**
     * Holds the entries of the listed folder in display order; onItemClick reads it by the tapped
     * position, and refresh refills it in place.
     */
    private final List<FileItem> fileList = new ArrayList<>();
    /**
     * Absolute path of the listed folder. It starts at the volume's path in onCreate, and the
     * empty string stands for the file system root.
     */
    private String currentPath;
    private SelectionHelper selectionHelper;
    private int tabId;
    /**
     * Volume this tab browses. Its path is where navigateUp stops going upward, and its type picks
     * the tab title.
     */
    private TransferProgress storageSource;

    /**
     * Re-lists currentPath and rebuilds both breadcrumbs and list, leaving selection mode first
     * because the old selected positions refer to the previous entries.
     */
    private void refresh() {
        if(selectionHelper.isActive()) selectionHelper.exitSelectionMode();

        // "/" is turned into the empty root form, so navigateUp and the listing below see a single
        // spelling of the root.
        if(this.currentPath.equals("/")) this.currentPath = "";
        // the root itself is listed through "/.."
        File storageFile = new File(currentPath.equals("") ? "/.." : currentPath);
        // Hidden entries pass the filter only when the activity's showHiddenFiles flag is on.
        File[] files = storageFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return activity.showHiddenFiles || !pathname.isHidden();
            }
        });

        // listFiles returns null when the path cannot be listed, for example when it is unreadable
        // or not a folder; then the breadcrumbs and list keep their previous contents.
        if (files != null) {
            FileUtils.buildBreadcrumb(context, breadcrumbScrollListener, breadcrumbs, currentPath);
            scrollBreadcrumbsToEnd();

            // The old entries are cleared and the adapter notified before refilling, so stale rows
            // go away even when the new folder turns out empty.
            fileList.clear();
            fileListAdapter.clearItems();
            fileListAdapter.notifyDataSetChanged();

            FileOps.fillFileInfos(files, fileList, activity.storages);
            // The empty-folder view depends only on the count after filtering, so a folder whose
            // only entries are hidden shows it while hidden files are off.
            emptyFolderView.setVisibility(fileList.size() == 0 ? View.VISIBLE : View.GONE);
            FileUtils.sortFiles(fileList, activity.sortOrder);

            // Caches one view per entry, so a folder of 500 entries keeps up to 500 item views.
            recyclerView.setItemViewCacheSize(fileList.size());
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets the dialog create a folder inside currentPath. A denied write hands the base path to
     * the activity for a permission request, and success re-lists the folder.
     */
    private void showNewFolderDialog() {
        NewFolderDialog.Callback callback = new NewFolderDialog.Callback() {
            @Override
            public void onAccessDenied(String basePath) {
                activity.requestStoragePermission(basePath);
            }

            @Override
            public void onFolderCreated() {
                refreshItems();
            }
        };
        new NewFolderDialog(activity, currentPath, callback).show();
    }

    /**
     * Waits 100 ms so the rebuilt breadcrumb row has been laid out and has a real width, then
     * scrolls to its right end so the deepest folder stays in view.
     */
    private void scrollBreadcrumbsToEnd(){
        breadcrumbScroll.postDelayed(new Runnable() {
            @Override public void run() {
                View breadcrumbs = breadcrumbScroll.findViewById(R.id.breadcrumbs);
                breadcrumbScroll.smoothScrollTo(breadcrumbs.getWidth(), 0);
            }
        }, 100L);
    }

    /**
     * Copies the selection into the activity's shared selectedFiles, mode and source tab,
     * replacing anything staged before. It then leaves selection mode and shows the paste buttons,
     * so the copy or move can be finished in another folder or tab.
     */
    private void stageClipboard(FileAction clipboardMode) {
        List<FileItem> itemList = fileListAdapter.getSelectedFiles();
        // With nothing selected only a toast appears, and whatever was staged earlier is left
        // untouched.
        if(itemList.size() == 0) {
            FileUtils.showToastResId(getContext(), R.string.error_no_selected_file);
            return;
        }
        activity.selectedFiles.clear();
        activity.selectedFiles.addAll(itemList);
        activity.clipboardMode = clipboardMode;
        activity.sourceTabId = tabId;

        selectionHelper.exitSelectionMode();
        activity.pasteButtons.setVisibility(View.VISIBLE);
    }

    private void confirmDelete() {
        List<FileItem> itemList = fileListAdapter.getSelectedFiles();
        if(itemList.size() == 0) {
            FileUtils.showToastResId(getContext(), R.string.error_no_selected_file);
            return;
        }

        // SD-card and USB items need a granted document tree. The loop stops at the first such
        // item whose parent folder has no DocumentFile and remembers that folder for a permission
        // request.
        boolean needPermission = false;
        String basePath = null;
        for(FileItem item : itemList) {
            if(!item.isOnSdCard() && !item.isOnUsbStorage()) {
                continue;
            }

            needPermission = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File parentFile = new File(item.getPath()).getParentFile();
                if(parentFile != null) {
                    if(FileOps.findDocumentFile(context, parentFile.getAbsolutePath()) == null){
                        basePath = parentFile.getAbsolutePath();
                        break;
                    }
                }
            }
        }

        // Below Lollipop, items on removable volumes only produce an error toast. From Lollipop
        // on, a missing grant asks for that folder, and the delete waits for the user to tap
        // again.
        if(needPermission) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                FileUtils.showToastResId(context, R.string.error_global);
                return;
            }
            else if(basePath != null) {
                activity.requestStoragePermission(basePath);
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_delete);
        // The message is filled with the item count, e.g. "3" for three selected files.
        builder.setMessage(getString(R.string.delete_confirm_message, String.valueOf(itemList.size())));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reuses the paste path: the selection replaces the shared clipboard contents with
                // mode DELETE, and executePaste runs with an empty destination.
                dialog.dismiss();
                activity.selectedFiles.clear();
                activity.selectedFiles.addAll(itemList);
                activity.clipboardMode = FileAction.DELETE;
                selectionHelper.exitSelectionMode();
                activity.executePaste("");
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    public static ExplorerFragment newInstance(TransferProgress storageSource) {
        ExplorerFragment explorerFragment = new ExplorerFragment();
        explorerFragment.setStorageSource(storageSource);
        // Kept in the arguments too, so a fragment the system recreates still has its volume.
        Bundle args = new Bundle();
        args.putSerializable("storageSource", storageSource);
        explorerFragment.setArguments(args);
        return explorerFragment;
    }

    private void showRenameDialog() {
        // Renaming needs exactly one selected item; with zero or several selected, the button does
        // nothing.
        if(fileListAdapter.getSelectedCount() == 1) {
            final FileItem item = fileListAdapter.getFirstSelected();
            RenameDialog.Callback callback = new RenameDialog.Callback() {
                @Override
                public void onAccessDenied(String basePath) {
                    activity.requestStoragePermission(basePath);
                }

                @Override
                public void onRenamed(FileItem item, File f) {
                    // Re-lists this folder, then asks the activity to refresh tabs for the renamed
                    // item's parent, passing this tab's id.
                    refreshItems();
                    activity.refreshTabsForPath(item.getParent(), getTabId());
                }
            };

            new RenameDialog(activity, item, callback).show();
        }
    }

    private void showProperties() {
        // The dialog reads the selection from the adapter and gets currentPath as well.
        new PropertiesDialog(activity, fileListAdapter, currentPath).show();
    }

    /**
     * At the volume's root or the file system root, back switches to the previous tab. Anywhere
     * else it moves to the parent, e.g. /storage/emulated/0/Download becomes /storage/emulated/0.
     */
    private void navigateUp() {
        if(currentPath.equals(storageSource.getPath()) || currentPath.equals(""))
            activity.selectPreviousTab();
        else {
            File file = new File(currentPath);
            currentPath = file.getParent();
            refreshItems();
        }
    }

    @Override
    public boolean canPaste() {
        // A local folder can always receive a paste.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem viewMenu = menu.findItem(R.id.item_view);
        if(viewMenu != null) {
            viewMenu.getSubMenu().clearHeader();
            // The icon shows the current layout: the list icon when viewAsList is on, the grid
            // icon otherwise.
            viewMenu.setIcon(activity.viewAsList ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
        }
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public FileCategory getCategory() {
        return null;
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.LOCAL;
    }

    @Override
    public void refreshItems() {
        // Defers refresh by 100 ms on the calling thread's looper, so changes made just before the
        // call, such as a new currentPath, are in place. Several calls in a row each run a full
        // refresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 100);
    }

    @Override
    public int getTabId() {
        return tabId;
    }

    @Override
    public String getTitle() {
        // The title depends on the volume type. Primary storage is "Local" and the SD card gets
        // its string. Other volumes use their label when it is non-empty, and only an unlabeled
        // one falls back to the USB storage string.
        if(storageSource.isPrimary())
            return "Local";
        else if(storageSource.isSdCard())
            return getString(R.string.sdcard);
        else if(storageSource.getLabel() != null && storageSource.getLabel().length() > 0)
            return storageSource.getLabel();
        return getString(R.string.usb_storage);
    }

    @Override
    public void onBackPressed() {
        navigateUp();
    }

    @Override
    public void sortItems() {
        // Sorting happens inside refresh, so re-listing applies the activity's current sort order.
        refreshItems();
    }

    @Override
    public void clearSelection() {
        if(selectionHelper.isActive())
            selectionHelper.exitSelectionMode();
    }

    @Override
    public void setTabId(int id) {
        this.tabId = id;
    }

    public TransferProgress getStorageSource(){
        return storageSource;
    }

    public void setStorageSource(TransferProgress storageSource){
        this.storageSource = storageSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        context = getContext();
        // The arguments override the field set by newInstance, so a fragment the system recreates
        // without that call still gets its volume; one of the two must supply storageSource before
        // currentPath is read from it.
        if (getArguments() != null) {
            storageSource = (TransferProgress) getArguments().getSerializable("storageSource");
        }
        currentPath = storageSource.getPath();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_explorer, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Turns on icons for overflow menu items through MenuBuilder, the restricted call the
        // suppression above covers.
        if(menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explorer, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
                // The listing only runs later through refreshItems, so the spinner is stopped
                // right away rather than when the list is done.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        emptyFolderView = view.findViewById(R.id.empty_folder);
        LinearLayout bottomButtonView = view.findViewById(R.id.bottom_buttons);
        breadcrumbs = view.findViewById(R.id.breadcrumbs);
        breadcrumbScroll = view.findViewById(R.id.breadcrumb_wrapper);

        recyclerView = view.findViewById(R.id.fm_list);
        // The layout manager follows the activity's current list or grid choice.
        FileUtils.configureRecyclerView(context, recyclerView, activity.viewAsList ? "list" : "grid");

        View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id == R.id.btn_copy) {
                    stageClipboard(FileAction.COPY);
                }
                else if(id == R.id.btn_delete) {
                    confirmDelete();
                }
                else if(id == R.id.btn_rename) {
                    showRenameDialog();
                }
                else if(id == R.id.btn_cut) {
                    stageClipboard(FileAction.CUT);
                }
                else if(id == R.id.btn_properties) {
                    showProperties();
                }
            }
        };

        // Each row pairs a bottom button id with the drawable shown above that button's text.
        int[][] buttonIds = new int[][] {
                {R.id.btn_copy, R.drawable.ic_copy},
                {R.id.btn_delete, R.drawable.ic_delete},
                {R.id.btn_rename, R.drawable.ic_rename},
                {R.id.btn_properties, R.drawable.ic_properties},
                {R.id.btn_cut, R.drawable.ic_cut}
        };

        for (int[] IDs : buttonIds) {
            Button btn = view.findViewById(IDs[0]);
            btn.setOnClickListener(bottomButtonsListener);

            Drawable img = AppCompatResources.getDrawable(context, IDs[1]);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
        }

        breadcrumbScrollListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped crumb's tag is taken as the folder path to jump to.
                currentPath = v.getTag().toString();
                refreshItems();
            }
        };

        fileListAdapter = new FileListAdapter(context, fileList, activity.viewAsList);
        fileListAdapter.setListener(new FileListAdapter.FileItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap toggles the item instead of opening it.
                if(selectionHelper.isActive()){
                    selectionHelper.toggleItem(position);
                }
                else {
                    String itemPath = fileList.get(position).getPath();
                    File tappedFile = new File(itemPath);
                    // Files go to FileOps.openFile. Folders are entered only when readable and
                    // otherwise show a toast. Entries that are neither file nor folder are
                    // ignored.
                    if (tappedFile.isFile()) {
                        FileOps.openFile(activity, context, itemPath);
                    } else if (tappedFile.isDirectory()) {
                        if (tappedFile.canRead()) {
                            currentPath = itemPath;
                            refreshItems();
                        } else {
                            FileUtils.showToastResId(getContext(), R.string.error_access_denied);
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                // A long tap toggles the item whether or not selection mode is already on.
                selectionHelper.toggleItem(position);
                return true;
            }
        });
        recyclerView.setAdapter(fileListAdapter);
        // Created after the adapter is attached and before the first delayed refresh runs, since
        // refresh reads selectionHelper.
        selectionHelper = new SelectionHelper(activity, fileListAdapter, bottomButtonView);
        refreshItems();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A rotation changes the breadcrumb row's visible width, so the row is scrolled to its end
        // again.
        scrollBreadcrumbsToEnd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.btn_sort) {
            activity.showSortDialog();
        }
        else if(itemId == R.id.btn_add_dir) {
            showNewFolderDialog();
        }
        else if(itemId == R.id.item_refresh) {
            refreshItems();
        }
        else if(itemId == R.id.grid) {
            // Saves the choice on the activity and gives the RecyclerView a new layout manager. It
            // then re-attaches the adapter with cleared holders, so every row is rebuilt in the
            // new mode; the list branch below does the same.
            activity.setViewAsList(false);
            FileUtils.configureRecyclerView(context, recyclerView, "grid");
            fileListAdapter.setListMode(activity.viewAsList);
            recyclerView.setAdapter(fileListAdapter);
            fileListAdapter.clearHolders();
            fileListAdapter.notifyDataSetChanged();
        }
        else if(itemId == R.id.list) {
            activity.setViewAsList(true);
            FileUtils.configureRecyclerView(context, recyclerView, "list");
            fileListAdapter.setListMode(activity.viewAsList);
            recyclerView.setAdapter(fileListAdapter);
            fileListAdapter.clearHolders();
            fileListAdapter.notifyDataSetChanged();
        }
        else if(itemId == R.id.settings) {
            activity.openSettings();
        }
        else if(itemId == R.id.exit) {
            activity.finish();
        }
        // Every item, whether handled above or not, is also passed on to super.
        return super.onOptionsItemSelected(item);
    }
}
