/*
 * Static helpers shared by the file tabs: toasts, sorting of file and storage lists, size
 * formatting, breadcrumb buttons, reflection wrappers that print and swallow errors, extension
 * lookups and RecyclerView setup. Sorting keeps directories ahead of files and picks its key from
 * a numeric sort mode. Storage lists are ordered by a weight, and findStorageForPath returns the
 * first storage in list order whose path prefixes a directory, so the sorted order decides which
 * storage wins. updateStorageSpace writes total and free bytes back into the storage object it is
 * given.
 */
package fm.file.manager.ops;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fm.file.manager.R;
import fm.file.manager.model.FileItem;
import fm.file.manager.model.TransferProgress;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    /**
     * Orders items by the key given at construction: "lastModified", "sizeBytes", or name for any
     * other string. Every order is ascending.
     */
    private static class FileComparator implements Comparator<FileItem> {
        String sortKey;

        FileComparator(String sortKey) {
            this.sortKey = sortKey;
        }

        @Override
        public int compare(FileItem o1, FileItem o2) {
            // Wrapping the timestamps in Date gives the same order as comparing the raw long
            // values. For names, String.valueOf turns a null name into "null" so the comparison
            // does not throw.
            if (sortKey.equals("lastModified")) {
                return new Date(o1.getLastModified()).compareTo(new Date(o2.getLastModified()));
            } else if (sortKey.equals("sizeBytes")) {
                return Long.valueOf(o1.getSize()).compareTo(Long.valueOf(o2.getSize()));
            } else {
                return String.valueOf(o1.getName())
                        .compareToIgnoreCase(String.valueOf(o2.getName()));
            }
        }
    }

    /**
     * Weighs each storage and puts higher weights first: not removable adds 4, primary 3, SD card
     * 2, USB 1. Example: a fixed SD card weighs 6 and sorts before a removable primary volume at
     * 3.
     */
    private static class StorageComparator implements Comparator<TransferProgress> {
        @Override
        public int compare(TransferProgress o1, TransferProgress o2) {
            int w1 = (o1.isRemovable() ? 0 : 4) + (o1.isPrimary() ? 3 : 0) + (o1.isSdCard() ? 2 : 0) + (o1.isUsbStorage() ? 1 : 0);
            int w2 = (o2.isRemovable() ? 0 : 4) + (o2.isPrimary() ? 3 : 0) + (o2.isSdCard() ? 2 : 0) + (o2.isUsbStorage() ? 1 : 0);
            // The weights stay between 0 and 10, so the subtraction cannot overflow.
            // Collections.sort is stable, so storages with equal weights keep their input order.
            return w2 - w1;
        }
    }

    public static void showToastResId(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills in the total and free bytes of the file system at the storage's path.
     */
    public static void updateStorageSpace(TransferProgress storage) {
        StatFs stat = new StatFs(storage.getPath());
        long blockSizeBytes, blockCount, availableCount;
        // Below API 18 only the int-returning StatFs getters exist. From API 18 on, the long
        // variants are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSizeBytes = stat.getBlockSize();
            blockCount = stat.getBlockCount();
            availableCount = stat.getAvailableBlocks();
        } else {
            blockSizeBytes = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
            availableCount = stat.getAvailableBlocksLong();
        }
        // Free space counts blocks available to the app, not every free block. Example: 1000
        // blocks of 4096 bytes gives 4,096,000 bytes.
        long free = availableCount * blockSizeBytes;
        storage.setTotal(blockCount * blockSizeBytes);
        storage.setFree(free);
    }

    /**
     * Sorts the list in place: directories first, then other files, each group sorted by the same
     * key. Modes 0 and 1 sort by name, 2 and 3 by date, 4 and 5 by size, and any other value by
     * name ascending. Modes 1, 3 and 5 reverse the order.
     */
    public static void sortFiles(List<FileItem> files, int sortMode) {
        List<FileItem> dirs = new ArrayList<>();
        List<FileItem> otherFiles = new ArrayList<>();
        for (int i = 0, len = files.size(); i < len; i++) {
            FileItem file = files.get(i);
            if (file.isDirectory()) {
                dirs.add(file);
            } else {
                otherFiles.add(file);
            }
        }
        String field = "name";
        if (sortMode == 2
                || sortMode == 3) {
            field = "lastModified";
        }
        if (sortMode == 4
                || sortMode == 5) {
            field = "sizeBytes";
        }
        Collections.sort(dirs, new FileComparator(field));
        Collections.sort(otherFiles, new FileComparator(field));
        if (sortMode == 1
                || sortMode == 3
                || sortMode == 5) {
            // In size-descending mode (5), only the files are reversed, so directories stay in
            // ascending size order. Example: directories of size 10 and 20 and files of size 5 and
            // 9 end up as 10, 20, 9, 5.
            if (!field.equals("sizeBytes")) {
                Collections.reverse(dirs);
            }
            Collections.reverse(otherFiles);
        }
        // The list is refilled rather than replaced, so callers holding this same list object see
        // the sorted result.
        files.clear();
        files.addAll(dirs);
        files.addAll(otherFiles);
    }

    public static void sortStorages(List<TransferProgress> storages) {
        Collections.sort(storages, new StorageComparator());
    }

    /**
     * Values under 1024 print as whole bytes. Larger values are scaled by the largest power of
     * 1024 that fits and printed with two decimals in the default locale.
     */
    private static String formatBytes(long value) {
        if (value < 1024) {
            return value + " B";
        }
        long lv = value;
        // KB or more
        int exp = (int) (Math.log(lv) / Math.log(1024));
        // exp is at least 1 here, and at most 6 for any positive long, so the index always falls
        // inside "KMGTPE". Example: 1536 gives exp 1 and prints "1.50 KB".
        String unit = "" + ("KMGTPE").charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.2f %sB", lv / Math.pow(1024, exp), unit);
    }

    public static String formatSize(long size) {
        return formatBytes(size);
    }

    /**
     * Replaces the layout's children with one button per path segment, clearing old crumbs first.
     * Each button's tag holds the path up to and including that segment. Example:
     * "/storage/emulated" yields buttons "/", "storage" and "emulated", tagged with an empty path,
     * "/storage" and "/storage/emulated". A click hands the button to the shared listener, which
     * can read the tag.
     */
    public static void buildBreadcrumb(Context context, View.OnClickListener clickListener, LinearLayout breadcrumbLayout, String currentPath) {
        breadcrumbLayout.removeAllViews();
        //add crumbs
        String[] crumbs = currentPath.split("/");
        int i = 0;
        String mPath = "";
        for (String crumb : crumbs) {
            if (i > 0) {
                mPath += "/";
            }
            mPath += crumb;
            Button breadcrumbBtn = (Button) View.inflate(context, R.layout.btn_breadcrumb, null);
            // An absolute path splits with an empty first segment, which is shown as "/".
            // String.split drops trailing empty segments, so a trailing slash adds no button.
            breadcrumbBtn.setText((i == 0 && crumb.equals("")) ? "/" : crumb);
            breadcrumbBtn.setOnClickListener(clickListener);
            breadcrumbBtn.setTag(mPath);
            breadcrumbLayout.addView(breadcrumbBtn);
            i++;
        }
    }

    /**
     * Returns null when the class cannot be found or linked. The stack trace is printed and
     * nothing is thrown.
     */
    public static Class<?> loadClassByName(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        return clazz;
    }

    /**
     * Looks up only public methods, including inherited ones. It returns null when the class is
     * null, the method is absent or access is denied.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            if (clazz != null) {
                method = clazz.getMethod(methodName, parameterTypes);
            } else {
                throw new NoSuchMethodException();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return method;
    }

    /**
     * Returns the method's result. It also returns null for a void method or when the call fails,
     * since every listed exception is printed and swallowed.
     */
    public static Object invokeMethod(Method method, Object receiver, Object... args) {
        Object object = null;
        try {
            object = method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The parent is resolved to its canonical form first, so only a link in the last path
     * component makes the canonical and absolute paths differ. A file with no parent compares its
     * own canonical and absolute paths.
     */
    public static boolean isSymbolicLink(File file) throws IOException {
        if (file.getParentFile() != null) {
            File fileInCanonicalDir = new File(file.getParentFile().getCanonicalFile(), file.getName());
            return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
        }
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    /**
     * Return broad category for file extension
     */
    public static String getCategoryForExtension(String ext) {
        // The first matching test wins, and the extension must include its leading dot in lower
        // case, since matching is exact. Example: ".csv" gives "3" as text, ".PDF" and ".html"
        // fall through to "2", and ".apk" gives "5".
        return isTextFile(ext) ?
                "3" :
                isPdfFile(ext) ?
                        "4" :
                        isAudioFile(ext) ?
                                "6" :
                                isArchiveFile(ext) ?
                                        "7" :
                                        isVideoFile(ext) ?
                                                "8" :
                                                isImageFile(ext) ?
                                                        "12" :
                                                        isDocumentFile(ext) ?
                                                                "9" :
                                                                isSpreadsheetFile(ext) ?
                                                                        "10" :
                                                                        isPresentationFile(ext) ?
                                                                                "11" :
                                                                                isApkFile(ext) ?
                                                                                        "5" :
                                                                                        "2";
    }

    public static boolean isTextFile(String ext) {
        return ext.equals(".txt") || ext.equals(".php") || ext.equals(".xml") || ext.equals(".css") || ext.equals(".java")
                || ext.equals(".c") || ext.equals(".cpp") || ext.equals(".h") || ext.equals(".js") || ext.equals(".csv");
    }

    public static boolean isPdfFile(String ext) {
        return ext.equals(".pdf");
    }

    public static boolean isAudioFile(String ext) {
        return ext.equals(".mp3") || ext.equals(".wav") || ext.equals(".wma") || ext.equals(".ogg") || ext.equals(".m4a")
                || ext.equals(".m3u") || ext.equals(".m3u8") || ext.equals(".pls") || ext.equals(".xspf");
    }

    public static boolean isArchiveFile(String ext) {
        return ext.equals(".zip") || ext.equals(".rar") || ext.equals(".7z") || ext.equals(".gz");
    }

    public static boolean isVideoFile(String ext) {
        return ext.equals(".mp4") || ext.equals(".avi") || ext.equals(".mpg") || ext.equals(".mov") || ext.equals(".3gp")
                || ext.equals(".m4v") || ext.equals(".wmv") || ext.equals(".mkv");
    }

    public static boolean isImageFile(String ext) {
        return ext.equals(".png") || ext.equals(".bmp") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".gif")
                || ext.equals(".tiff") || ext.equals(".tif") || ext.equals(".heic") || ext.equals(".heif");

    }

    public static boolean isDocumentFile(String ext) {
        return ext.equals(".doc") || ext.equals(".docx");
    }

    public static boolean isSpreadsheetFile(String ext) {
        return ext.equals(".xls") || ext.equals(".xlsx");
    }

    public static boolean isPresentationFile(String ext) {
        return ext.equals(".ppt") || ext.equals(".pptx");
    }

    public static boolean isWebFile(String ext) {
        return ext.equals(".html") || ext.equals(".htm") || ext.equals(".shtml");
    }

    public static boolean isApkFile(String ext) {
        return ext.equals(".apk");
    }

    /**
     * Returns the first storage in list order whose path is a prefix of dir, or the first storage
     * when none match. An empty list throws from get(0).
     */
    public static TransferProgress findStorageForPath(List<TransferProgress> storages, String dir) {
        TransferProgress s = storages.get(0);
        for (TransferProgress storage : storages) {
            if (dir.startsWith(storage.getPath())) {
                s = storage;
                break;
            }
        }
        return s;
    }

    /**
     * Keeps the current scroll position across a layout switch. The cast also works for a grid,
     * because GridLayoutManager extends LinearLayoutManager.
     */
    public static void configureRecyclerView(Context context, RecyclerView recyclerView, String layoutManager) {
        // Get the index of the scrolled item
        int scrollPosition = recyclerView.getLayoutManager() != null ?
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;
        // Clear last item decorators
        if (recyclerView.getItemDecorationCount() > 0) {
            // Remove dividers decorators
            recyclerView.removeItemDecorationAt(0);
        }
        LinearLayoutManager lm;
        // Grid mode shows four columns and adds no divider. List mode inserts a
        // ListDividerDecoration at index 0, the index that the next call removes.
        if ("grid".equals(layoutManager)) {
            lm = new GridLayoutManager(context, 4);
        } else {
            lm = new LinearLayoutManager(context);
            // Add line dividers
            recyclerView.addItemDecoration(new ListDividerDecoration(context), 0);
        }
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        //restore file scroll
        recyclerView.scrollToPosition(scrollPosition);
    }
}
