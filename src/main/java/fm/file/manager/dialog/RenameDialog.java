/*
 * Shows a dialog prefilled with an item's name and renames the item within its folder, then hands
 * the new File to a Callback. show() must run before the positive button can receive
 * RenameClickListener, which keeps the dialog open when a rename fails. The rename uses java.io
 * when the parent is writable, or a granted DocumentFile tree on Lollipop and later. Both routes
 * then replace the old paths in the media store with the new ones. Failures are thrown as
 * exceptions whose message is a localized string, and that message is shown as a toast.
 */
package fm.file.manager.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import fm.file.manager.R;
import fm.file.manager.model.FileItem;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;
import fm.file.manager.ops.MediaStoreUtils;

import java.io.File;
import java.util.List;

public class RenameDialog {
    private final Context context;
    private final FileItem item;
    private final Callback callback;
    private final EditText nameInput;
    private final AlertDialog dialog;

    public RenameDialog(Activity context, FileItem item, Callback callback) {
        this.context = context;
        this.item = item;
        this.callback = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_rename);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_rename_item, null);
        String currentName = item.getName();
        ((TextView) dialogView.findViewById(R.id.current_name)).setText(currentName);
        nameInput = dialogView.findViewById(R.id.new_name);
        nameInput.setText(currentName);
        builder.setView(dialogView);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new RenameClickListener());
    }

    public interface Callback {
        void onRenamed(FileItem item, File destination);

        void onAccessDenied(String path);
    }

    private class RenameClickListener implements View.OnClickListener {
        /**
         * Both paths are captured once, when show() creates the listener, and are reused on every
         * click.
         */
        private final String parentPath;
        private final String currentPath;

        RenameClickListener() {
            parentPath = item.getParent();
            currentPath = item.getPath();
        }

        @Override
        public void onClick(View v) {
            try {
                String newName = String.valueOf(nameInput.getText()).trim();
                // For example, parent "/sdcard/Music" and input " a.mp3 " give
                // "/sdcard/Music/a.mp3". Leaving the name unchanged points at the item itself,
                // which exists, so it raises the duplicate-name error; an empty input resolves to
                // the parent and does the same.
                File destination = new File(parentPath + "/" + newName);
                if (destination.exists()) {
                    throw new Exception(context.getString(R.string.error_duplicated_name));
                }
                File source = new File(currentPath);
                File parent = source.getParentFile();
                // getParentFile is null for a path with no parent part, such as a bare name.
                if (parent == null) {
                    throw new Exception(context.getString(R.string.error_global));
                }
                // Listed before any rename, while the source still exists under its old path.
                List<String> allSourceFiles = MediaStoreUtils.listFilePaths(new File(currentPath), true);
                if (parent.canWrite()) {
                    // A false result becomes the generic error before the media store is touched.
                    if (!new File(currentPath).renameTo(destination)) {
                        throw new Exception(context.getString(R.string.error_global));
                    }
                    // Old entries are removed first; the destination is listed only after the
                    // move, when its paths exist.
                    MediaStoreUtils.removeFromMediaStore(context, allSourceFiles);
                    List<String> allDestinationFiles = MediaStoreUtils.listFilePaths(destination, true);
                    MediaStoreUtils.addToMediaStore(context, allDestinationFiles);
                    callback.onRenamed(item, destination);
                    dialog.dismiss();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Parent is not directly writable, rename through the granted document tree
                    DocumentFile parentDocument = FileOps.findDocumentFile(context, parent.getAbsolutePath());
                    if (parentDocument == null) {
                        // No granted tree covers the parent, so nothing is renamed and the dialog
                        // stays open.
                        callback.onAccessDenied(parent.getAbsolutePath());
                    } else {
                        // Only the parent path maps to a document, so the source is found by name
                        // among its children.
                        DocumentFile sourceDocument = parentDocument.findFile(source.getName());
                        if (sourceDocument == null) {
                            throw new Exception(context.getString(R.string.error_global));
                        }
                        // DocumentFile.renameTo takes a display name, not a path, so newName is
                        // passed rather than destination.
                        if (!sourceDocument.renameTo(newName)) {
                            throw new Exception(context.getString(R.string.error_global));
                        }
                        MediaStoreUtils.removeFromMediaStore(context, allSourceFiles);
                        List<String> allDestinationFiles = MediaStoreUtils.listFilePaths(destination, true);
                        MediaStoreUtils.addToMediaStore(context, allDestinationFiles);
                        callback.onRenamed(item, destination);
                        dialog.dismiss();
                    }
                } else {
                    throw new Exception(context.getString(R.string.error_global));
                }
            } catch (Exception e) {
                // Every exception above carries a localized string as its message; it is shown as
                // a toast and the dialog stays open.
                FileUtils.showToast(context, e.getMessage());
            }
        }
    }
}
