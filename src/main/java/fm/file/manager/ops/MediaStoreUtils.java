/*
 * Keeps the system media index in step with file changes on disk. removeFromMediaStore and
 * addToMediaStore take lists of absolute paths, often built by listFilePaths, which walks a
 * directory tree depth-first. Below Android Q they delete or insert rows in the external files
 * table by data path. On Q and later they hand the paths to the media scanner, which updates the
 * index from what it finds on disk.
 */
package fm.file.manager.ops;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtils {

    public static void removeFromMediaStore(Context context, List<String> paths) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final ContentResolver resolver = context.getContentResolver();
            for (String path : paths) {
                // Deletes rows whose data column equals the path exactly. A directory's row is
                // removed, but the rows of its contents remain unless those paths are also listed.
                resolver.delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
        } else {
            String[] pathList = new String[paths.size()];
            paths.toArray(pathList);
            // No callback is passed, so the scan runs without the caller learning when it
            // finishes.
            MediaScannerConnection.scanFile(context, pathList, null, null);
        }
    }

    public static void addToMediaStore(Context context, List<String> paths) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final ContentResolver resolver = context.getContentResolver();
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                resolver.insert(MediaStore.Files.getContentUri("external"), values);
            }
        } else {
            String[] pathList = new String[paths.size()];
            paths.toArray(pathList);
            MediaScannerConnection.scanFile(context, pathList, null, null);
        }
    }

    /**
     * Each entry is added before its own contents, so a parent precedes its children. Example: a
     * directory A holding file b and directory C with file d yields A, A/b, A/C, A/C/d when
     * topLevel is true. Sibling order follows listFiles, which is not guaranteed.
     */
    public static List<String> listFilePaths(File srcFile, boolean topLevel) {
        List<String> paths = new ArrayList<>();
        if (topLevel) {
            paths.add(srcFile.getAbsolutePath());
        }
        File[] files = srcFile.listFiles();
        // listFiles returns null for a plain file or an unreadable directory. In that case only
        // the top-level path, if requested, is returned.
        if (files != null) {
            for (File file : files) {
                paths.add(file.getAbsolutePath());
                if (file.isDirectory()) {
                    // Internal recursive scan, dont need a top self
                    List<String> subPaths;
                    subPaths = listFilePaths(file, false);
                    if (subPaths.size() > 0) {
                        paths.addAll(subPaths);
                    }
                }
            }
        }
        return paths;
    }

}
