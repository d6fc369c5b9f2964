/*
 * Exercises browsing in an explorer tab opened on a temporary primary volume: folder-first
 * listing, breadcrumbs, back navigation, hidden files, opening files by type, new folders, sort
 * choices and grid or list view. The controller is kept so tests can pause, resume or recreate the
 * activity. The static write and names helpers are also imported by the other test classes to
 * build files and read a list's visible names.
 */
package fm.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fm.file.manager.fragment.ExplorerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        root = tmp.newFolder("storage");
        Host.addVolume("primary", root, "Internal", true, 1000, 500);
        Host.grantStorage();
        controller = Host.launch();
        activity = controller.get();
    }

    /**
     * Writes size zero bytes and only then sets the modification time in milliseconds, since the
     * write itself would update the time.
     */
    static File write(File dir, String name, int size, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Walks every adapter position and reads its file_name text, so the result follows the
        // adapter's order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Host.row(list, i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Waits after the click so any relisting the menu item starts has finished before the
        // assertions.
        Host.idle();
    }

    @Test
    public void browseListsFoldersFirstFollowsBreadcrumbsAndGoesBack() throws Exception {
        new File(root, "b").mkdir();
        new File(root, "A/inner").mkdirs();
        write(root, "c.txt", 1, 1000);
        write(root, "B.txt", 1, 1000);
        write(root, ".hidden", 1, 1000);
        View page = Host.openVolume(activity, 0);
        RecyclerView list = page.findViewById(R.id.fm_list);
        // Folders A and b come before the files, and .hidden is left out while showHiddenFiles is
        // off.
        assertEquals(List.of("A", "b", "B.txt", "c.txt"), names(list));

        Host.row(list, 0).performClick();
        Host.idle();
        assertEquals(List.of("inner"), names(list));
        Host.row(list, 0).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_folder).getVisibility());
        LinearLayout crumbs = page.findViewById(R.id.breadcrumbs);
        // An absolute path splits with an empty first element, and the crumb count matches that
        // split, so the last crumb reads inner.
        String[] segments = new File(root, "A/inner").getPath().split("/");
        assertEquals(segments.length, crumbs.getChildCount());
        assertEquals("inner", ((TextView) crumbs.getChildAt(segments.length - 1)).getText().toString());

        // Counting back from the last crumb gives inner, A and then the storage root, so this
        // jumps two levels up to the four-entry root.
        crumbs.getChildAt(segments.length - 3).performClick();
        Host.idle();
        assertEquals(View.GONE, page.findViewById(R.id.empty_folder).getVisibility());
        assertEquals(4, names(list).size());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showHiddenFiles", true).apply();
        // The preference is changed outside the activity, so it is paused and resumed before the
        // refresh lists the folder again.
        controller.pause().resume();
        menu(R.id.item_refresh);
        // .hidden now sits between the folders and B.txt, since a dot orders before letters.
        assertEquals(List.of("A", "b", ".hidden", "B.txt", "c.txt"), names(list));

        Host.row(list, 0).performClick();
        Host.idle();
        // The first back leaves folder A for the root with its five entries; the second, with no
        // folder left to leave, returns to the first tab.
        activity.onBackPressed();
        Host.idle();
        assertEquals(5, names(list).size());
        activity.onBackPressed();
        Host.idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void anExplorerTabSurvivesTheActivityBeingRecreated() throws Exception {
        Host.openVolume(activity, 0);
        controller.recreate();
        Host.idle();
        // Index 1 is the fragment behind the explorer tab, after the fragment of the first tab at
        // index 0.
        ExplorerFragment restored = (ExplorerFragment) controller.get().getSupportFragmentManager().getFragments().get(1);
        assertEquals(root.getPath(), restored.getCurrentPath());
    }

    @Test
    public void tappingAFileOpensItByTypeOrAsksHowToOpenIt() throws Exception {
        write(root, "photo.png", 1, 1000);
        write(root, "app.apk", 1, 1000);
        write(root, "data.xyz", 1, 1000);
        RecyclerView list = Host.openVolume(activity, 0).findViewById(R.id.fm_list);

        Host.row(list, names(list).indexOf("photo.png")).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        // The data URI is built from the fm.file.manager.provider authority, a root segment and
        // the file's absolute path.
        assertEquals("content://fm.file.manager.provider/root" + new File(root, "photo.png").getPath(), intent.getData().toString());

        Host.row(list, names(list).indexOf("app.apk")).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        Host.row(list, names(list).indexOf("data.xyz")).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 2, 2);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/*", intent.getType());
        assertTrue(intent.getData().toString().endsWith("/data.xyz"));
    }

    @Test
    public void newFolderIsCreatedAndAnExistingNameKeepsTheDialogOpen() throws Exception {
        new File(root, "old").mkdir();
        RecyclerView list = Host.openVolume(activity, 0).findViewById(R.id.fm_list);

        menu(R.id.btn_add_dir);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText("old");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A duplicate name only shows a toast; the dialog stays open so the name can be corrected.
        assertEquals(activity.getString(R.string.error_duplicated_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.folder_name)).setText("new");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "new").isDirectory());
        // The listing is refreshed right after creation, with new sorting before old.
        assertEquals(List.of("new", "old"), names(list));
    }

    @Test
    public void sortChoiceIsKeptAndRelistsTheTab() throws Exception {
        write(root, "a", 20, 1_000_000);
        write(root, "b", 30, 3_000_000);
        write(root, "c", 10, 2_000_000);
        new File(root, "z").mkdir();
        RecyclerView list = Host.openVolume(activity, 0).findViewById(R.id.fm_list);
        // Folder z leads, and with the default choice the files follow by name.
        assertEquals(List.of("z", "a", "b", "c"), names(list));

        // Expected order for each choice, given a at 20 bytes and 1000 s, b at 30 bytes and 3000
        // s, c at 10 bytes and 2000 s: name up, name down, date old to new, date new to old, size
        // small to large, size large to small.
        String[] orders = {"z a b c", "z c b a", "z a c b", "z b c a", "z c a b", "z b a c"};
        for (int choice = 0; choice < 6; choice++) {
            menu(R.id.btn_sort);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(6, dialog.getListView().getCount());
            dialog.getListView().performItemClick(null, choice, choice);
            Host.idle();
            // The choice index itself is stored under the sorting key.
            assertEquals(choice, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sorting", -1));
            assertEquals(orders[choice], String.join(" ", names(list)));
        }
    }

    @Test
    public void viewMenuSwitchesBetweenGridAndList() throws Exception {
        write(root, "a.txt", 1, 1000);
        RecyclerView list = Host.openVolume(activity, 0).findViewById(R.id.fm_list);
        // Grid is the layout while isViewAsList is not yet set.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        menu(R.id.list);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isViewAsList", false));
        TextView date = Host.row(list, 0).findViewById(R.id.last_modified);
        // In list view the row's last_modified text is filled, here from a.txt's time.
        assertFalse(date.getText().toString().isEmpty());

        menu(R.id.grid);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isViewAsList", true));
    }
}
