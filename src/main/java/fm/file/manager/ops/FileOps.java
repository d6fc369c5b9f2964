/*
 * Static helpers for a file manager that work on plain File paths and on storage-access
 * DocumentFile trees. fillFileInfos turns a File array into FileItem rows carrying permissions,
 * storage flags, type code and size text. The copy and delete walkers recurse through directories
 * and add each path they write or remove to an optional result list. findDocumentFile maps a
 * filesystem path onto a persisted tree grant by way of DocumentPaths, computeSize accumulates
 * totals for a CalculateSizeTask, and openFile picks a viewer intent by extension or asks the
 * user.
 */
package fm.file.manager.ops;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import fm.file.manager.R;
import fm.file.manager.model.FileItem;
import fm.file.manager.model.TransferProgress;
import fm.file.manager.task.CalculateSizeTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileOps {

    public static void fillFileInfos(File[] results, List<FileItem> fileItems, List<TransferProgress> storages) {
        // depth is only the index within results (0, 1, 2, ...), not a tree depth.
        int depth = 0;
        for (File file : results) {
            String name = file.getName();
            FileItem fileItem = new FileItem();
            fileItem.setDepth(depth++);                                                             //level
            fileItem.setName(name);                                                                 //name
            fileItem.setHidden(file.isHidden());                                                    //hidden
            fileItem.setLastModified(file.lastModified());                                          //time
            fileItem.setPath(file.getPath());                                                       //full path
            fileItem.setParent(file.getParent());                                                   //parent

            //info
            List<String> list = new ArrayList<>();
            if (file.canRead()) {
                list.add("read");
            }
            if (file.canWrite()) {
                list.add("write");
            }
            if (file.canExecute()) {
                list.add("execute");
            }
            // Example: a readable and writable file gets "read, write"; a file with no permissions
            // gets an empty string.
            fileItem.setPermissions(list.size() > 0 ? TextUtils.join(", ", list) : "");

            //symbolic link
            boolean isSymLink = false;
            // A failed symbolic-link check counts as not a link.
            try {
                isSymLink = FileUtils.isSymbolicLink(file);
            } catch (Exception e) {
                //ignore
            }
            fileItem.setSymbolicLink(isSymLink);
            // The storage entry that FileUtils finds for the path sets the primary, SD card and
            // USB flags.
            TransferProgress storage = FileUtils.findStorageForPath(storages, fileItem.getPath());
            fileItem.setOnPrimaryStorage(storage.isPrimary());

            fileItem.setOnSdCard(storage.isSdCard());
            fileItem.setOnUsbStorage(storage.isUsbStorage());

            if (file.isDirectory()) {
                //type
                fileItem.setTypeCode("1");
                fileItem.setDirectory(true);
                String[] ls = file.list();
                // list() returns null for an unreadable directory, which is then shown as "0
                // item".
                String item = "0 item";
                if (ls != null) {
                    item = ls.length + " item";
                }
                fileItem.setSizeText(item);
                //size
                fileItem.setSize(0);
            } else {
                fileItem.setDirectory(false);
                String lowerCase = name.toLowerCase();
                String ext = "";
                // The extension starts at the last dot and keeps the dot: "Song.Tar.MP3" gives
                // ".mp3", ".bashrc" gives ".bashrc", and a name with no dot passes "".
                if (lowerCase.lastIndexOf(".") > -1) {
                    ext = lowerCase.substring(lowerCase.lastIndexOf("."));
                }
                //type from ext
                fileItem.setTypeCode(FileUtils.getCategoryForExtension(ext));
                //size
                long length = file.length();
                fileItem.setSize(length);
                //size text
                fileItem.setSizeText(FileUtils.formatSize(length));
            }

            fileItems.add(fileItem);
        }
    }

    /**
     * Both streams are closed whether or not the copy completes; if a read, write or close throws,
     * false is returned.
     */
    public static boolean copyStream(InputStream is, OutputStream os) {
        boolean result = true;
        try (is; os) {
            // A 1024-byte buffer is used; only the bytes actually read are written, and -1 marks
            // end of stream.
            byte[] buff = new byte[1024];
            int read;
            while ((read = is.read(buff)) != -1) {
                os.write(buff, 0, read);
            }
            os.flush();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * A missing src throws before copyStream runs; the exception is caught, false is returned and
     * os is still closed by the try.
     */
    public static boolean copyFileTo(String src, OutputStream os) {
        boolean result = true;
        try (os) {
            result = copyStream(new FileInputStream(src), os);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean copyFile(String src, String dst) {
        boolean result = true;
        try (InputStream is = new FileInputStream(src)) {
            // FileOutputStream creates dst or truncates an existing one; if dst cannot be opened,
            // the exception gives false and the input stream is still closed.
            result = copyStream(is, new FileOutputStream(dst));
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Does nothing when docFile.createDirectory(child) returns null. Otherwise dst is recorded
     * first, then each copied file, with subdirectories handled recursively. Returns true only
     * when every entry was copied.
     */
    public static boolean copyDirToDocument(String src, String dst, DocumentFile docFile, String child, List<String> result, ContentResolver resolver) {
        OutputStream stream;
        DocumentFile lookup;
        boolean copiedAll = false;

        if ((lookup = docFile.createDirectory(child)) != null) {
            copiedAll = true;
            if (result != null) {
                result.add(dst);
            }
            String[] list = new File(src).list();
            // An unreadable source lists as null and is treated as empty, so the created directory
            // alone counts as a full copy.
            int length = list != null ? list.length : 0;
            for (int i = 0; i < length; i++) {
                boolean isDir = new File(src + "/" + list[i]).isDirectory();
                if (isDir) {
                    // The flag is combined with &=, so one failed entry keeps the result false
                    // while the remaining entries are still copied.
                    copiedAll &= copyDirToDocument(src + "/" + list[i], dst + "/" + list[i], lookup, list[i], result, resolver);
                } else {
                    try {
                        // Each file is created with a generic binary MIME type under the directory
                        // created above.
                        DocumentFile createFile = lookup.createFile("application/octet-stream", list[i]);
                        if (createFile == null) {
                            // A null createFile is routed to the same catch as an open failure, so
                            // the entry counts as not copied and is not recorded.
                            throw new FileNotFoundException("");
                        }
                        // openOutputStream may throw FileNotFoundException, which the catch below
                        // also handles.
                        stream = resolver.openOutputStream(createFile.getUri());
                        boolean copied = copyFileTo(src + "/" + list[i], stream);
                        if (copied && result != null) {
                            result.add(dst + "/" + list[i]);
                        }
                        copiedAll &= copied;
                    } catch (FileNotFoundException e) {
                        copiedAll = false;
                    }
                }
            }
        }
        return copiedAll;
    }

    /**
     * Copies nothing unless mkdirs creates dst, so an already existing dst is left untouched. Each
     * directory is recorded before its contents. Returns true only when every entry was copied.
     */
    public static boolean copyDirectory(String src, String dst, List<String> result) {
        File file = new File(dst);
        boolean mkdirs = file.mkdirs();
        if (!mkdirs) {
            return false;
        }
        if (result != null) {
            result.add(dst);
        }
        String[] list = new File(src).list();
        // An unreadable source directory yields no entries, so only the new dst is created and
        // true is returned.
        int i = list != null ? list.length : 0;
        boolean copiedAll = true;
        for (int j = 0; j < i; j++) {
            boolean isDir = new File(src + "/" + list[j]).isDirectory();
            if (isDir) {
                // The parent has just been created, so mkdirs for the child succeeds unless the
                // child already exists or creation fails.
                copiedAll &= copyDirectory(src + "/" + list[j], dst + "/" + list[j], result);
            } else {
                boolean copied = copyFile(src + "/" + list[j], dst + "/" + list[j]);
                if (copied && result != null) {
                    result.add(dst + "/" + list[j]);
                }
                copiedAll &= copied;
            }
        }
        return copiedAll;
    }

    public static boolean deleteFile(String src) {
        File file = new File(src);
        return file.delete();
    }

    /**
     * Empties path but never deletes path itself; a missing path or a plain file does nothing.
     * Each child directory is emptied depth-first, then removed, and a path is recorded only when
     * its own delete succeeds.
     */
    public static void deleteRecursive(String path, List<String> result) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                boolean deleted = false;
                // The path is captured before deletion so that it can be recorded afterwards.
                String pathForUri = child.getAbsolutePath();
                if (child.isDirectory()) {
                    deleteRecursive(child.getAbsolutePath(), result);
                    // File.delete fails on a non-empty directory, so a directory whose contents
                    // were not all removed stays and is not recorded.
                    deleted = deleteFile(child.getAbsolutePath());
                } else {
                    deleted = child.delete();
                }
                if (deleted && result != null) {
                    result.add(pathForUri);
                }
            }
        }
    }

    /**
     * Walks path and doc side by side by child name; a child with no matching entry is skipped
     * along with its whole subtree. A path is added when its entry's exists() returns true.
     */
    public static void collectSelected(String path, List<String> result, DocumentFile doc) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                boolean checked = false;
                String pathForUri = child.getAbsolutePath();
                if (child.isDirectory()) {
                    DocumentFile findFile = doc.findFile(child.getName());
                    if (findFile != null) {
                        // The recursion runs before the directory's own check, so its children
                        // enter result before the directory itself.
                        collectSelected(child.getAbsolutePath(), result, findFile);
                        checked = findFile.exists();
                    }
                } else {
                    DocumentFile findFile = doc.findFile(child.getName());
                    if (findFile != null) {
                        checked = findFile.exists();
                    }
                }
                if (checked && result != null) {
                    result.add(pathForUri);
                }
            }
        }
    }

    /**
     * Uses the first persisted grant holding both read and write whose mapped root is path or a
     * folder above it. Example: root "/storage/X", path "/storage/X/A/b" walks segments "A" then
     * "b"; "/storage/XY" is not under it.
     */
    public static DocumentFile findDocumentFile(Context context, String path) {
        DocumentFile rootDoc = null;
        boolean success = false;
        List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
        int i = 0;
        while (i < persistedUriPermissions.size()) {
            String rootPath = DocumentPaths.getPathFromUri(context, persistedUriPermissions.get(i).getUri());
            // A grant is skipped unless the path lies under its root and it carries both write and
            // read permission.
            if (!(path + File.separator).startsWith(rootPath + File.separator) || !persistedUriPermissions.get(i).isWritePermission()
                    || !persistedUriPermissions.get(i).isReadPermission()) {
                i++;
                continue;
            }
            rootDoc = DocumentFile.fromTreeUri(context, persistedUriPermissions.get(i).getUri());
            // When path equals the granted root, the tree root document itself is returned.
            if (!rootPath.equals(path)) {
                // walk down from the granted tree root to the requested path
                String[] segments = path.substring(rootPath.length()).substring(1).split("/");
                for (String p : segments) {
                    // A segment with no match makes rootDoc null and skips the rest; since the
                    // loop breaks after the first matching grant, later grants are not tried and
                    // null is returned.
                    if (rootDoc != null) {
                        rootDoc = rootDoc.findFile(p);
                    }
                }
            }
            success = true;
            break;
        }
        return success && rootDoc != null ? rootDoc : null;
    }

    /**
     * accum holds [0] total bytes, [1] file count and [2] directory count, so it needs at least
     * three slots; the same array is updated and returned. Example: a directory holding files of
     * 10 and 20 bytes gives {30, 2, 1}, the starting directory included.
     */
    public static long[] computeSize(CalculateSizeTask task, File file, long[] accum) {
        if (file == null)
            return accum;

        if (file.isDirectory()) {
            // increment directory count
            accum[2]++;
            File[] children = file.listFiles();
            // An unreadable directory lists as null and adds only its directory count.
            if (children != null) for (File child : children) {
                // bail out if cancelled
                if (task.isCancelled())
                    return accum;

                // recurse for all children
                accum = computeSize(task, child, accum);

                // publish intermediate stats
                task.publishSizes(accum);
            }
        } else {
            // bail out if cancelled
            if (task.isCancelled())
                return accum;

            // add file size and file count
            accum[0] += file.length();
            accum[1]++;

            // publish intermediate stats
            task.publishSizes(accum);
        }
        return accum;
    }

    public static void openFile(Activity activity, Context context, String path) {
        String ext = "";
        // The extension is taken from the whole path, lowercased, and only when the last dot is
        // not at index 0.
        if (path.lastIndexOf(".") > 0) {
            ext = path.toLowerCase().substring(path.lastIndexOf("."));
        }
        // Checks run in a fixed order and the first match wins, mapping to the viewer codes listed
        // before launchViewer.
        if (FileUtils.isImageFile(ext)) {
            launchViewer(context, path, 0);
        } else if (FileUtils.isAudioFile(ext)) {
            launchViewer(context, path, 1);
        } else if (FileUtils.isVideoFile(ext)) {
            launchViewer(context, path, 2);
        } else if (FileUtils.isPdfFile(ext)) {
            launchViewer(context, path, 3);
        } else if (FileUtils.isWebFile(ext)) {
            launchViewer(context, path, 4);
        } else if (FileUtils.isTextFile(ext)) {
            launchViewer(context, path, 5);
        } else if (FileUtils.isApkFile(ext)) {
            launchViewer(context, path, 6);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_title_open_as);
            // Unknown types let the user choose; the list position maps to viewer codes Text 5,
            // Image 0, Audio 1, Video 2.
            builder.setItems(new String[]{"Text", "Image", "Audio", "Video"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            launchViewer(context, path, 5);
                            break;
                        }
                        case 1: {
                            launchViewer(context, path, 0);
                            break;
                        }
                        case 2: {
                            launchViewer(context, path, 1);
                            break;
                        }
                        case 3: {
                            launchViewer(context, path, 2);
                            break;
                        }
                    }
                }
            });
            // The positive button carries the cancel label and only dismisses the dialog.
            builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    // typeOpen: 0 image, 1 audio, 2 video, 3 pdf, 4 html, 5 text, 6 apk
    private static void launchViewer(Context context, String path, int typeOpen) {
        Intent intent;
        // The content Uri comes from the FileProvider authority and is built before the switch,
        // outside every try, so an exception from getUriForFile reaches the caller.
        Uri uri = FileProvider.getUriForFile(context, "fm.file.manager.provider", new File(path));
        switch (typeOpen) {
            // Each viewer case sends ACTION_VIEW with a MIME type and a read grant; when no
            // activity can handle it, a toast names the missing viewer type.
            case 5: {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "text/plain");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileUtils.showToastResId(context, R.string.error_not_found_text_viewer);
                }
                break;
            }
            case 0: {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileUtils.showToastResId(context, R.string.error_not_found_image_viewer);
                }
                break;
            }
            case 1: {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileUtils.showToastResId(context, R.string.error_not_found_audio_player);
                }
                break;
            }
            case 2: {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileUtils.showToastResId(context, R.string.error_not_found_video_player);
                }
                break;
            }
            case 3: {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileUtils.showToastResId(context, R.string.error_not_found_pdf_viewer);
                }
                break;
            }
            case 4: {
                final String mime = "text/html";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileUtils.showToastResId(context, R.string.error_not_found_html_viewer);
                }
                break;
            }
            case 6: {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    Uri fromFile = Uri.parse("file://" + path);
                    intent.setDataAndType(fromFile, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // The installer case shows the exception's own message instead of a fixed
                    // string.
                    FileUtils.showToast(context, e.getMessage());
                }
                break;
            }
        }
    }
}
