/*
 * Builds a read-only properties dialog for the files selected in a FileListAdapter. A single file
 * shows its name, path, modification time, permissions and stored size. A single folder, or a
 * multiple selection that shows rootPath, gets its size and contents from a CalculateSizeTask.
 * That task starts in the constructor, before show(), and is given the dialog's views; the OK
 * handler cancels it if it has not finished. An empty selection returns before dialog is assigned,
 * so callers must have at least one selected file before show().
 */
package fm.file.manager.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fm.file.manager.MainActivity;
import fm.file.manager.R;
import fm.file.manager.adapter.FileListAdapter;
import fm.file.manager.model.FileItem;
import fm.file.manager.task.CalculateSizeTask;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class PropertiesDialog {
    private AlertDialog dialog;
    /**
     * Kept so the OK handler can stop the calculation; it stays null for a single plain file.
     */
    private CalculateSizeTask sizeTask;

    public PropertiesDialog(MainActivity context, FileListAdapter adapter, String rootPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_properties);
        // Back presses and outside taps do not close the dialog, so it is closed through OK, where
        // the running task is cancelled.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sizeTask != null && sizeTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // cancel(true) interrupts the worker thread, and AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    sizeTask.cancel(true);
                }
                dialog.dismiss();
            }
        });

        // Uses the default locale's date and time style, in the device's time zone.
        DateFormat format = DateFormat.getDateTimeInstance();
        List<FileItem> selectedFiles = adapter.getSelectedFiles();

        int count = selectedFiles.size();
        if (count == 0) {
            return;
        }
        boolean isSingle = count == 1;
        // The two layouts are queried for different ids; the multiple layout is only asked for
        // path, size, progress bar and contains views.
        View dialogView = context.getLayoutInflater().inflate(isSingle ? R.layout.dialog_properties_single : R.layout.dialog_properties_multiple, null);
        if (isSingle) {
            FileItem file = selectedFiles.get(0);
            TextView nameView = dialogView.findViewById(R.id.name);
            TextView pathView = dialogView.findViewById(R.id.path);
            TextView lastModifiedView = dialogView.findViewById(R.id.last_modified);
            TextView permissionsView = dialogView.findViewById(R.id.permissions);
            TextView sizeView = dialogView.findViewById(R.id.size);
            ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
            TextView containsView = dialogView.findViewById(R.id.contains);
            LinearLayout containsWrapper = dialogView.findViewById(R.id.contains_wrapper);

            nameView.setText(file.getName());
            pathView.setText(file.getPath());
            long lastModified = file.getLastModified();
            lastModifiedView.setText(format.format(new Date(lastModified)));
            permissionsView.setText(file.getPermissions());

            if (file.isDirectory()) {
                // The task is handed the adapter rather than this item, the same as in the
                // multiple-selection branch.
                sizeTask = new CalculateSizeTask(context, adapter, sizeView, progressBar, containsView);
                sizeTask.execute();
            } else {
                // A plain file's size is already known, so the contains row and the spinner are
                // hidden and the text is set at once.
                containsWrapper.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                sizeView.setText(file.getSizeText());
            }
        } else {
            TextView pathView = dialogView.findViewById(R.id.path);
            TextView sizeView = dialogView.findViewById(R.id.size);
            ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
            TextView containsView = dialogView.findViewById(R.id.contains);

            // Several items have no single path, so the folder being browsed is shown instead.
            pathView.setText(rootPath);
            sizeTask = new CalculateSizeTask(context, adapter, sizeView, progressBar, containsView);
            sizeTask.execute();
        }
        builder.setView(dialogView);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
