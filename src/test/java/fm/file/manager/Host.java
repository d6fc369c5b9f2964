package fm.file.manager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the device supplies to the app under Robolectric: storage volumes, permissions, and the
 * launch itself, as the launcher starts it.
 */
public class Host {

    /** Registers a mounted volume at dir with the given blocks of 4096 bytes. */
    public static void addVolume(String id, File dir, String label, boolean primary, int blocks, int freeBlocks) {
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder(id, dir, label,
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(primary).setIsRemovable(!primary).setFsUuid(primary ? null : id).build());
        ShadowStatFs.registerStats(dir, blocks, freeBlocks, freeBlocks);
    }

    /**
     * The disk behind each removable volume, which StorageManager.findVolumeById reports; Robolectric
     * has no shadow for it. Tests that need it name this class in their shadows.
     */
    @Implements(StorageManager.class)
    public static class Disks extends ShadowStorageManager {
        public static final Map<String, Integer> FLAGS = new HashMap<>();

        @Implementation
        protected VolumeInfo findVolumeById(String id) {
            Integer flags = FLAGS.get(id);
            return flags == null ? null : new VolumeInfo(id, VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:" + id, flags), null);
        }
    }

    /** A content provider of the device that only answers what a test's subclass serves. */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static ActivityController<MainActivity> launch() throws ReflectiveOperationException {
        // each test is a new process: no broadcast receivers left from an earlier one
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main looper has queued, the pages' 100 ms delayed loads included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for background work (AsyncTasks run on real threads) while running the main looper. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** The view of the page at a tab position. */
    public static View page(MainActivity activity, int position) {
        return activity.pagerAdapter.getItem(activity.pagerAdapter.getTabId(position)).getView();
    }

    /** Taps the storage row at position on the home page, with the storage permission granted. */
    public static View openVolume(MainActivity activity, int position) {
        row(activity.findViewById(R.id.storage_list_recycler), position).performClick();
        idle();
        return page(activity, activity.viewPager.getCurrentItem());
    }

    /** Lays out a RecyclerView and returns the view of the row at position, for a test to tap. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
