/*
 * Makes a round trip through settings. A hidden file is absent from the explorer, the hidden files
 * switch in SettingsActivity is turned on, and its result is handed back to MainActivity. A
 * refresh on the explorer tab then lists the hidden file. The two activities are driven one after
 * the other by hand, with MainActivity paused while settings is open.
 */
package fm.file.manager;

import static fm.file.manager.ExplorerTest.names;
import static fm.file.manager.ExplorerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hiddenFilesSwitchShowsItsStateAndAppliesOnReturn() throws Exception {
        File root = tmp.newFolder("storage");
        // The leading dot makes this file hidden, so the explorer leaves it out until the setting
        // is enabled.
        write(root, ".hidden", 1, 1000);
        write(root, "shown", 1, 1000);
        Host.addVolume("primary", root, "Internal", true, 1000, 500);
        Host.grantStorage();
        ActivityController<MainActivity> main = Host.launch();
        MainActivity activity = main.get();
        RecyclerView files = Host.openVolume(activity, 0).findViewById(R.id.fm_list);
        assertEquals(List.of("shown"), names(files));

        activity.tabLayout.getTabAt(0).view.performClick();
        Host.idle();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // MainActivity is paused before settings is built, as when one activity covers another.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Host.idle();
        assertEquals(activity.getString(R.string.item_settings), settings.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
        SwitchPreference hidden = fragment.findPreference("showHiddenFiles");
        assertEquals("Disabled", hidden.getSummary());

        // Row 0 of the preference list is the hidden files switch; the click toggles it and
        // updates its summary.
        Host.row(fragment.getListView(), 0).performClick();
        Host.idle();
        assertTrue(hidden.isChecked());
        assertEquals("Enabled", hidden.getSummary());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Leaving through the home button finishes settings with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The result is delivered to MainActivity before it resumes, and the explorer tab is then
        // refreshed to reload its list.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        main.resume();
        activity.tabLayout.getTabAt(1).view.performClick();
        Host.idle();
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        Host.idle();
        assertEquals(List.of(".hidden", "shown"), names(files));
    }
}
