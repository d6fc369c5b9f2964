/*
 * Runs the home tab of a pager-based file manager: it lists the device's mounted storage volumes
 * in a grid and adds shortcut buttons for four file categories and a PC transfer page. onCreate
 * must run before onCreateView, because the activity and context it caches are used by all later
 * steps. loadStorageVolumes rebuilds the activity's shared storages list through reflection, and
 * the adapter shows that same list. A tap on a volume or shortcut first records what to open in a
 * field, then either opens the matching tab at once or requests storage permission with code 1, 2
 * or 3. onPermissionGranted maps that code back to the matching open method. Tabs are opened or
 * reused through the activity's pagerAdapter and viewPager.
 */
package fm.file.manager.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import fm.file.manager.MainActivity;
import fm.file.manager.R;
import fm.file.manager.adapter.StorageAdapter;
import fm.file.manager.model.TransferProgress;
import fm.file.manager.ops.FileCategory;
import fm.file.manager.ops.FileFragment;
import fm.file.manager.ops.FileUtils;
import fm.file.manager.ops.GridDividerDecoration;
import fm.file.manager.ops.LocationType;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

public class HomeFragment extends FileFragment {
    /**
     * Set once in onCreate and read by nearly every later method, so none of them can run before
     * onCreate.
     */
    private MainActivity activity;
    private Context context;

    private RecyclerView recycler;
    private StorageAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View coordinatorView;

    /**
     * Only setTabId writes this; the fragment never picks an id for itself.
     */
    private int tabId;
    /**
     * The storage entry passed to openStoragePage; it stays null until a volume is tapped.
     */
    private TransferProgress selectedStorage;
    /**
     * The category that openCategoryPage looks for or opens; openFileType sets it just before use.
     */
    private FileCategory pendingType;

    @Override
    public int getTabId() {
        return tabId;
    }

    @Override
    public void setTabId(int id) {
        tabId = id;
    }

    /**
     * The codes must match those given to requestStoragePermission: 1 for a storage volume, 2 for
     * a category, 3 for the server page. Any other code is ignored.
     */
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 1) {
            openStoragePage();
        }
        else if (requestCode == 2) {
            openCategoryPage();
        }
        else if (requestCode == 3) {
            openServerPage();
        }
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.HOME;
    }

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    @Override
    public String getCurrentPath() {
        return "";
    }

    /**
     * A null category means openCategoryPage's tab search skips this page.
     */
    @Override
    public FileCategory getCategory() {
        return null;
    }

    /**
     * The refresh, sort, selection and back hooks have nothing to act on here; pull-to-refresh
     * calls loadStorageVolumes directly instead.
     */
    @Override
    public void refreshItems() {

    }

    @Override
    public void sortItems() {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        context = getContext();
        // The Snackbar anchor comes from the activity's layout, not the fragment's, so it exists
        // before onCreateView has run.
        coordinatorView = activity.findViewById(R.id.coordinator_layout);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // setOptionalIconsVisible is a restricted AppCompat API, hence the SuppressLint above. It
        // makes icons show on overflow items, and the instanceof check leaves any other Menu type
        // unchanged.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        // loadStorageVolumes runs synchronously on this thread, so the spinner can be stopped
        // right after it returns.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStorageVolumes();
                swipeRefresh.setRefreshing(false);
            }
        });

        recycler = rootView.findViewById(R.id.storage_list_recycler);

        // The GridLayoutManager cast below relies on the "grid" mode installing that manager.
        FileUtils.configureRecyclerView(context, recycler, "grid");

        GridDividerDecoration dividerGrid = new GridDividerDecoration(context);
        recycler.addItemDecoration(dividerGrid);

        GridLayoutManager layoutManager = (GridLayoutManager) recycler.getLayoutManager();
        if (layoutManager != null) {
            // Column count example: a normal-size phone in portrait gets 1 column, the same phone
            // in landscape gets 2, and a large or xlarge tablet gets 2 in either orientation.
            int screen = (getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK);
            boolean isTabletScreen = (screen == Configuration.SCREENLAYOUT_SIZE_LARGE)
                    || (screen == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            boolean isLandscapeOrientation = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            if (isTabletScreen || isLandscapeOrientation) {
                layoutManager.setSpanCount(2);
            } else {
                layoutManager.setSpanCount(1);
            }
        }

        // The adapter shares activity.storages, so loadStorageVolumes can rebuild that list in
        // place and only needs to notify the adapter.
        adapter = new StorageAdapter(context, activity.storages);
        // position indexes activity.storages directly, which holds because the adapter was built
        // on that same list.
        adapter.setListener(new StorageAdapter.StorageClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The volume is kept in a field so openStoragePage still opens it when it runs
                // later from the permission callback, even if the list was reloaded meanwhile.
                selectedStorage = activity.storages.get(position);
                // Runtime permission checks apply only from Android M; earlier versions skip
                // straight to opening the volume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission(1);
                } else {
                    openStoragePage();
                }
            }
        });
        recycler.setAdapter(adapter);

        // Must come after the adapter is created, since loadStorageVolumes ends by notifying the
        // adapter field.
        loadStorageVolumes();

        // One listener serves all five shortcut buttons and tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.home_btn_music) {
                    openFileType(FileCategory.MUSIC);
                }
                else if (id == R.id.home_btn_video) {
                    openFileType(FileCategory.VIDEO);
                }
                else if (id == R.id.home_btn_image) {
                    openFileType(FileCategory.IMAGE);
                }
                else if (id == R.id.home_btn_document) {
                    openFileType(FileCategory.DOCUMENT);
                }
                else if (id == R.id.home_btn_pc_file_transfer) {
                    // The PC transfer shortcut uses request code 3 so the grant callback resumes
                    // with openServerPage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission(3);
                    } else {
                        openServerPage();
                    }
                }
            }
        };

        // buttonId, iconResource, color
        int[][] shortcutIds = {
                {R.id.home_btn_music, R.drawable.ic_type_music, Color.parseColor("#AB47BC")},
                {R.id.home_btn_video, R.drawable.ic_type_video, Color.parseColor("#EF5350")},
                {R.id.home_btn_image, R.drawable.ic_type_image, Color.parseColor("#5C6BC0")},
                {R.id.home_btn_document, R.drawable.ic_type_word, Color.parseColor("#A5A5A5")},
                {R.id.home_btn_pc_file_transfer, R.drawable.ic_pc_file_transfer, Color.parseColor("#26A69A")},
        };

        // For each row the button gets the shared listener and a drawable placed in the top slot,
        // so the icon sits above the label. AppCompatResources is used so vector drawables load on
        // older platform versions.
        for (int[] shortcut : shortcutIds) {
            Button button = rootView.findViewById(shortcut[0]);
            button.setOnClickListener(clickListener);
            Drawable drawable = AppCompatResources.getDrawable(context, shortcut[1]);
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        int screen = newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        GridLayoutManager layoutManager = (GridLayoutManager) recycler.getLayoutManager();
        if (layoutManager != null) {
            // Large and xlarge screens, or landscape on any screen, get two columns, matching what
            // onCreateView chose.
            if (screen == Configuration.SCREENLAYOUT_SIZE_LARGE || screen == Configuration.SCREENLAYOUT_SIZE_XLARGE
                    || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager.setSpanCount(2);
            } else {
                layoutManager.setSpanCount(1);
            }
        }
    }

    /**
     * Rebuilds activity.storages from the system's storage volumes. The StorageManager,
     * StorageVolume, VolumeInfo and DiskInfo members are reached by reflection, and any of them
     * may come back null. Each null lookup is skipped or replaced by a fallback instead of aborting
     * the scan.
     */
    private void loadStorageVolumes() {
        // clear list
        activity.storages.clear();

        // All lookups below go through FileUtils helpers that can return null; each use is
        // guarded, so a missing member just drops that detail.
        StorageManager storageManager =
                (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageManagerClass = storageManager.getClass();
        Method getVolumeListMethod = FileUtils.findMethod(storageManagerClass, "getVolumeList");
        Method findVolumeByIdMethod = FileUtils.findMethod(storageManagerClass, "findVolumeById",
                String.class);
        // Methods are looked up once, before the loop, and reused for every volume.
        Class<?> storageVolumeClass = FileUtils.loadClassByName("android.os.storage.StorageVolume");
        Method getIdMethod = FileUtils.findMethod(storageVolumeClass, "getId");
        Method getPathMethod = FileUtils.findMethod(storageVolumeClass, "getPath");
        Method isPrimaryMethod = FileUtils.findMethod(storageVolumeClass, "isPrimary");
        Method isRemovableMethod = FileUtils.findMethod(storageVolumeClass, "isRemovable");
        Method getDescriptionMethod = FileUtils.findMethod(storageVolumeClass, "getUserLabel");
        Method getStateMethod = FileUtils.findMethod(storageVolumeClass, "getState");

        // Get disk object
        Class<?> volumeInfoClass = FileUtils.loadClassByName("android.os.storage.VolumeInfo");
        // getDisk, isSd and isUsb are only used to classify non-primary volumes.
        Method getDiskMethod = FileUtils.findMethod(volumeInfoClass, "getDisk");
        Class<?> diskInfoClass = FileUtils.loadClassByName("android.os.storage.DiskInfo");
        Method isSdMethod = FileUtils.findMethod(diskInfoClass, "isSd");
        Method isUsbMethod = FileUtils.findMethod(diskInfoClass, "isUsb");

        // If getVolumeList is missing or returns null, the list stays empty, but it is still
        // sorted and the adapter is still notified.
        if (getVolumeListMethod != null) {
            Object volumes = FileUtils.invokeMethod(getVolumeListMethod, storageManager);
            if (volumes != null) {
                // The volume list is only known as an Object here, so java.lang.reflect.Array
                // reads its length and elements.
                int length = Array.getLength(volumes);
                for (int i = 0; i < length; i++) {
                    Object volume = Array.get(volumes, i);
                    // Every value starts from a default for each volume, so nothing carries over
                    // from the previous iteration.
                    String volumeId = null;
                    String volumeState = null;
                    String volumePath = null;
                    String volumeDescription = null;
                    boolean isVolumePrimary = false;
                    boolean isVolumeRemovable = false;

                    if (getIdMethod != null) {
                        volumeId = (String) FileUtils.invokeMethod(getIdMethod, volume);
                    }
                    if (getStateMethod != null) {
                        volumeState = (String) FileUtils.invokeMethod(getStateMethod, volume);
                    }
                    if (getPathMethod != null) {
                        volumePath = (String) FileUtils.invokeMethod(getPathMethod, volume);
                    }
                    if (getDescriptionMethod != null) {
                        volumeDescription =
                                (String) FileUtils.invokeMethod(getDescriptionMethod, volume);
                    }
                    // Fallbacks when a lookup is missing: without isPrimary only index 0 counts as
                    // primary, and without isRemovable every index except 0 counts as removable.
                    // Example: with three volumes and neither method found, index 0 is primary and
                    // fixed, while 1 and 2 are removable and not primary.
                    if (isPrimaryMethod != null) {
                        isVolumePrimary =
                                (Boolean) FileUtils.invokeMethod(isPrimaryMethod, volume);
                    } else if (i == 0) {
                        isVolumePrimary = true;
                    }
                    if (isRemovableMethod != null) {
                        isVolumeRemovable =
                                (Boolean) FileUtils.invokeMethod(isRemovableMethod, volume);
                    } else if (i != 0) {
                        isVolumeRemovable = true;
                    }

                    // A volume is kept when its state is mounted, mounted read-only or unknown
                    // (null), and its path is known. A null state is treated as usable rather than
                    // skipped.
                    if ((volumeState == null
                            || volumeState.equals(Environment.MEDIA_MOUNTED)
                            || volumeState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                            && volumePath != null
                    ) {
                        // The path must also exist as a directory, which drops volumes that report
                        // a path the app cannot see.
                        if (new File(volumePath).isDirectory()) {
                            // TransferProgress carries the volume data.
                            TransferProgress storageData = new TransferProgress();
                            storageData.setLabel(volumeDescription);
                            storageData.setPath(volumePath);
                            storageData.setPrimary(isVolumePrimary);
                            storageData.setRemovable(isVolumeRemovable);

                            // Runs for every kept volume, primary or not, before it joins the
                            // list.
                            FileUtils.updateStorageSpace(storageData);

                            // Primary volumes are never marked as SD card or USB storage.
                            if (!isVolumePrimary) {
                                // All three lookups and the id are needed for disk info. If any is
                                // null the path heuristic below is used. If findVolumeById or
                                // getDisk returns null, though, neither flag is set and the
                                // heuristic is not tried.
                                if (findVolumeByIdMethod != null && getDiskMethod != null
                                        && volumeId != null) {
                                    Object volumeInfo = FileUtils.invokeMethod(findVolumeByIdMethod,
                                            storageManager, volumeId);
                                    if (volumeInfo != null) {
                                        Object disk = FileUtils.invokeMethod(getDiskMethod, volumeInfo);
                                        if (disk != null) {
                                            if (isSdMethod != null) {
                                                storageData.setSdCard((Boolean)
                                                        FileUtils.invokeMethod(isSdMethod, disk));
                                            }
                                            if (isUsbMethod != null) {
                                                storageData.setUsbStorage((Boolean)
                                                        FileUtils.invokeMethod(isUsbMethod, disk));
                                            }
                                        }
                                    }
                                } else { // Disk info unavailable: guess the type from the path
                                    // The path is lowercased before matching. For example,
                                    // "/storage/UsbDrive" is marked USB, while
                                    // "/storage/1234-ABCD" has no "usb" and is marked as an SD
                                    // card.
                                    if (volumePath.toLowerCase().contains("usb")) {
                                        storageData.setUsbStorage(true);
                                    } else {
                                        storageData.setSdCard(true);
                                    }
                                }
                            }
                            // Only volumes that passed the state, path and directory checks reach
                            // the list.
                            activity.storages.add(storageData);
                        }
                    }
                }
            }
        }
        // Sorting happens before the adapter is notified, so adapter positions index the same
        // order.
        FileUtils.sortStorages(activity.storages);
        adapter.notifyDataSetChanged();
    }

    private void openFileType(FileCategory fileType) {
        // The category is stored first because openCategoryPage reads it, possibly later from the
        // permission callback for request code 2.
        pendingType = fileType;
        // Request code 2 routes a later grant back to openCategoryPage, which reads the
        // pendingType stored above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission(2);
        } else {
            openCategoryPage();
        }
    }

    private void openCategoryPage() {
        // The index into getTabIds is used as the pager position. A tab already showing this
        // category is brought forward instead of opening a second one. Pages whose category is
        // null, including this home page, never match.
        List<Integer> pages = activity.pagerAdapter.getTabIds();
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            FileFragment page = activity.pagerAdapter.getItem(pages.get(i));
            if (page.getCategory() != null) {
                if (page.getCategory().equals(pendingType)) {
                    activity.viewPager.setCurrentItem(i);
                    return;
                }
            }
        }

        // Reached only when no open tab has the category.
        CategoryFragment fragment = CategoryFragment.newInstance(pendingType);
        activity.pagerAdapter.addTab(fragment);
    }

    /**
     * No search for an existing tab happens here, so tapping the same volume twice adds two
     * explorer tabs.
     */
    private void openStoragePage() {
        ExplorerFragment fragment = ExplorerFragment.newInstance(selectedStorage);
        activity.pagerAdapter.addTab(fragment);
    }

    /**
     * Same search as openCategoryPage, but it matches on LocationType.FILE_SERVER, and pages with
     * a null location type are skipped. A matching tab is brought forward by its position in
     * getTabIds; otherwise a new server tab is added.
     */
    private void openServerPage() {
        List<Integer> pages = activity.pagerAdapter.getTabIds();
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            FileFragment page = activity.pagerAdapter.getItem(pages.get(i));
            if (page.getLocationType() != null) {
                if (page.getLocationType().equals(LocationType.FILE_SERVER)) {
                    activity.viewPager.setCurrentItem(i);
                    return;
                }
            }
        }

        FileServerFragment fragment = new FileServerFragment();
        activity.pagerAdapter.addTab(fragment);
    }

    /**
     * The rationale check uses READ_EXTERNAL_STORAGE, but both read and write access are requested
     * on either path. When a rationale is due, the request waits until the user taps the action on
     * an indefinite Snackbar. The requestCode travels with the request so onPermissionGranted can
     * resume the matching action.
     */
    private void requestStoragePermission(final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar snackbar =
                    Snackbar.make(coordinatorView, R.string.error_permission_required, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String [] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            });
            // snackbar_text is the Material Snackbar's message view, reached here to change its
            // text color.
            TextView tvMessage = snackbar.getView().findViewById(R.id.snackbar_text);
            tvMessage.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            activity.openSettings();
        } else if (id == R.id.exit) {
            activity.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
