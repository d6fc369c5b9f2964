/*
 * Drives MainActivity's home screen under Robolectric: the storage list built from the volumes
 * Host registers, the shortcut buttons, the tab strip with its pager, back handling and the
 * options menu. Each test registers volumes, and grants storage permission where it needs to,
 * before Host.launch, because the activity reads them while starting. The test then taps views or
 * calls activity callbacks directly, and runs the main looper with Host.idle so posted work lands
 * before the assertions. Tab 0 is the home page, and each opened volume or category adds a tab
 * after it.
 */
package fm.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The Host.Disks shadow lets StorageManager.findVolumeById report the disk flags put in
 * Host.Disks.FLAGS, so a removable volume can read as an SD card or a USB drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Disks.class)
public class HomeTest {
    /**
     * Handed to onRequestPermissionsResult together with a grant array in the same order, read
     * first and then write.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Registers one primary volume of 1000 blocks with 500 free, then starts the activity, for
     * tests that need a single entry on the storage list.
     */
    private MainActivity launchWithPrimary() throws Exception {
        Host.addVolume("primary", tmp.newFolder("storage"), "Internal", true, 1000, 500);
        return Host.launch().get();
    }

    /**
     * Reads the text of a row's TextView by id; the cast fails if the id names a view of another
     * kind.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storageListShowsMountedVolumesPrimaryFirstAndPullToRefreshReloads() throws Exception {
        // Without a flag, findVolumeById returns null for this id and the app has no disk type for
        // the volume.
        Host.Disks.FLAGS.put("1234-ABCD", DiskInfo.FLAG_SD);
        Host.addVolume("1234-ABCD", tmp.newFolder("sd"), "SD", false, 2000, 1500);
        // The primary volume is registered after the SD card, yet row 0 below must be internal
        // storage, so the list orders by primacy and not by registration.
        Host.addVolume("primary", tmp.newFolder("storage"), "Internal", true, 1000, 500);
        StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // An unmounted volume is registered as well and must not be listed, which is why three
        // registered volumes give a count of 2.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("gone", tmp.newFolder("gone"), "Gone",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_UNMOUNTED).setIsRemovable(true).build());
        MainActivity activity = Host.launch().get();

        RecyclerView list = activity.findViewById(R.id.storage_list_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Internal storage", text(Host.row(list, 0), R.id.type));
        // Percent used is (blocks − free) / blocks: internal is (1000 − 500) / 1000 = 50%, and the
        // SD card is (2000 − 1500) / 2000 = 25%.
        assertEquals("50%", text(Host.row(list, 0), R.id.progress_text));
        assertEquals("SD card", text(Host.row(list, 1), R.id.type));
        assertEquals("25%", text(Host.row(list, 1), R.id.progress_text));
        // Sizes come from 4096-byte blocks counted in MB of 1024 × 1024 bytes: 500 used blocks are
        // 2,048,000 bytes ≈ 1.95 MB, and 2000 blocks are 8,192,000 bytes ≈ 7.81 MB.
        assertEquals("1.95 MB used of 7.81 MB", text(Host.row(list, 1), R.id.usage_stat));

        // A USB volume registered after launch can only appear once the list reloads.
        Host.Disks.FLAGS.put("USB1", DiskInfo.FLAG_USB);
        Host.addVolume("USB1", tmp.newFolder("usb"), "Stick", false, 100, 100);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The pull gesture is reached through the private listener field, since setRefreshing does
        // not call the listener; Host.idle then lets the reload finish.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Stick", text(Host.row(list, 2), R.id.type));
        // The reload must also turn the refresh indicator off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tappingVolumeAsksPermissionAndOpensSelectedExplorerTabWhenGranted() throws Exception {
        MainActivity activity = launchWithPrimary();
        // The first entry of activity.storages is the primary volume, so this folder becomes the
        // only entry of the explorer opened below.
        new File(activity.storages.get(0).getPath(), "Music").mkdir();

        Host.row(activity.findViewById(R.id.storage_list_recycler), 0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage permission is not granted yet, so the tap requests it with code 1 and opens no
        // tab.
        assertEquals(1, request.requestCode);
        assertEquals(1, activity.tabLayout.getTabCount());

        // The result is delivered by hand because Robolectric does not answer permission requests
        // on its own.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals(2, activity.tabLayout.getTabCount());
        // The explorer tab is added at position 1, and both the tab strip and the pager move to
        // it.
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("Local", activity.tabLayout.getTabAt(1).getText());
        RecyclerView files = Host.page(activity, 1).findViewById(R.id.fm_list);
        assertEquals(1, files.getAdapter().getItemCount());
        assertEquals("Music", text(Host.row(files, 0), R.id.file_name));
    }

    @Test
    public void deniedPermissionShowsSnackbarAndOpensNothing() throws Exception {
        MainActivity activity = launchWithPrimary();
        Host.row(activity.findViewById(R.id.storage_list_recycler), 0).performClick();

        // With both permissions denied, only the home tab may remain, and the denial is reported
        // in a snackbar.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertEquals(1, activity.tabLayout.getTabCount());
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.error_permission_denied), snackbar.getText().toString());
    }

    @Test
    public void shortcutButtonsOpenOneTabEach() throws Exception {
        // Granted before launch, so the shortcuts open their tabs at once without a permission
        // request.
        Host.grantStorage();
        MainActivity activity = launchWithPrimary();

        activity.findViewById(R.id.home_btn_music).performClick();
        Host.idle();
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals("Music", activity.tabLayout.getTabAt(1).getText());
        assertEquals(1, activity.viewPager.getCurrentItem());

        activity.findViewById(R.id.home_btn_pc_file_transfer).performClick();
        Host.idle();
        assertEquals("PC File Transfer", activity.tabLayout.getTabAt(2).getText());
        assertEquals(2, activity.viewPager.getCurrentItem());

        // A shortcut whose tab is already open selects that tab instead of adding another one; the
        // second PC File Transfer tap below likewise leaves three tabs.
        activity.findViewById(R.id.home_btn_music).performClick();
        Host.idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
        activity.findViewById(R.id.home_btn_pc_file_transfer).performClick();
        Host.idle();
        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals(2, activity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void tabsSwitchPagesCloseAndGoBack() throws Exception {
        Host.grantStorage();
        MainActivity activity = launchWithPrimary();
        // A single file, so row 0 of the explorer list is this file in the selection step below.
        new File(activity.storages.get(0).getPath(), "a.txt").createNewFile();
        View explorer = Host.openVolume(activity, 0);
        // The video category opens as tab 2 and becomes the selected tab.
        activity.findViewById(R.id.home_btn_video).performClick();
        Host.idle();
        View button = activity.findViewById(R.id.btn_paste);
        // Paste is disabled while a category tab is selected.
        assertFalse(button.isEnabled());
        View close = activity.tabLayout.getTabAt(2).getCustomView().findViewById(R.id.btn_close);
        // The close button is shown on the selected tab.
        assertEquals(View.VISIBLE, close.getVisibility());

        // back on a category tab goes to the previous tab, where paste is enabled
        activity.onBackPressed();
        Host.idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, close.getVisibility());

        // a selection on the explorer tab is cleared when another tab is tapped
        RecyclerView files = explorer.findViewById(R.id.fm_list);
        Host.row(files, 0).performLongClick();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.bottom_buttons).getVisibility());
        activity.tabLayout.getTabAt(0).view.performClick();
        Host.idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(View.GONE, explorer.findViewById(R.id.bottom_buttons).getVisibility());
        assertFalse(button.isEnabled());

        // close removes the selected tab and its page
        activity.tabLayout.getTabAt(2).view.performClick();
        Host.idle();
        close.performClick();
        Host.idle();
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals("Local", activity.tabLayout.getTabAt(activity.viewPager.getCurrentItem()).getText());
    }

    @Test
    public void backTwiceWithinASecondOnHomeExits() throws Exception {
        MainActivity activity = launchWithPrimary();
        // The first back press on the home tab only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(1100); // the app times the presses by the wall clock
        // This press comes more than a second after the first one, so it counts as a new first
        // press and does not exit.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press falls within a second of the previous one and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensSettingsAndExits() throws Exception {
        MainActivity activity = launchWithPrimary();
        // Settings is started for a result, not plainly, as getNextStartedActivityForResult shows.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // The exit item finishes the activity at once, with no confirmation.
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertTrue(activity.isFinishing());
    }
}
