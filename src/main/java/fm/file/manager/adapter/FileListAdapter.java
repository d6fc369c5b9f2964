/*
 * Binds a list of FileItem to RecyclerView rows, using a list or grid layout, and keeps a
 * multi-selection keyed by adapter position. The selection lives in a SparseBooleanArray, and the
 * holders map records the holder last bound at each position. Through that map, selectAll,
 * deselectAll and toggleSelection set a visible row's activated state directly instead of
 * rebinding it. Clicks and long clicks on a row go to the registered FileItemListener with the
 * row's adapter position. The listMode flag chooses the inflated layout and decides whether the
 * date view is looked up and filled.
 */
package fm.file.manager.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fm.file.manager.R;
import fm.file.manager.model.FileItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    /**
     * The constructor stores the caller's list itself, so clearItems also empties the list the
     * caller holds.
     */
    private final List<FileItem> files;
    /**
     * Only true values are ever stored, because deselection deletes the key. The array's size is
     * therefore the selected count.
     */
    private final SparseBooleanArray selectedItems;
    /**
     * Filled on every bind, so the selection methods can reach on-screen rows by position without
     * asking the RecyclerView.
     */
    private final SparseArray<FileViewHolder> holders;
    private final DateFormat dateFormat;
    private final LayoutInflater inflater;
    private final Context context;
    private boolean listMode;
    private FileItemListener listener;

    public FileListAdapter(Context context, List<FileItem> items, boolean isListMode) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        files = items;
        listMode = isListMode;

        selectedItems = new SparseBooleanArray();
        holders = new SparseArray<>();
        // Date-only format in the default locale, used for the modified date in list mode.
        dateFormat = DateFormat.getDateInstance();
    }

    /**
     * Clears the items, the selection and the holder map together, so no position key outlives its
     * item.
     */
    public void clearItems() {
        files.clear();
        selectedItems.clear();
        holders.clear();
    }

    /**
     * Each selected key is looked up in holders, and only rows with a known holder are visually
     * deactivated before the selection is cleared. Nothing is removed inside the loop, so the
     * count stays fixed while it runs.
     */
    public void deselectAll() {
        for (int i = 0; i < getSelectedCount(); i++) {
            FileViewHolder holder = holders.get(selectedItems.keyAt(i));
            if (holder != null)
                holder.itemView.setActivated(false);
        }
        selectedItems.clear();
    }

    public void clearHolders() {
        holders.clear();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so keyAt(0) is the lowest selected
     * position. With nothing selected, this returns null.
     */
    public FileItem getFirstSelected() {
        if (getSelectedCount() > 0)
            return files.get(selectedItems.keyAt(0));
        return null;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<FileItem> getSelectedFiles() {
        List<FileItem> selectedFiles = new ArrayList<>();
        // Keys come out in ascending order, so the result follows list order. For example,
        // selecting positions 5 and then 2 yields the items at 2 and 5.
        for (int i = 0, n = selectedItems.size(); i < n; i++) {
            int key = selectedItems.keyAt(i);
            selectedFiles.add(files.get(key));
        }
        return selectedFiles;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileItem file = files.get(position);

        holder.nameView.setText(file.getName());
        holder.sizeView.setText(file.getSizeText());

        // Only the list layout has a date view, and the holder finds it only in list mode.
        if (listMode) {
            Date lastModified = new Date(file.getLastModified());
            holder.dateView.setText(dateFormat.format(lastModified));
        }

        // pick an icon by the file's type code
        String type = file.getTypeCode();
        // Codes "12" and "8" load a thumbnail from the file path through Glide, with the image or
        // video icon as both placeholder and error image. The other listed codes set a fixed
        // drawable.
        switch (type) {
            case "1":
                // Code "1" shows the sym-link icon when isOnSdCard is true and the folder icon
                // otherwise.
                if (file.isOnSdCard())
                    holder.icon.setImageResource(R.drawable.ic_type_sym_link);
                else
                    holder.icon.setImageResource(R.drawable.ic_type_folder);
                break;
            case "2":
                holder.icon.setImageResource(R.drawable.ic_type_file);
                break;
            case "6":
                holder.icon.setImageResource(R.drawable.ic_type_music);
                break;
            case "12":
                Glide.with(context).load(file.getPath()).placeholder(R.drawable.ic_type_image).error(R.drawable.ic_type_image).into(holder.icon);
                break;
            case "8":
                Glide.with(context).load(file.getPath()).placeholder(R.drawable.ic_type_video).error(R.drawable.ic_type_video).into(holder.icon);
                break;
            case "5":
                holder.icon.setImageResource(R.drawable.ic_type_apk);
                break;
            case "7":
                holder.icon.setImageResource(R.drawable.ic_type_zip);
                break;
            case "4":
                holder.icon.setImageResource(R.drawable.ic_type_pdf);
                break;
            case "3":
                holder.icon.setImageResource(R.drawable.ic_type_txt);
                break;
            case "9":
                holder.icon.setImageResource(R.drawable.ic_type_word);
                break;
            case "11":
                holder.icon.setImageResource(R.drawable.ic_type_pp);
                break;
            case "10":
                holder.icon.setImageResource(R.drawable.ic_type_excel);
                break;
        }
        // A holder may have shown another position before, so its activated state is reset from
        // this position's selection entry.
        holder.itemView.setActivated(selectedItems.get(position, false));
        // Hidden files are drawn at half opacity.
        holder.itemView.setAlpha(file.isHidden() ? 0.5f : 1.0f);
        holders.put(position, holder);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout follows listMode at creation time.
        View view = inflater.inflate(listMode ? R.layout.explorer_item_list : R.layout.explorer_item_grid, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Marks every position from 0 to the item count minus one, and activates only those rows with
     * a recorded holder.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
            FileViewHolder holder = holders.get(i);
            if (holder != null)
                holder.itemView.setActivated(true);
        }
    }

    public void setListener(FileItemListener fileItemListener) {
        listener = fileItemListener;
    }

    public void setListMode(boolean isListMode) {
        listMode = isListMode;
    }

    /**
     * Unselecting deletes the key rather than storing false, so getSelectedCount stays exact. The
     * holder comes from holders without a null check, so pos must already have been bound.
     */
    public void toggleSelection(int pos) {
        FileViewHolder holder = holders.get(pos);
        if (selectedItems.get(pos, false))
            selectedItems.delete(pos);
        else
            selectedItems.put(pos, true);
        holder.itemView.setActivated(selectedItems.get(pos, false));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }


    public interface FileItemListener {
        void onItemClick(View view, int position);

        /**
         * The returned value becomes the row's long-click result, telling the view whether the
         * event was consumed.
         */
        boolean onItemLongClick(View v, int position);
    }


    /**
     * Declared as an inner class, so it can read the adapter's listMode and listener.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView nameView;
        TextView sizeView;
        TextView dateView;

        FileViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.file_icon);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            sizeView = (TextView) itemView.findViewById(R.id.file_size);
            // In grid mode, dateView stays null.
            if (listMode)
                dateView = (TextView) itemView.findViewById(R.id.last_modified);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, which leaves the long click unconsumed.
            return listener != null && listener.onItemLongClick(v, getAdapterPosition());
        }
    }
}
