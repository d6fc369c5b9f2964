/*
 * Shows a dialog that asks for a name and creates a folder with that name inside a fixed parent
 * path, reporting the result through a Callback. The constructor builds the dialog, but the
 * positive button only gets CreateClickListener in show(), after the dialog is on screen. The
 * listener creates the folder with java.io when the parent is writable. Otherwise, on Lollipop and
 * later, it goes through a DocumentFile that FileOps.findDocumentFile resolves for the parent, and
 * it calls onAccessDenied when none is found.
 */
package fm.file.manager.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import fm.file.manager.R;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;

import java.io.File;

public class NewFolderDialog {
    private final Context context;
    private final String parentPath;
    private final Callback callback;
    private final EditText nameInput;
    private final AlertDialog dialog;

    public NewFolderDialog(Activity context, String parentPath, Callback callback) {
        this.context = context;
        this.parentPath = parentPath;
        this.callback = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_new_folder);
        // The null listener is replaced in show(): AlertDialog dismisses on any press of a button
        // wired through the builder.
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_add_folder, null);
        nameInput = dialogView.findViewById(R.id.folder_name);
        builder.setView(dialogView);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the Button's own listener bypasses that automatic dismiss, so the dialog stays
        // open after a duplicate name or a failed create. This needs show() first, because
        // getButton returns null before the dialog is shown.
        button.setOnClickListener(new CreateClickListener());
    }

    public interface Callback {
        void onFolderCreated();

        void onAccessDenied(String path);
    }

    private class CreateClickListener implements View.OnClickListener {
        CreateClickListener() {
        }

        @Override
        public void onClick(View v) {
            try {
                String newName = nameInput.getText().toString().trim();
                File folder = new File(parentPath);
                // The input is only trimmed. For example " Photos " under "/sdcard/Download" gives
                // "/sdcard/Download/Photos". An empty input gives the parent path itself, which
                // exists and so takes the duplicate-name branch.
                File newFolder = new File(parentPath + "/" + newName);
                if (newFolder.exists()) {
                    FileUtils.showToastResId(context, R.string.error_duplicated_name);
                    return;
                }
                if (folder.canWrite()) {
                    // When mkdir returns false nothing is reported, and the dialog simply stays
                    // open.
                    if (newFolder.mkdir()) {
                        callback.onFolderCreated();
                        dialog.dismiss();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Folder is not directly writable, go through the granted document tree
                    DocumentFile parentDocument = FileOps.findDocumentFile(context, folder.getAbsolutePath());
                    // No document for the parent means no granted tree covers it; the absolute
                    // path goes to the callback and the dialog stays open.
                    if (parentDocument == null) {
                        callback.onAccessDenied(folder.getAbsolutePath());
                    } else if (parentDocument.createDirectory(newName) != null) {
                        callback.onFolderCreated();
                        dialog.dismiss();
                    }
                } else {
                    // Before Lollipop there is no document route, so an unwritable parent ends in
                    // the catch below.
                    throw new Exception(context.getString(R.string.error_global));
                }
            } catch (Exception e) {
                // Every failure shows the same generic toast; the exception's message is not used.
                FileUtils.showToastResId(context, R.string.error_global);
            }
        }
    }
}
