/*
 * Runs selection, copy, cut, paste, delete, rename and properties in an explorer tab opened on a
 * fixed tree: a.txt of 5 bytes, b.txt of 3, dir/x of 10, dir/sub/y of 20 and an empty target
 * folder. Each action starts from rows long-pressed on the shared page and list, and results are
 * checked both on disk and in the listings. File work finishes off the main thread, so tests wait
 * on a toast or dialog with Host.until, resetting toasts first when an earlier one would end the
 * wait at once.
 */
package fm.file.manager;

import static fm.file.manager.ExplorerTest.names;
import static fm.file.manager.ExplorerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private MainActivity activity;
    private View page;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        root = tmp.newFolder("storage");
        write(root, "a.txt", 5, 1000);
        write(root, "b.txt", 3, 1000);
        new File(root, "dir/sub").mkdirs();
        write(new File(root, "dir"), "x", 10, 1000);
        write(new File(root, "dir/sub"), "y", 20, 1000);
        new File(root, "target").mkdir();
        Host.addVolume("primary", root, "Internal", true, 1000, 500);
        Host.grantStorage();
        activity = Host.launch().get();
        // page and list start on the volume's root; cutMovesIntoAnotherTabAndRelistsBoth reassigns
        // them to a second explorer tab.
        page = Host.openVolume(activity, 0);
        list = page.findViewById(R.id.fm_list);
    }

    private void select(String... files) {
        for (String file : files) {
            View row = Host.row(list, names(list).indexOf(file));
            // A long press that is not handled means the row was not selectable, so the failing
            // file name is reported.
            if (!row.performLongClick()) throw new AssertionError(file);
        }
    }

    private void open(String folder) {
        Host.row(list, names(list).indexOf(folder)).performClick();
        Host.idle();
    }

    private void paste() throws InterruptedException {
        activity.findViewById(R.id.btn_paste).performClick();
        // Any toast ends the wait, including one shown before the paste, so callers after the
        // first paste reset toasts beforehand.
        Host.until(() -> ShadowToast.shownToastCount() > 0);
    }

    /** The override question, once the running task has asked it. */
    static AlertDialog question() throws InterruptedException {
        // The question comes from a running task, so the wait requires a showing dialog whose
        // message view exists and has text, not merely a new dialog.
        Host.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().length() > 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** From target: back to the root, copy or cut name, paste it into target and return the question. */
    private AlertDialog pasteOver(String name, int button) throws InterruptedException {
        // Back leaves target for the root, where the source name is listed.
        activity.onBackPressed();
        Host.idle();
        select(name);
        page.findViewById(button).performClick();
        open("target");
        // Cleared so a later wait for the paste's toast is not met by an earlier one.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_paste).performClick();
        return question();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressSelectsAndTapsToggleRows() {
        View buttons = page.findViewById(R.id.bottom_buttons);
        assertEquals(View.GONE, buttons.getVisibility());
        select("a.txt");
        // Selected rows are marked activated, and the first selection brings up the bottom
        // buttons.
        assertTrue(Host.row(list, names(list).indexOf("a.txt")).isActivated());
        assertEquals(View.VISIBLE, buttons.getVisibility());

        Host.row(list, names(list).indexOf("dir")).performClick();
        Host.idle();
        // While selecting, a tap on dir toggles it instead of opening it, so the root's four
        // entries stay listed.
        assertEquals(4, names(list).size());
        assertTrue(Host.row(list, names(list).indexOf("dir")).isActivated());
        Host.row(list, names(list).indexOf("dir")).performClick();
        Host.row(list, names(list).indexOf("a.txt")).performClick();
        assertFalse(Host.row(list, names(list).indexOf("a.txt")).isActivated());
        // Deselecting dir and then a.txt leaves nothing selected, which hides the buttons again.
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void copyPastesFilesAndFoldersAndSkipsAFolderIntoItself() throws Exception {
        select("a.txt", "dir");
        page.findViewById(R.id.btn_copy).performClick();
        // Copy shows the activity's paste bar before any target is chosen.
        assertEquals(View.VISIBLE, activity.pasteButtons.getVisibility());
        select("b.txt");
        page.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // b.txt is long-pressed again after the cancelled delete; the paste still carries only
        // a.txt and dir, as the target listing shows.
        select("b.txt");
        open("target");
        paste();

        assertEquals(activity.getString(R.string.items_copied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.pasteButtons.getVisibility());
        // Sizes match the sources down to the nested dir/sub/y, and the copy leaves a.txt in
        // place.
        assertEquals(5, Files.size(new File(root, "target/a.txt").toPath()));
        assertEquals(20, Files.size(new File(root, "target/dir/sub/y").toPath()));
        assertTrue(new File(root, "a.txt").exists());
        // The target relists after the paste, folder first.
        assertEquals("dir a.txt", String.join(" ", names(list)));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(root, "target/dir/sub/y").getPath()));

        activity.onBackPressed();
        Host.idle();
        select("dir");
        page.findViewById(R.id.btn_copy).performClick();
        open("dir");
        open("sub");
        ShadowToast.reset();
        paste();
        assertEquals(List.of("y"), names(list));
        // Pasting dir inside its own subfolder is skipped, so sub keeps only y.
        assertFalse(new File(root, "dir/sub/dir").exists());

        select("y");
        page.findViewById(R.id.btn_copy).performClick();
        // Cancelling the paste hides the bar without pasting.
        activity.findViewById(R.id.btn_paste_cancel).performClick();
        assertEquals(View.GONE, activity.pasteButtons.getVisibility());
    }

    @Test
    public void cutMovesIntoAnotherTabAndRelistsBoth() throws Exception {
        select("a.txt", "dir");
        page.findViewById(R.id.btn_cut).performClick();
        // The home tab opens a second explorer on the same volume, so the cut page stays as tab 1
        // while the paste runs in the new page.
        activity.tabLayout.getTabAt(0).view.performClick();
        Host.idle();
        page = Host.openVolume(activity, 0);
        list = page.findViewById(R.id.fm_list);
        open("target");
        RecyclerView source = Host.page(activity, 1).findViewById(R.id.fm_list);
        paste();

        assertEquals(activity.getString(R.string.items_moved), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "dir").exists());
        assertEquals(10, Files.size(new File(root, "target/dir/x").toPath()));
        // Both pages relist: target now holds a.txt and dir, and the source keeps target and
        // b.txt.
        assertEquals(2, names(list).size());
        assertEquals("target b.txt", String.join(" ", names(source)));
        // The scanner is told the old path of the nested y.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(root, "dir/sub/y").getPath()));
    }

    @Test
    public void pasteOntoAnExistingNameAsksWhetherToOverwrite() throws Exception {
        write(new File(root, "target"), "a.txt", 9, 1000);
        write(new File(root, "target"), "b.txt", 9, 1000);
        select("a.txt");
        page.findViewById(R.id.btn_copy).performClick();
        open("target");
        activity.findViewById(R.id.btn_paste).performClick();
        AlertDialog question = question();
        // The question names the clashing file through the override_confirm_message format.
        assertEquals(activity.getString(R.string.override_confirm_message, "a.txt"), text(question, android.R.id.message));
        question.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        // Yes replaced the 9-byte target file with the 5-byte a.txt.
        assertEquals(5, Files.size(new File(root, "target/a.txt").toPath()));

        AlertDialog second = pasteOver("b.txt", R.id.btn_copy);
        // Each paste asks with a new dialog rather than reusing the first.
        assertTrue(second != question);
        second.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        // Declining keeps the 9-byte b.txt, yet the paste still reports items copied.
        assertEquals(activity.getString(R.string.items_copied), ShadowToast.getTextOfLatestToast());
        assertEquals(9, Files.size(new File(root, "target/b.txt").toPath()));

        // a folder is not copied onto an existing one, so moving it there keeps it where it was
        new File(root, "target/dir").mkdir();
        pasteOver("dir", R.id.btn_cut).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(20, Files.size(new File(root, "dir/sub/y").toPath()));
    }

    @Test
    public void deleteAsksThenRemovesFilesAndFolders() throws Exception {
        select("a.txt", "dir");
        page.findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message carries the selection count as a string, here 2.
        assertEquals(activity.getString(R.string.delete_confirm_message, "2"), text(confirm, android.R.id.message));
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > 0);

        // items_deleted is formatted with two counts, 2 and 2 for the two removed entries.
        assertEquals(activity.getString(R.string.items_deleted, 2, 2), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "dir").exists());
        assertEquals("target b.txt", String.join(" ", names(list)));
    }

    @Test
    public void renameRenamesOnDiskAndRejectsAnExistingName() throws Exception {
        select("a.txt");
        page.findViewById(R.id.btn_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("a.txt", text(dialog, R.id.current_name));
        ((EditText) dialog.findViewById(R.id.new_name)).setText("b.txt");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_duplicated_name), ShadowToast.getTextOfLatestToast());
        // The duplicate is rejected before any rename; the dialog stays open for another name.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.new_name)).setText("c.txt");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "c.txt").exists());
        assertFalse(new File(root, "a.txt").exists());
        // The listing is refreshed to show the new name.
        assertTrue(names(list).contains("c.txt"));
    }

    @Test
    public void propertiesShowOneFileOneFolderOrASelection() throws Exception {
        select("a.txt");
        page.findViewById(R.id.btn_properties).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("a.txt", text(dialog, R.id.name));
        assertEquals(new File(root, "a.txt").getPath(), text(dialog, R.id.path));
        // A single file shows its name, absolute path, permissions, exact byte size and the
        // default date-time format of its 1000 ms timestamp.
        assertEquals("read, write", text(dialog, R.id.permissions));
        assertEquals("5 B", text(dialog, R.id.size));
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(1000)), text(dialog, R.id.last_modified));
        dialog.dismiss();

        // Tapping a.txt while selecting deselects it, so only dir is selected next.
        Host.row(list, names(list).indexOf("a.txt")).performClick();
        select("dir");
        page.findViewById(R.id.btn_properties).performClick();
        Dialog folder = ShadowDialog.getLatestDialog();
        // Folder totals are counted in the background: x and y make 2 files, dir with sub makes 2
        // folders, and 10 + 20 = 30 bytes.
        Host.until(() -> text(folder, R.id.contains).equals("2 Files, 2 Folders"));
        assertEquals("30 B", text(folder, R.id.size));
        folder.dismiss();

        select("a.txt");
        page.findViewById(R.id.btn_properties).performClick();
        Dialog several = ShadowDialog.getLatestDialog();
        Host.until(() -> text(several, R.id.contains).equals("3 Files, 2 Folders"));
        // For several items the path is their parent folder, and the totals add a.txt: 3 files, 2
        // folders, 5 + 10 + 20 = 35 bytes.
        assertEquals(root.getPath(), text(several, R.id.path));
        assertEquals("35 B", text(several, R.id.size));
    }
}
