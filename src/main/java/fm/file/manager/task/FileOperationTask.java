/*
 * Runs a copy, delete or move of the given entries on a background thread and hands an
 * OperationResult with copied paths, deleted paths and a summary message to the listener on the UI
 * thread. Each item is handled on its own, and a failing item is skipped with continue so the rest
 * still run. When a destination name already exists, the worker sends a local ListenerService
 * broadcast and blocks until another thread answers through setOverwrite and setAnswered. Writes
 * to SD card or USB targets go through DocumentFile, and the rest go through java.io.File helpers
 * in FileOps.
 */
package fm.file.manager.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fm.file.manager.MainActivity;
import fm.file.manager.R;
import fm.file.manager.model.FileItem;
import fm.file.manager.model.TransferProgress;
import fm.file.manager.ops.FileAction;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FileOperationTask extends AsyncTask<Void, Void, FileOperationTask.OperationResult> {
    /**
     * Held weakly. doInBackground and onPostExecute each return early when the activity is gone or
     * finishing, and in that case onPostExecute does not call the listener.
     */
    private final WeakReference<MainActivity> activityRef;
    private final FileAction operation;
    private final String targetDir;
    private final List<FileItem> items;
    private final OperationListener callback;
    /**
     * answered and overwrite form the handshake for one overwrite prompt: both are reset before
     * each broadcast, the worker waits on this object's monitor until answered is true, and it
     * then reads overwrite to decide whether to replace the existing entry.
     */
    private boolean answered;
    private boolean overwrite;

    public FileOperationTask(MainActivity activity, FileAction operation, String targetDir, List<FileItem> items, OperationListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.operation = operation;
        this.targetDir = targetDir;
        this.items = items;
        this.callback = listener;
    }

    @Override
    protected OperationResult doInBackground(Void... params) {
        OperationResult result = new OperationResult();
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return null;

        // When the target is on an SD card or USB drive, all writes below go through DocumentFile
        // into targetDir; otherwise plain java.io.File copies are used. In the DocumentFile case
        // on API levels below 19, the item is skipped without any copy.
        TransferProgress targetStorage = FileUtils.findStorageForPath(activity.storages, targetDir);
        // Copies each item to targetDir under its own name and leaves the sources in place.
        // Destination paths are collected in copied.
        if (operation == FileAction.COPY) {
            List<String> copied = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                String path = item.getPath();
                String copyPath = targetDir + "/" + item.getName();
                // Copying an entry onto itself is skipped, e.g. /a/x into /a gives copyPath /a/x.
                if (path.equals(copyPath))
                    continue;

                // A folder cannot go into itself or its own subtree: /a/b into /a/b/c gives
                // /a/b/c/b, which starts with /a/b/ and is skipped. The trailing slash keeps /a/bc
                // from matching /a/b.
                if (new File(path).isDirectory() && path.length() < copyPath.length() && copyPath.startsWith(path + "/"))
                    continue;

                // Only java.io.File decides whether the destination exists, even when the target
                // is written through DocumentFile.
                if (new File(copyPath).exists()) {
                    // Reset before broadcasting, so an answer left over from a previous item
                    // cannot be reused.
                    answered = false;
                    overwrite = false;
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process get the prompt with the entry's name.
                    Intent overwriteIntent = new Intent("ListenerService");
                    overwriteIntent.putExtra("askOverride", true);
                    overwriteIntent.putExtra("name", item.getName());
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(overwriteIntent);
                    // Nothing continues until another thread calls setAnswered(true). Call
                    // setOverwrite first, because the worker reads overwrite as soon as answered
                    // turns true, and an answer given in the other order may be read as no.
                    synchronized (this) {
                        while (!answered) {
                            try {
                                // wait releases the monitor so setAnswered and setOverwrite can
                                // enter. The loop re-checks answered after each notify or spurious
                                // wake, and an interrupt is swallowed, so the wait goes on until
                                // answered is true.
                                wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // After the loop answered is true, so only overwrite decides: a no skips this
                    // item without touching either copy.
                    if (!answered || !overwrite) {
                        continue;
                    }
                    if (targetStorage.isSdCard() || targetStorage.isUsbStorage()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                if (item.isDirectory()) {
                                    // A null DocumentFile for targetDir skips the item with
                                    // nothing deleted or added to copied.
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        // The existing entry of the same name is deleted before
                                        // the copy, and the delete's result is not checked, so a
                                        // failed delete still lets the copy go ahead.
                                        DocumentFile old = targetDoc.findFile(item.getName());
                                        if (old != null) {
                                            old.delete();
                                        }
                                        // The folder copy gets the copied list and the content
                                        // resolver; its boolean result is not used in COPY.
                                        FileOps.copyDirToDocument(path, copyPath, targetDoc, item.getName(), copied, activity.getContentResolver());
                                    }
                                } else {
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        DocumentFile old = targetDoc.findFile(item.getName());
                                        if (old != null) {
                                            old.delete();
                                        }
                                        // Every file gets a generic binary MIME type. A null from
                                        // createFile becomes a FileNotFoundException, so it ends
                                        // the item the same way a failing openOutputStream does.
                                        DocumentFile file = targetDoc.createFile("application/octet-stream", item.getName());
                                        if (file != null) {
                                            // copyPath is recorded only when copyFileTo reports
                                            // success, writing to a stream opened on the new
                                            // document's URI.
                                            if (FileOps.copyFileTo(path, activity.getContentResolver().openOutputStream(file.getUri()))) {
                                                copied.add(copyPath);
                                            }
                                        } else {
                                            throw new FileNotFoundException("");
                                        }
                                    }
                                }
                            } catch (FileNotFoundException error2) {
                                // Any FileNotFoundException in this item's DocumentFile work skips
                                // to the next item; nothing already written is removed.
                                continue;
                            }
                        }
                    } else {
                        if (item.isDirectory()) {
                            // On the java.io.File path the folder copy receives the copied list,
                            // while a single file is added here only after copyFile succeeds.
                            FileOps.copyDirectory(path, copyPath, copied);
                        } else {
                            if (FileOps.copyFile(path, copyPath)) {
                                copied.add(copyPath);
                            }
                        }
                    }
                } else {
                    // Destination name free: the same DocumentFile or java.io.File split as above,
                    // except that a folder is copied without deleting anything first.
                    if (targetStorage.isSdCard() || targetStorage.isUsbStorage()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                if (item.isDirectory()) {
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        FileOps.copyDirToDocument(path, copyPath, targetDoc, item.getName(), copied, activity.getContentResolver());
                                    }
                                } else {
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        // A same-named document found here is still deleted first,
                                        // even though java.io.File reported no entry at that path.
                                        DocumentFile old = targetDoc.findFile(item.getName());
                                        if (old != null) {
                                            old.delete();
                                        }
                                        DocumentFile file = targetDoc.createFile("application/octet-stream", item.getName());
                                        if (file != null) {
                                            if (FileOps.copyFileTo(path, activity.getContentResolver().openOutputStream(file.getUri()))) {
                                                copied.add(copyPath);
                                            }
                                        } else {
                                            throw new FileNotFoundException("");
                                        }
                                    }
                                }
                            } catch (FileNotFoundException error2) {
                                continue;
                            }
                        }
                    } else {
                        if (item.isDirectory()) {
                            FileOps.copyDirectory(path, copyPath, copied);
                        } else {
                            if (FileOps.copyFile(path, copyPath)) {
                                copied.add(copyPath);
                            }
                        }
                    }
                }
            }
            // copied holds destination paths, not sources. The message is fixed text with no
            // counts, unlike DELETE.
            result.setCopied(copied);
            result.setMessage(activity.getString(R.string.items_copied));
        } else if (operation == FileAction.DELETE) {
            List<String> deleted = new ArrayList<>();
            int done = 0;
            // The total item count, shown with done in the summary, e.g. 3 of 4 when one delete
            // failed.
            int deletedSize = items.size();
            for (int i = 0; i < deletedSize; i++) {
                FileItem item = items.get(i);
                File file = new File(item.getPath());
                // Entries on an SD card or USB drive are removed through DocumentFile on API 19
                // and later. Below that they fall through to the java.io.File branches.
                if ((item.isOnSdCard() || item.isOnUsbStorage()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Here file.isDirectory checks the disk, not the item's directory flag.
                    if (file.isDirectory()) {
                        DocumentFile checkDir = FileOps.findDocumentFile(activity, item.getPath());
                        if (checkDir == null) {
                            continue;
                        }
                        // collectSelected gets the deleted list and the folder before
                        // checkDir.delete removes the whole tree.
                        FileOps.collectSelected(item.getPath(), deleted, checkDir);
                        // A false from delete skips this item, so neither its path nor the count
                        // is added.
                        if (!checkDir.delete()) {
                            continue;
                        }
                    } else {
                        DocumentFile targetDoc = FileOps.findDocumentFile(activity, item.getPath());
                        if (targetDoc == null) {
                            continue;
                        }
                        if (!targetDoc.delete()) {
                            continue;
                        }
                    }
                } else if (file.isDirectory()) {
                    // On the java.io.File path the contents go first through deleteRecursive, then
                    // deleteFile removes the folder itself. Path and count are added only when
                    // that last step succeeds.
                    FileOps.deleteRecursive(item.getPath(), deleted);
                    if (!FileOps.deleteFile(item.getPath())) {
                        continue;
                    }
                } else {
                    if (!file.delete()) {
                        continue;
                    }
                }
                // Reached only when the item itself was removed; every failure above uses continue
                // to bypass these two lines.
                deleted.add(item.getPath());
                done++;
            }
            result.setDeleted(deleted);
            // The string resource is formatted with two arguments: successes, then total.
            String message = activity.getString(R.string.items_deleted, done, deletedSize);
            result.setMessage(message);
        } else if (operation == FileAction.CUT) {
            List<String> deleted = new ArrayList<>();
            List<String> copied = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                String path = item.getPath();
                String copyPath = targetDir + "/" + item.getName();
                if (path.equals(copyPath)) {
                    continue;
                }
                if (new File(path).isDirectory()
                        && path.length() < copyPath.length() && copyPath.startsWith(path + "/")) {
                    continue;
                }
                // Same overwrite prompt as in COPY, with both flags reset before the broadcast.
                if (new File(copyPath).exists()) {
                    answered = false;
                    overwrite = false;
                    Intent overwriteIntent = new Intent("ListenerService");
                    overwriteIntent.putExtra("askOverride", true);
                    overwriteIntent.putExtra("name", item.getName());
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(overwriteIntent);
                    synchronized (this) {
                        while (!answered) {
                            try {
                                wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    if (!answered || !overwrite) {
                        continue;
                    }
                    // When the target is on removable storage and the API level is below 19, the
                    // item is neither copied nor removed.
                    if (targetStorage.isSdCard() || targetStorage.isUsbStorage()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                if (item.isDirectory()) {
                                    // Without a DocumentFile for targetDir, the item is skipped
                                    // before anything is deleted at either end.
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        DocumentFile old = targetDoc.findFile(item.getName());
                                        if (old != null) {
                                            old.delete();
                                        }
                                        // The source is removed only when the whole copy succeeded.
                                        if (!FileOps.copyDirToDocument(path, copyPath, targetDoc, item.getName(), copied, activity.getContentResolver())) {
                                            continue;
                                        }

                                        // Source removal mirrors DELETE: SD card and USB
                                        // entries go through DocumentFile, everything else through
                                        // java.io.File.
                                        if (item.isOnSdCard() || item.isOnUsbStorage()) {
                                            DocumentFile checkDir = FileOps.findDocumentFile(activity, item.getPath());
                                            if (checkDir == null) {
                                                continue;
                                            }
                                            FileOps.collectSelected(item.getPath(), deleted, checkDir);
                                            if (!checkDir.delete()) {
                                                continue;
                                            }
                                        } else {
                                            FileOps.deleteRecursive(item.getPath(), deleted);
                                            if (!FileOps.deleteFile(item.getPath())) {
                                                continue;
                                            }
                                        }
                                        // The source path goes into deleted only after its removal
                                        // succeeded.
                                        deleted.add(item.getPath());
                                    }
                                } else {
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        DocumentFile old = targetDoc.findFile(item.getName());
                                        if (old != null) {
                                            old.delete();
                                        }
                                        DocumentFile file = targetDoc.createFile("application/octet-stream", item.getName());
                                        if (file != null) {
                                            // A failed copy keeps the source in place.
                                            if (!FileOps.copyFileTo(path, activity.getContentResolver().openOutputStream(file.getUri()))) {
                                                continue;
                                            }
                                            // The destination is recorded before the source is
                                            // removed, so a failed removal still shows the copy in
                                            // copied.
                                            copied.add(copyPath);
                                            // A file source on removable storage is removed
                                            // through DocumentFile. No API check is needed here,
                                            // because this branch already runs only on API 19 and
                                            // later.
                                            if (item.isOnSdCard() || item.isOnUsbStorage()) {
                                                DocumentFile targetDoc2 = FileOps.findDocumentFile(activity, item.getPath());
                                                if (targetDoc2 == null) {
                                                    continue;
                                                }
                                                if (!targetDoc2.delete()) {
                                                    continue;
                                                }
                                            } else if (!new File(item.getPath()).delete()) {
                                                continue;
                                            }
                                            deleted.add(item.getPath());
                                        } else {
                                            throw new FileNotFoundException("");
                                        }
                                    }
                                }
                            } catch (FileNotFoundException error4) {
                                // Skips to the next item and keeps whatever was recorded in both
                                // lists so far.
                                continue;
                            }
                        }
                    } else if (item.isDirectory()) {
                        // The source stays when the copy failed or found the folder already there.
                        if (!FileOps.copyDirectory(path, copyPath, copied)) {
                            continue;
                        }
                        // Unlike the DocumentFile target branch, this one runs on any API level,
                        // so the API 19 check is repeated before DocumentFile is used.
                        if (item.isOnSdCard() || item.isOnUsbStorage()) {
                            // Below API 19 an SD card or USB source is not removed here, so the
                            // copy remains and the source stays in place.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                continue;
                            }
                            DocumentFile checkDir = FileOps.findDocumentFile(activity, item.getPath());
                            if (checkDir == null) {
                                continue;
                            }
                            FileOps.collectSelected(item.getPath(), deleted, checkDir);
                            if (!checkDir.delete()) {
                                continue;
                            }
                        } else {
                            // deleteRecursive clears the contents and deleteFile removes the
                            // folder itself; only the second result decides whether the path is
                            // recorded.
                            FileOps.deleteRecursive(item.getPath(), deleted);
                            if (!FileOps.deleteFile(item.getPath())) {
                                continue;
                            }
                        }
                        deleted.add(item.getPath());
                    } else {
                        // A failed file copy leaves the source and both lists untouched.
                        if (FileOps.copyFile(path, copyPath)) {
                            copied.add(copyPath);
                            if (item.isOnSdCard() || item.isOnUsbStorage()) {
                                // Below API 19 a removable source stays in place while its copy
                                // stays recorded in copied.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    continue;
                                }
                                DocumentFile targetDoc2 = FileOps.findDocumentFile(activity, item.getPath());
                                if (targetDoc2 == null) {
                                    continue;
                                }
                                if (!targetDoc2.delete()) {
                                    continue;
                                }
                            } else if (!new File(item.getPath()).delete()) {
                                continue;
                            }
                            deleted.add(item.getPath());
                        }
                    }
                } else {
                    // Destination name free: the same move steps as above, except that a folder
                    // going to a DocumentFile target is copied without deleting an existing entry
                    // first.
                    if (targetStorage.isSdCard() || targetStorage.isUsbStorage()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                if (item.isDirectory()) {
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        // The source is removed only when the whole copy succeeded.
                                        if (!FileOps.copyDirToDocument(path, copyPath, targetDoc, item.getName(), copied, activity.getContentResolver())) {
                                            continue;
                                        }

                                        if (item.isOnSdCard() || item.isOnUsbStorage()) {
                                            DocumentFile checkDir = FileOps.findDocumentFile(activity, item.getPath());
                                            if (checkDir == null) {
                                                continue;
                                            }
                                            FileOps.collectSelected(item.getPath(), deleted, checkDir);
                                            if (!checkDir.delete()) {
                                                continue;
                                            }
                                        } else {
                                            FileOps.deleteRecursive(item.getPath(), deleted);
                                            if (!FileOps.deleteFile(item.getPath())) {
                                                continue;
                                            }
                                        }
                                        deleted.add(item.getPath());
                                    }
                                } else {
                                    DocumentFile targetDoc = FileOps.findDocumentFile(activity, targetDir);
                                    if (targetDoc != null) {
                                        // A file still has any same-named document deleted before
                                        // createFile, as in COPY.
                                        DocumentFile old = targetDoc.findFile(item.getName());
                                        if (old != null) {
                                            old.delete();
                                        }
                                        DocumentFile file = targetDoc.createFile("application/octet-stream", item.getName());
                                        if (file != null) {
                                            // A failed copy keeps the source in place.
                                            if (!FileOps.copyFileTo(path, activity.getContentResolver().openOutputStream(file.getUri()))) {
                                                continue;
                                            }
                                            copied.add(copyPath);

                                            if (item.isOnSdCard() || item.isOnUsbStorage()) {
                                                DocumentFile targetDoc2 = FileOps.findDocumentFile(activity, item.getPath());
                                                if (targetDoc2 == null) {
                                                    continue;
                                                }
                                                if (!targetDoc2.delete()) {
                                                    continue;
                                                }
                                            } else if (!new File(item.getPath()).delete()) {
                                                continue;
                                            }
                                            deleted.add(item.getPath());
                                        } else {
                                            throw new FileNotFoundException("");
                                        }
                                    }
                                }
                            } catch (FileNotFoundException error5) {
                                continue;
                            }
                        }
                    } else if (item.isDirectory()) {
                        // The source stays when the copy failed or found the folder already there.
                        if (!FileOps.copyDirectory(path, copyPath, copied)) {
                            continue;
                        }
                        if (item.isOnSdCard() || item.isOnUsbStorage()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                continue;
                            }
                            DocumentFile checkDir = FileOps.findDocumentFile(activity, item.getPath());
                            if (checkDir == null) {
                                continue;
                            }
                            FileOps.collectSelected(item.getPath(), deleted, checkDir);
                            if (!checkDir.delete()) {
                                continue;
                            }
                        } else {
                            FileOps.deleteRecursive(item.getPath(), deleted);
                            if (!FileOps.deleteFile(item.getPath())) {
                                continue;
                            }
                        }
                        deleted.add(item.getPath());
                    } else {
                        if (FileOps.copyFile(path, copyPath)) {
                            copied.add(copyPath);
                            if (item.isOnSdCard() || item.isOnUsbStorage()) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    continue;
                                }
                                DocumentFile targetDoc2 = FileOps.findDocumentFile(activity, item.getPath());
                                if (targetDoc2 == null) {
                                    continue;
                                }
                                if (!targetDoc2.delete()) {
                                    continue;
                                }
                            } else if (!new File(item.getPath()).delete()) {
                                continue;
                            }
                            deleted.add(item.getPath());
                        }
                    }
                }
            }
            // A move sets both lists. The message is fixed text without counts.
            result.setDeleted(deleted);
            result.setCopied(copied);
            result.setMessage(activity.getString(R.string.items_moved));
        }
        // For an action other than COPY, DELETE or CUT, the result comes back with all three
        // fields null.
        return result;
    }

    @Override
    protected void onPostExecute(OperationResult result) {
        super.onPostExecute(result);
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return;

        // result is null only when doInBackground returned early for a missing or finishing
        // activity.
        callback.onFinished(result);
    }

    /**
     * Sets the answer flag and wakes the waiting worker. Pass true to end the wait, since the loop
     * keeps waiting while the flag is false.
     */
    public void setAnswered(boolean b) {
        synchronized (this) {
            answered = b;
            notify();
        }
    }

    /**
     * Sets the choice and wakes the worker, which goes back to waiting until answered is true, so
     * call this before setAnswered(true).
     */
    public void setOverwrite(boolean b) {
        synchronized (this) {
            overwrite = b;
            notify();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return;

        // Cleared on the UI thread before the worker starts; doInBackground also clears both
        // before each prompt.
        answered = false;
        overwrite = false;
    }

    /**
     * Its single method runs on the UI thread, called from onPostExecute.
     */
    public interface OperationListener {
        /**
         * Called when the background task finishes.
         *
         * @param result OperationResult object containing the changes made to disk.
         */
        void onFinished(OperationResult result);
    }

    /**
     * COPY sets copied and message, DELETE sets deleted and message, and CUT sets all three. So
     * getCopied returns null after a delete and getDeleted returns null after a copy.
     */
    public static class OperationResult {
        private List<String> copied;
        private List<String> deleted;
        private String message;

        /**
         * Returns the stored list itself, so a listener that changes it changes the result.
         */
        public List<String> getCopied() {
            return copied;
        }

        public List<String> getDeleted() {
            return deleted;
        }

        public String getMessage() {
            return message;
        }

        public void setCopied(List<String> copied) {
            this.copied = copied;
        }

        public void setDeleted(List<String> deleted) {
            this.deleted = deleted;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
