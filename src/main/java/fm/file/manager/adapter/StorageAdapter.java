/*
 * Shows one row per TransferProgress storage volume, with an icon and label chosen by its kind and
 * a progress bar and text for the used share of its space. The row views are looked up once per
 * holder. A tap sends the row's adapter position to the registered StorageClickListener.
 */
package fm.file.manager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fm.file.manager.R;
import fm.file.manager.model.TransferProgress;
import fm.file.manager.ops.FileUtils;

import java.util.List;

public class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.StorageViewHolder> {
    /**
     * The constructor stores the caller's list as is, so the adapter reads whatever that list
     * holds at bind time.
     */
    private final List<TransferProgress> storages;
    private final LayoutInflater inflater;
    private final Context context;
    private StorageClickListener listener;

    public StorageAdapter(Context context, List<TransferProgress> storages) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.storages = storages;
    }

    @Override
    public void onBindViewHolder(StorageViewHolder holder, int position) {
        TransferProgress storage = storages.get(position);

        // The kinds are tested in the order primary, SD card, then USB, so the first matching flag
        // decides the icon and label.
        if (storage.isPrimary()) {
            holder.icon.setImageResource(R.drawable.ic_storage_internal);
            holder.typeText.setText(R.string.internal_storage);
        } else if (storage.isSdCard()) {
            holder.icon.setImageResource(R.drawable.ic_storage_sd);
            holder.typeText.setText(R.string.sdcard);
        } else if (storage.isUsbStorage()) {
            holder.icon.setImageResource(R.drawable.ic_storage_usb);
            // A null or empty label falls back to the generic one.
            if (storage.getLabel() != null && storage.getLabel().length() > 0)
                holder.typeText.setText(storage.getLabel());
            else
                holder.typeText.setText(R.string.usb_storage);
        }

        // getPercent is taken as the free share, so the used share is 100 minus it. For example,
        // 30 gives 70 on both the bar and the text.
        int usedPercent = 100 - storage.getPercent();
        holder.progressBar.setProgress(usedPercent);
        // The integer used percentage is passed as the format argument of the percentage string.
        holder.percentText.setText(context.getString(R.string.percentage, usedPercent));

        // The first argument is total minus free and the second is the total. For example, total
        // 1000 and free 400 format 600 and 1000.
        Object[] params = new Object[]{
                FileUtils.formatSize(storage.getTotal() - storage.getFree()),
                FileUtils.formatSize(storage.getTotal())
        };
        holder.usageText.setText(context.getString(R.string.disk_usage_text, params));
    }

    @Override
    public StorageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, so viewType is ignored.
        View view = inflater.inflate(R.layout.storage_item, parent, false);
        return new StorageViewHolder(view);
    }

    public void setListener(StorageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return storages.size();
    }


    public interface StorageClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Holds the row's views and forwards a tap on the whole row.
     */
    public class StorageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView typeText;
        TextView usageText;
        TextView percentText;
        ImageView icon;
        ProgressBar progressBar;

        StorageViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            percentText = (TextView) view.findViewById(R.id.progress_text);
            typeText = (TextView) view.findViewById(R.id.type);
            usageText = (TextView) view.findViewById(R.id.usage_stat);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Nothing happens on a tap until setListener has been called.
            if (listener != null) listener.onItemClick(view, getAdapterPosition());
        }
    }
}
