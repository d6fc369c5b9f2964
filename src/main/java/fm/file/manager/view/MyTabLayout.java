package fm.file.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.material.tabs.TabLayout;

import fm.file.manager.R;

/**
 * A TabLayout whose tabs carry a close button and the page's tab id as their tag.
 */
public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a tab showing title and selects it. The close button runs closeCallback and is hidden
     * when the tab is not closable.
     */
    public void addTab(String title, View.OnClickListener closeCallback, int id, boolean closable) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_view, this, false);
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(closeCallback);
        closeButton.setVisibility(closable ? View.VISIBLE : View.GONE);
        Tab tab = newTab().setCustomView(view).setText(title).setTag(id);
        addTab(tab);
        tab.select();
    }

    public void closeTab(int position) {
        removeTabAt(position);
    }
}
