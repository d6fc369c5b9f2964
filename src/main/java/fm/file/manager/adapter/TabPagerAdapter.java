/*
 * Presents FileFragment pages in a ViewPager as tabs with stable integer ids. The tabIds list maps
 * pager position to tab id, and the fragments array maps each id to its fragment. Because
 * instantiateItem hands the id to the base class, the base class treats that id as the item
 * position and calls getItem with it. Closing a tab removes its id from both structures and
 * notifies the pager, and getItemPosition then returns POSITION_NONE for the dropped fragment.
 */
package fm.file.manager.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fm.file.manager.ops.FileFragment;
import fm.file.manager.view.MyTabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final MyTabLayout tabLayout;
    private final ViewPager viewPager;
    private final SparseArray<FileFragment> fragments = new SparseArray<>();
    private final List<Integer> tabIds = new ArrayList<>();
    /**
     * Only ever incremented, so a new tab never reuses a closed tab's id.
     */
    private int nextId = 0;

    public TabPagerAdapter(FragmentManager fragmentManager, MyTabLayout tabLayout, ViewPager viewPager) {
        // With this behavior, only the current page's fragment is resumed.
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return tabIds.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // getTabId returns the tab id stamped in instantiateItem. An id no longer in tabIds
        // gives POSITION_NONE, so the pager drops that page.
        int fragId = ((FileFragment) object).getTabId();
        int idx = tabIds.indexOf(fragId);
        return idx >= 0 ? idx : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing the tab id instead of the position makes the base class fetch and tag the
        // fragment by id, so the fragment stays attached to its tab when positions shift.
        FileFragment oldFragment = (FileFragment) super.instantiateItem(container, tabIds.get(position));
        oldFragment.setTabId(tabIds.get(position));
        return oldFragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view when that view is its fragment's root view.
        return ((FileFragment) object).getView() == view;
    }

    public void addTab(FileFragment fragment) {
        addClosableTab(fragment, true);
    }

    public void addClosableTab(FileFragment fragment, boolean closable) {
        final int id = nextId++;
        fragments.put(id, fragment);
        tabIds.add(id);

        View.OnClickListener closeCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback acts on whichever tab is currently selected in the tab layout.
                int selected = tabLayout.getSelectedTabPosition();
                int tabId = getTabId(selected);

                FileFragment fileFragment = fragments.get(tabId);
                if (fileFragment != null)
                    fileFragment.clearSelection();
                tabLayout.closeTab(selected);
                fragments.remove(tabId);
                // tabIds.remove(selected) resolves to remove(int index) and drops the entry at
                // that position, not the value equal to selected.
                tabIds.remove(selected);
                notifyDataSetChanged();

                // Moves one tab left only when the result stays above 0. For example, closing at 3
                // selects 2, while closing at 1 leaves 1.
                if (selected - 1 > 0) selected--;
                viewPager.setCurrentItem(selected);
            }
        };
        // The pager is notified of the new id before the tab view is added.
        notifyDataSetChanged();
        tabLayout.addTab(fragment.getTitle(), closeCallback, id, closable);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getTabIds() {
        return tabIds;
    }

    /**
     * Receives a tab id, not a pager position, because instantiateItem passes the id to the base
     * class.
     */
    @Override
    public FileFragment getItem(int position) {
        return fragments.get(position);
    }

    public int getTabId(int position) {
        return tabIds.get(position);
    }
}
