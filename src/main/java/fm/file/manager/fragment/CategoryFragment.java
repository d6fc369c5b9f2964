/*
 * Lists the files of one media category (video, music, playlist, image or document) found through
 * MediaStore rather than in a folder, shown as a list or grid, with copy, cut, delete, rename and
 * properties acting on the selected rows. The category comes from the fragment arguments in
 * onCreate. onCreateView builds the views, the adapter and the SelectionHelper, then refreshItems
 * schedules loadFiles, which queries MediaStore, refills the items list given to the adapter,
 * sorts it and rebuilds the breadcrumb. Copy, cut and delete pass the selection to the hosting
 * MainActivity through its selectedFiles, clipboardMode and sourceTabId fields. As a category tab
 * it reports an empty current path and canPaste always returns false.
 */
package fm.file.manager.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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
import fm.file.manager.dialog.PropertiesDialog;
import fm.file.manager.dialog.RenameDialog;
import fm.file.manager.model.FileItem;
import fm.file.manager.ops.FileAction;
import fm.file.manager.ops.FileCategory;
import fm.file.manager.ops.FileFragment;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;
import fm.file.manager.ops.LocationType;
import fm.file.manager.view.SelectionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryFragment extends FileFragment {

    /**
     * Given to the adapter's constructor and refilled in place by loadFiles, never reassigned; the
     * click handlers index it with adapter positions, so its order has to match what the adapter
     * shows.
     */
    private final List<FileItem> items = new ArrayList<>();

    private SelectionHelper selectionView;
    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyView;
    private LinearLayout breadcrumbs;
    private HorizontalScrollView breadcrumbScroll;

    private MainActivity activity;
    private Context context;
    private View.OnClickListener refreshListener;
    private FileCategory fileCategory;

    /**
     * Set by the host through setTabId and 0 until then; it becomes sourceTabId when a copy or cut
     * is staged and is passed to refreshTabsForPath after a rename.
     */
    private int tabId;

    /**
     * Stores the category under the "fileCategory" key that onCreate reads back; the fragment
     * should be built here, since queryFiles and getTitle dereference fileCategory without a null
     * check.
     */
    public static CategoryFragment newInstance(FileCategory fileCategory) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("fileCategory", fileCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            fileCategory = (FileCategory) args.getSerializable("fileCategory");
        }

        // Cached before any view exists and used by every later step, so the host must be a
        // MainActivity or this cast throws.
        activity = (MainActivity) getActivity();
        context = getContext();
    }

    /**
     * MenuBuilder is a restricted support-library class, hence the lint suppression; the
     * instanceof check lets menus of any other type still work, just without overflow icons.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_category, menu);
        super.onCreateOptionsMenu(menu, inflater);
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    /**
     * Runs each time the menu is about to show, so the view icon follows activity.viewAsList after
     * a switch; clearHeader drops the header of the list/grid submenu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem viewItem = menu.findItem(R.id.item_view);
        if (viewItem != null) {
            viewItem.getSubMenu().clearHeader();
            viewItem.setIcon(activity.viewAsList ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.btn_sort) {
            activity.showSortDialog();

        } else if (id == R.id.item_refresh) {
            refreshItems();

        } else if (id == R.id.grid) {
            // Order matters: the flag is saved first so setListMode reads the new mode, then the
            // layout manager is reconfigured and the adapter is set again so every row is rebound
            // in the new layout.
            activity.setViewAsList(false);
            FileUtils.configureRecyclerView(context, recyclerView, "grid");
            adapter.setListMode(activity.viewAsList);
            recyclerView.setAdapter(adapter);
            adapter.clearHolders();
            adapter.notifyDataSetChanged();

        } else if (id == R.id.list) {
            activity.setViewAsList(true);
            FileUtils.configureRecyclerView(context, recyclerView, "list");
            adapter.setListMode(activity.viewAsList);
            recyclerView.setAdapter(adapter);
            adapter.clearHolders();
            adapter.notifyDataSetChanged();

        } else if (id == R.id.settings) {
            activity.openSettings();

        } else if (id == R.id.exit) {
            activity.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category, container, false);

        // The spinner is stopped at once because refreshItems only schedules the reload, which
        // runs 100 ms later.
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
                swipeRefresh.setRefreshing(false);
            }
        });

        emptyView = root.findViewById(R.id.empty_folder);
        LinearLayout bottomButtons = root.findViewById(R.id.bottom_buttons);
        breadcrumbs = root.findViewById(R.id.breadcrumbs);
        breadcrumbScroll = root.findViewById(R.id.breadcrumb_wrapper);
        recyclerView = root.findViewById(R.id.fm_list);
        FileUtils.configureRecyclerView(context, recyclerView, activity.viewAsList ? "list" : "grid");

        // One shared listener for all bottom-bar buttons, dispatching on the clicked view's id.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.btn_copy) {
                    startTransfer(FileAction.COPY);
                } else if (id == R.id.btn_delete) {
                    deleteSelected();
                } else if (id == R.id.btn_rename) {
                    renameSelected();
                } else if (id == R.id.btn_cut) {
                    startTransfer(FileAction.CUT);
                } else if (id == R.id.btn_properties) {
                    showProperties();
                }
            }
        };

        // Each row pairs a bottom-bar button id with the icon drawn above its label;
        // AppCompatResources is used so vector drawables load on older API levels.
        int[][] buttonConfigs = {
                {R.id.btn_copy, R.drawable.ic_copy},
                {R.id.btn_delete, R.drawable.ic_delete},
                {R.id.btn_rename, R.drawable.ic_rename},
                {R.id.btn_properties, R.drawable.ic_properties},
                {R.id.btn_cut, R.drawable.ic_cut}
        };

        for (int i = 0; i < buttonConfigs.length; i++) {
            int[] config = buttonConfigs[i];
            Button button = root.findViewById(config[0]);
            button.setOnClickListener(buttonListener);
            Drawable icon = AppCompatResources.getDrawable(context, config[1]);
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        // Handed to buildBreadcrumb in loadFiles, where its click reloads the category.
        refreshListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshItems();
            }
        };

        adapter = new FileListAdapter(context, items, activity.viewAsList);
        adapter.setListener(new FileListAdapter.FileItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (selectionView.isActive()) {
                    selectionView.toggleItem(position);
                    return;
                }
                String filePath = items.get(position).getPath();
                if (new File(filePath).isFile()) {
                    FileOps.openFile(activity, context, filePath);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                selectionView.toggleItem(position);
                return true;
            }
        });

        recyclerView.setAdapter(adapter);
        // Must exist before the delayed first load, because loadFiles calls
        // selectionView.isActive.
        selectionView = new SelectionHelper(activity, adapter, bottomButtons);
        refreshItems();

        return root;
    }

    /**
     * Turns the _data column of one MediaStore collection into File objects. For MUSIC it first
     * recurses with PLAYLIST, so playlist files come before tracks; the recursion is one level
     * deep because PLAYLIST does not recurse. Rows with a null path are skipped, and a null cursor
     * leaves only what was already collected, which is an empty array outside MUSIC.
     */
    private File[] queryFiles(FileCategory category) {
        Uri uri = null;
        String selection = null;
        String[] selectionArgs = null;
        List<File> result = new ArrayList<>();

        // The music category also lists the playlist files
        if (category.equals(FileCategory.MUSIC)) {
            result.addAll(Arrays.asList(queryFiles(FileCategory.PLAYLIST)));
        }

        ContentResolver resolver = activity.getContentResolver();

        switch (category) {
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case MUSIC:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case PLAYLIST:
                uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                break;
            case IMAGE:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case DOCUMENT:
                uri = MediaStore.Files.getContentUri("external");
                // Eleven extensions map to eleven MIME types, matched in order with the eleven
                // "=?" placeholders below, so both lists must grow together.
                selectionArgs = new String[]{
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtx"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtf"),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("html")
                };
                selection = MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " +
                        MediaStore.Files.FileColumns.MIME_TYPE + "=?";
                break;
        }

        Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Looked up once before the loop, since the column position is the same for
                    // every row.
                    int dataColumn = cursor.getColumnIndex("_data");
                    do {
                        // The stored value is a plain path and is used as it is: parsed as a Uri it
                        // would be cut at '#' or '?' and have its '%' escapes decoded.
                        String path = cursor.getString(dataColumn);
                        if (path != null) {
                            result.add(new File(path));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // In finally so the cursor is closed even if reading a row throws.
                cursor.close();
            }
        }

        return result.toArray(new File[0]);
    }

    /**
     * Stages the selection for a paste elsewhere: the activity's list is replaced rather than
     * appended to, so an earlier staged copy or cut is discarded. Nothing moves here; it only
     * records the action, the source tab and shows the paste bar. With no selection a toast
     * appears and the staged state stays untouched.
     */
    private void startTransfer(FileAction action) {
        List<FileItem> selected = adapter.getSelectedFiles();
        if (selected.size() == 0) {
            FileUtils.showToastResId(getContext(), R.string.error_no_selected_file);
            return;
        }
        activity.selectedFiles.clear();
        activity.selectedFiles.addAll(selected);
        activity.clipboardMode = action;
        // The value stored through setTabId is what is recorded as the source tab id.
        activity.sourceTabId = tabId;
        selectionView.exitSelectionMode();
        activity.pasteButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Checks access before asking for confirmation. For each item on SD card or USB storage, on
     * Lollipop and later its parent folder must resolve to a document file; the first that does
     * not ends the scan and its parent path goes to requestStoragePermission, and the delete is
     * dropped. Example: one internal item plus one SD-card item whose folder lacks access gives
     * permissionNeeded true and canDelete false, so no dialog opens. Below Lollipop such items
     * only produce an error toast.
     */
    private void deleteSelected() {
        boolean permissionNeeded = false;
        boolean canDelete = true;
        String uriPermissionPath = null;
        List<FileItem> selected = adapter.getSelectedFiles();

        if (selected.size() == 0) {
            FileUtils.showToastResId(getContext(), R.string.error_no_selected_file);
            return;
        }

        // Files outside the primary storage need document access to their parent folder
        for (FileItem fileItem : selected) {
            if (fileItem.isOnSdCard() || fileItem.isOnUsbStorage()) {
                permissionNeeded = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File file = new File(fileItem.getPath());
                    File parent = file.getParentFile();
                    if (parent != null) {
                        if (FileOps.findDocumentFile(context, parent.getAbsolutePath()) == null) {
                            canDelete = false;
                            uriPermissionPath = parent.getAbsolutePath();
                            break;
                        }
                    }
                }
            }
        }

        if (permissionNeeded) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                FileUtils.showToastResId(context, R.string.error_global);
                return;
            } else if (!canDelete) {
                activity.requestStoragePermission(uriPermissionPath);
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_delete);
        // The count is formatted as text into the confirmation message, e.g. "3" for three
        // selected rows.
        builder.setMessage(getString(R.string.delete_confirm_message, String.valueOf(selected.size())));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The selection is handed to the activity only once the delete is confirmed, so
                // cancelling keeps a staged copy or cut as it was.
                activity.selectedFiles.clear();
                activity.selectedFiles.addAll(selected);
                activity.clipboardMode = FileAction.DELETE;
                selectionView.exitSelectionMode();
                // An empty destination is passed, as deleting has no target folder.
                activity.executePaste("");
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * Runs on the thread whose Handler posted it, MediaStore query included. Selection mode is
     * left first, since positions would point at other files after the reload. The adapter is
     * notified after clearing so it never reads stale rows, then items are filled, sorted by
     * activity.sortOrder and notified again so rows appear in sorted order.
     */
    private void loadFiles() {
        if (selectionView.isActive()) {
            selectionView.exitSelectionMode();
        }

        File[] files = queryFiles(fileCategory);
        if (files != null) {
            FileUtils.buildBreadcrumb(context, refreshListener, breadcrumbs, fileCategory.getLabel());
            scrollBreadcrumbsToEnd();
            items.clear();
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            FileOps.fillFileInfos(files, items, activity.storages);
            // The empty-folder view shows only when items is still empty after filling.
            emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            FileUtils.sortFiles(items, activity.sortOrder);
            // Caches as many off-screen views as there are items, e.g. 500 files keep 500 views,
            // so scrolling back reuses bound views instead of rebinding them.
            recyclerView.setItemViewCacheSize(items.size());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when exactly one row is selected; with none or several it does nothing. After a
     * rename this tab reloads and the activity is given the parent folder together with this tab's
     * id.
     */
    private void renameSelected() {
        if (adapter.getSelectedCount() == 1) {
            FileItem fileItem = adapter.getFirstSelected();
            RenameDialog.Callback callback = new RenameDialog.Callback() {
                @Override
                public void onAccessDenied(String uriPermissionPath) {
                    activity.requestStoragePermission(uriPermissionPath);
                }

                @Override
                public void onRenamed(FileItem fileItem, File newFile) {
                    refreshItems();
                    activity.refreshTabsForPath(fileItem.getParent(), getTabId());
                }
            };
            new RenameDialog(activity, fileItem, callback).show();
        }
    }

    private void showProperties() {
        new PropertiesDialog(activity, adapter, "N/A").show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width changes on rotation, so the breadcrumb is scrolled to its end again.
        scrollBreadcrumbsToEnd();
    }

    /**
     * Delayed 100 ms so the breadcrumb row is laid out before its width is read; scrolling to that
     * width reveals the last crumb, as HorizontalScrollView clamps to its maximum.
     */
    private void scrollBreadcrumbsToEnd() {
        breadcrumbScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                breadcrumbScroll.smoothScrollTo(
                        breadcrumbScroll.findViewById(R.id.breadcrumbs).getWidth(), 0);
            }
        }, 100);
    }

    @Override
    public int getTabId() {
        return tabId;
    }

    @Override
    public void setTabId(int id) {
        tabId = id;
    }

    /**
     * A category is not a folder, so nothing can be pasted here; getCurrentPath returns an empty
     * path for the same reason.
     */
    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public String getCurrentPath() {
        return "";
    }

    @Override
    public FileCategory getCategory() {
        return fileCategory;
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.CATEGORY;
    }

    /**
     * Defers loadFiles by 100 ms on the calling thread's Looper, so the first call from
     * onCreateView runs after the view is returned. Each call posts its own load, so two calls
     * within the delay rebuild the list twice.
     */
    @Override
    public void refreshItems() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFiles();
            }
        }, 100);
    }

    @Override
    public String getTitle() {
        return fileCategory.getLabel();
    }

    /**
     * There is no parent folder to go up to, so back moves to the previous tab.
     */
    @Override
    public void onBackPressed() {
        activity.selectPreviousTab();
    }

    /**
     * Sorting is done by a full reload, because loadFiles applies activity.sortOrder after filling
     * the list.
     */
    @Override
    public void sortItems() {
        refreshItems();
    }

    @Override
    public void clearSelection() {
        // Guarded so an inactive helper is not asked to leave selection mode.
        if (selectionView.isActive()) {
            selectionView.exitSelectionMode();
        }
    }
}
