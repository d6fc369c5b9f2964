/*
 * Drives the music, documents and video category tabs of MainActivity against a fake media
 * provider and a temporary storage folder. Each test registers media rows pointing at real files,
 * opens a category from the home tab, and checks listing, sorting and the actions started from a
 * selection, including that paste is refused inside a category but works once an explorer folder
 * is current. MediaRows.ROWS is static and shared by every test, so launch clears it before the
 * activity queries.
 */
package fm.file.manager;

import static fm.file.manager.ExplorerTest.names;
import static fm.file.manager.ExplorerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private MainActivity activity;

    /**
     * The device's media database: rows of a _data path and a MIME type for each content URI path,
     * filtered by the MIME types a query's selection names.
     */
    public static class MediaRows extends Host.Provider {
        /**
         * Keyed by URI path, such as /external/audio/media; the Music list draws on two keys, so
         * media and playlist rows appear together.
         */
        static final Map<String, List<String[]>> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "mime_type"});
            // A path with no registered rows yields an empty cursor, which is how the video tab in
            // documentsTabListsOnlyDocumentTypes ends up showing its empty-folder view.
            for (String[] row : ROWS.getOrDefault(uri.getPath(), new ArrayList<>())) {
                // Null selection args keep every row; otherwise a row stays only if its MIME type
                // is among them, so b.png with image/png is dropped from the documents list.
                if (selectionArgs == null || Arrays.asList(selectionArgs).contains(row[1])) cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Before
    public void launch() throws Exception {
        root = tmp.newFolder("storage");
        // The target folder is the paste destination reached through an explorer tab in the music
        // test.
        new File(root, "target").mkdir();
        MediaRows.ROWS.clear();
        Robolectric.setupContentProvider(MediaRows.class, "media");
        Host.addVolume("primary", root, "Internal", true, 1000, 500);
        Host.grantStorage();
        activity = Host.launch().get();
    }

    private void row(String uriPath, File file, String mime) {
        MediaRows.ROWS.computeIfAbsent(uriPath, k -> new ArrayList<>()).add(new String[]{file.getPath(), mime});
    }

    /**
     * Home buttons are clicked from the first tab, so the helper returns there first; the list is
     * taken from whichever page the click made current.
     */
    private RecyclerView open(int button) {
        activity.tabLayout.getTabAt(0).view.performClick();
        activity.findViewById(button).performClick();
        Host.idle();
        return Host.page(activity, activity.viewPager.getCurrentItem()).findViewById(R.id.fm_list);
    }

    private View select(RecyclerView list, String name) {
        // A long press starts or extends the selection; the view three parents up from the list is
        // the page holding the bottom action buttons.
        Host.row(list, names(list).indexOf(name)).performLongClick();
        return (View) list.getParent().getParent().getParent();
    }

    @Test
    public void musicTabListsAudioAndPlaylistsAndActsOnThem() throws Exception {
        row("/external/audio/media", write(root, "song.mp3", 7, 1000), "audio/mpeg");
        row("/external/audio/media", write(root, "tune.ogg", 3, 1000), "audio/ogg");
        row("/external/audio/playlists", write(root, "list.m3u", 1, 1000), "audio/x-mpegurl");
        RecyclerView list = open(R.id.home_btn_music);
        assertEquals("Music", activity.tabLayout.getTabAt(1).getText());
        LinearLayout crumbs = Host.page(activity, 1).findViewById(R.id.breadcrumbs);
        assertEquals(1, crumbs.getChildCount());
        assertEquals("Music", ((TextView) crumbs.getChildAt(0)).getText().toString());
        assertEquals(List.of("list.m3u", "song.mp3", "tune.ogg"), names(list));

        // Sort choice 5 orders by size, largest first: song.mp3 at 7 bytes, tune.ogg at 3,
        // list.m3u at 1.
        shadowOf(activity).clickMenuItem(R.id.btn_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        Host.idle();
        assertEquals(List.of("song.mp3", "tune.ogg", "list.m3u"), names(list));

        View page = select(list, "song.mp3");
        page.findViewById(R.id.btn_copy).performClick();
        // tune.ogg is selected after the copy and its delete is cancelled, so the clipboard still
        // holds only song.mp3, as the target folder later confirms.
        select(list, "tune.ogg").findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Pasting while a category page is current shows the global error and leaves the paste bar
        // up for a later try.
        activity.findViewById(R.id.btn_paste).performClick();
        assertEquals(activity.getString(R.string.error_global), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.pasteButtons.getVisibility());

        RecyclerView explorer = Host.openVolume(activity, 0).findViewById(R.id.fm_list);
        Host.row(explorer, names(explorer).indexOf("target")).performClick();
        Host.idle();
        // Earlier toasts are cleared so the wait below only ends on the paste result.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_paste).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(new File(root, "target/song.mp3").exists());
        assertFalse(new File(root, "target/tune.ogg").exists());

        activity.tabLayout.getTabAt(1).view.performClick();
        Host.idle();
        select(list, "tune.ogg").findViewById(R.id.btn_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.new_name)).setText("renamed.ogg");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The rename acts on the file in its real folder, the storage root, not in any category
        // folder.
        assertTrue(new File(root, "renamed.ogg").exists());
        Host.idle();

        select(list, "song.mp3").findViewById(R.id.btn_properties).performClick();
        assertEquals("7 B", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.size)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // page was captured at the first selection and still belongs to the Music tab, where
        // song.mp3 was selected again for the properties step.
        page.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowToast.reset();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.items_deleted, 1, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "song.mp3").exists());
    }

    @Test
    public void documentsTabListsOnlyDocumentTypes() throws Exception {
        row("/external/file", write(root, "a.pdf", 1, 1000), "application/pdf");
        row("/external/file", write(root, "b.png", 1, 1000), "image/png");
        row("/external/file", write(root, "c.txt", 1, 1000), "text/plain");
        // A name with percent, hash and question mark characters must still be listed, and it
        // sorts before the lettered names.
        row("/external/file", write(root, "50% #1?.txt", 1, 1000), "text/plain");
        RecyclerView list = open(R.id.home_btn_document);
        assertEquals(List.of("50% #1?.txt", "a.pdf", "c.txt"), names(list));
        assertEquals(View.GONE, Host.page(activity, 1).findViewById(R.id.empty_folder).getVisibility());

        open(R.id.home_btn_video);
        assertEquals(View.VISIBLE, Host.page(activity, 2).findViewById(R.id.empty_folder).getVisibility());
    }
}
