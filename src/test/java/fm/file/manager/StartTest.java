/*
 * Checks the start screen against a temporary primary volume: one Home tab, hidden paste buttons,
 * a single storage row with its usage texts, and a banner view that is shown.
 */
package fm.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchShowsHomeTabAndStorageRow() throws Exception {
        File root = tmp.newFolder("storage");
        Host.addVolume("primary", root, "Internal", true, 1000, 250);
        MainActivity activity = Host.launch().get();

        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals("Home", activity.tabLayout.getTabAt(0).getText());
        assertEquals(View.GONE, activity.pasteButtons.getVisibility());

        RecyclerView storages = activity.findViewById(R.id.storage_list_recycler);
        assertEquals(1, storages.getAdapter().getItemCount());
        View row = Host.row(storages, 0);
        // The passed label is "Internal", so this text does not come from the label.
        assertEquals("Internal storage", ((TextView) row.findViewById(R.id.type)).getText().toString());
        // 1000 blocks with 250 free leave 750 used, which is 75%; at 4096 bytes a block that is
        // 3,072,000 of 4,096,000 bytes, or 2.93 and 3.91 MB at 1,048,576 bytes per MB.
        assertEquals("75%", ((TextView) row.findViewById(R.id.progress_text)).getText().toString());
        assertEquals("2.93 MB used of 3.91 MB", ((TextView) row.findViewById(R.id.usage_stat)).getText().toString());
        assertTrue(activity.findViewById(R.id.ad_view).isShown());
    }
}
