/*
 * Sums the byte size, file count and folder count of the adapter's selected entries off the UI
 * thread and shows running totals in two text views, hiding the progress bar at the end. Plain
 * files add their recorded size directly. Folders go through FileOps.computeSize, which gets this
 * task and returns the updated array. The totals travel as one three-slot array: bytes, files,
 * folders.
 */
package fm.file.manager.task;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fm.file.manager.MainActivity;
import fm.file.manager.adapter.FileListAdapter;
import fm.file.manager.model.FileItem;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CalculateSizeTask extends AsyncTask<Void, long[], Map<String, Object>> {
    private final WeakReference<MainActivity> activityRef;
    private final TextView sizeView;
    private final ProgressBar progressBar;
    private final TextView countView;
    private final FileListAdapter adapter;

    public CalculateSizeTask(MainActivity activity, FileListAdapter adapter, TextView sizeView, ProgressBar progressBar, TextView countView) {
        this.activityRef = new WeakReference<>(activity);
        this.sizeView = sizeView;
        this.progressBar = progressBar;
        this.countView = countView;
        this.adapter = adapter;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return null;

        Map<String, Object> resultMap = new HashMap<>();
        // A plain file adds its size to slot 0 and 1 to slot 1, e.g. two files of 100 and 50 bytes
        // give {150, 2, 0}.
        long[] size = {0, 0, 0};

        List<FileItem> items = adapter.getSelectedFiles();
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            // A cancel still returns the partial array, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the progress bar is not hidden.
            if (isCancelled())
                break;

            FileItem item = items.get(i);
            if (item.isDirectory()) {
                File dir = new File(item.getPath());
                size = FileOps.computeSize(this, dir, size);
            } else {
                size[0] += item.getSize();
                size[1]++;
            }
            // The same array object is published every time, so an update that runs late on the UI
            // thread shows whatever totals the array holds by then.
            publishProgress(size);
        }
        resultMap.put("obj", size);
        return resultMap;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
        MainActivity activity = this.activityRef.get();
        if (activity == null || activity.isFinishing())
            return;

        long[] size = (long[]) result.get("obj");
        if (size != null && size.length == 3) {
            String txt = String.format("%s Files, %s Folders", size[1], size[2]);
            countView.setText(txt);
            sizeView.setText(FileUtils.formatSize(size[0]));
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onProgressUpdate(long[]... values) {
        long[] size = values[0];
        String txt = String.format("%s Files, %s Folders", size[1], size[2]);
        countView.setText(txt);
        sizeView.setText(FileUtils.formatSize(size[0]));
    }

    /**
     * publishProgress is protected final in AsyncTask, so code outside this class, such as
     * FileOps.computeSize given this task, publishes through here.
     */
    public void publishSizes(long[] size) {
        publishProgress(size);
    }
}
