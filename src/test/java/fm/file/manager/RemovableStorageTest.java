/*
 * Checks that writes to an SD card volume go through the Storage Access Framework rather than
 * straight to files. Docs serves a temporary folder under the external storage documents authority
 * as volume 1234-ABCD. It keeps that folder, a full-card switch and a log of create and delete
 * calls in static fields, which launch resets before each app start. The tests cover a paste that
 * first needs a document tree grant, then copy, delete and new folder through the provider. They
 * also check that a failed move to a full card leaves the source intact, and how DocumentPaths and
 * FileOps map tree URIs and grants onto file paths.
 */
package fm.file.manager;

import static fm.file.manager.ExplorerTest.names;
import static fm.file.manager.ExplorerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.storage.DiskInfo;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fm.file.manager.ops.DocumentPaths;
import fm.file.manager.ops.FileOps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Host.Disks lets the card volume report FLAG_SD, so the app lists it as an SD card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Disks.class)
public class RemovableStorageTest {
    /**
     * The provider registered in launch and the tree URIs the tests build share this authority, so
     * the app's resolver calls reach Docs.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Serves both as the storage volume id and fs UUID and as the prefix of every document id, as
     * in 1234-ABCD:Music/Rock.
     */
    private static final String VOLUME = "1234-ABCD";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The system's external storage documents provider, serving the SD folder as volume 1234-ABCD
     * through the documents protocol: document and children queries, create and delete calls, and
     * files opened by document URI.
     */
    public static class Docs extends Host.Provider {
        /**
         * Folder behind the volume root; must be set before the provider answers any call.
         */
        static File volume;
        /**
         * Read by openFile on every open.
         */
        static boolean full;
        /**
         * Create and delete calls in arrival order; it is static, so launch clears it for each
         * test.
         */
        static final List<String> CALLS = new ArrayList<>();

        /**
         * Drops the volume id and its colon, so 1234-ABCD:Music/Rock becomes volume/Music/Rock,
         * and 1234-ABCD: names the volume folder itself.
         */
        private static File file(String documentId) {
            return new File(volume, documentId.substring(VOLUME.length() + 1));
        }

        private static String id(File file) {
            // Inverse of file: the volume folder gets 1234-ABCD: with an empty path, and any other
            // file gets its path relative to the volume.
            return VOLUME + ":" + (file.equals(volume) ? "" : file.getPath().substring(volume.getPath().length() + 1));
        }

        /**
         * Fills only the requested columns and leaves unknown ones null; every document claims
         * delete, write and create-in-folder support, and folders carry the directory MIME type so
         * the app treats them as folders.
         */
        private static void addRow(MatrixCursor cursor, String[] columns, File file) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = id(file); break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                    case Document.COLUMN_MIME_TYPE: row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                    case Document.COLUMN_SIZE: row[i] = file.length(); break;
                    case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE; break;
                }
            }
            cursor.addRow(row);
        }

        private static String documentId(Uri uri) {
            // Tree-based document URIs contain /document/ and carry the document's own id, while a
            // bare tree URI only holds the id of the tree's root.
            return uri.getPath().contains("/document/") ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
            MatrixCursor cursor = new MatrixCursor(columns);
            File file = file(documentId(uri));
            // A children query lists every entry of the folder; any other query gives one row, or
            // none when the file is missing, so a lookup of an absent document comes back empty.
            if ("children".equals(uri.getLastPathSegment())) {
                for (File child : file.listFiles()) addRow(cursor, columns, child);
            } else if (file.exists()) {
                addRow(cursor, columns, file);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The target URI arrives in the extras under "uri": for a create it is the parent
            // folder, for a delete the document itself.
            Uri uri = extras.getParcelable("uri");
            File file = file(documentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                // Logged before the attempt, so a create that fails is still recorded.
                CALLS.add("create " + created.getName());
                try {
                    // A URI is returned only when mkdir or createNewFile succeeds; an existing
                    // name leaves the bundle empty.
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? created.mkdir() : created.createNewFile()) {
                        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(created)));
                    }
                } catch (IOException e) {
                    // Rethrown unchecked because call cannot declare IOException.
                    throw new IllegalStateException(e);
                }
            } else if (method.equals("android:deleteDocument")) {
                CALLS.add("delete " + file.getName());
                file.delete();
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // a full card takes no bytes: every write fails as on a full disk
            return ParcelFileDescriptor.open(full ? new File("/dev/full") : file(documentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Launches the app with internal storage at root and an SD card at sd, full or not. */
    private static MainActivity launch(File root, File sd, boolean full) throws Exception {
        // Marks the card as an SD disk; the card is row 1 and internal storage row 0, since the
        // primary volume lists first.
        Host.Disks.FLAGS.put(VOLUME, DiskInfo.FLAG_SD);
        Host.addVolume(VOLUME, sd, "SD", false, 1000, 900);
        Host.addVolume("primary", root, "Internal", true, 1000, 500);
        // The static provider state is set before setupContentProvider, so the provider answers
        // for this test's folder from its first call.
        Docs.volume = sd;
        Docs.full = full;
        Docs.CALLS.clear();
        Robolectric.setupContentProvider(Docs.class, AUTHORITY);
        // Granted up front, so tapping a volume opens it without a runtime permission request.
        Host.grantStorage();
        return Host.launch().get();
    }

    @Test
    public void sdCardWritesAskForTheTreeThenGoThroughIt() throws Exception {
        File root = tmp.newFolder("storage");
        File sd = tmp.newFolder("sd");
        // Judging by the size check below, a.txt holds 6 bytes on internal storage, and old.txt is
        // already on the card.
        write(root, "a.txt", 6, 1000);
        write(sd, "old.txt", 2, 1000);
        MainActivity activity = launch(root, sd, false);

        // Local is tab 1; a.txt is copied there, then the home tab is selected and the card opens
        // as tab 2.
        RecyclerView local = Host.openVolume(activity, 0).findViewById(R.id.fm_list);
        Host.row(local, names(local).indexOf("a.txt")).performLongClick();
        Host.page(activity, 1).findViewById(R.id.btn_copy).performClick();
        activity.tabLayout.getTabAt(0).view.performClick();
        Host.idle();
        View page = Host.openVolume(activity, 1);
        assertEquals(activity.getString(R.string.sdcard), activity.tabLayout.getTabAt(2).getText());
        RecyclerView list = page.findViewById(R.id.fm_list);

        // no grant yet: the explanation, then the document tree picker
        activity.findViewById(R.id.btn_paste).performClick();
        AlertDialog info1 = (AlertDialog) ShadowDialog.getLatestDialog();
        // The explanation names the card's path before the tree picker is shown.
        assertTrue(((TextView) info1.findViewById(R.id.message_text)).getText().toString().contains(sd.getPath()));
        info1.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker is started with request code 2, and nothing is copied until a grant arrives.
        assertEquals(2, picker.requestCode);
        assertFalse(new File(sd, "a.txt").exists());

        // A canceled pick only shows a toast; the OK result with the volume root tree is then
        // persisted as the grant.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.error_action_canceled), ShadowToast.getTextOfLatestToast());
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        ShadowToast.reset();
        // With the grant held, the paste runs on a background thread and ends with a toast, which
        // Host.until waits for while it runs the looper.
        activity.findViewById(R.id.btn_paste).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(6, Files.size(new File(sd, "a.txt").toPath()));
        assertEquals(List.of("a.txt", "old.txt"), names(list));

        Host.row(list, names(list).indexOf("old.txt")).performLongClick();
        page.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowToast.reset();
        Host.until(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(new File(sd, "old.txt").exists());
        // The copy and the delete both went through the provider, createDocument for a.txt and
        // deleteDocument for old.txt, and no other call reached it.
        assertEquals(List.of("create a.txt", "delete old.txt"), Docs.CALLS);

        shadowOf(activity).clickMenuItem(R.id.btn_add_dir);
        AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folder.findViewById(R.id.folder_name)).setText("photos");
        folder.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(new File(sd, "photos").isDirectory());
        // The new folder is listed before the files.
        assertEquals(List.of("photos", "a.txt"), names(list));
    }

    @Test
    public void aMoveToAFullCardKeepsTheSource() throws Exception {
        File root = tmp.newFolder("storage");
        File sd = tmp.newFolder("sd");
        write(root, "b.txt", 3, 1000);
        // The card is full, so every write Docs opens fails.
        MainActivity activity = launch(root, sd, true);
        // The tree grant is taken ahead of time, so paste goes straight to the provider with no
        // picker.
        activity.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        RecyclerView local = Host.openVolume(activity, 0).findViewById(R.id.fm_list);
        activity.tabLayout.getTabAt(0).view.performClick();
        Host.idle();
        Host.openVolume(activity, 1);

        // first into a free name, then, answering Yes, over the empty file that attempt left
        for (int attempt = 0; attempt < 2; attempt++) {
            activity.tabLayout.getTabAt(1).view.performClick();
            Host.idle();
            // b.txt is the only file on internal storage, so it is row 0.
            Host.row(local, 0).performLongClick();
            Host.page(activity, 1).findViewById(R.id.btn_cut).performClick();
            activity.tabLayout.getTabAt(2).view.performClick();
            Host.idle();
            ShadowToast.reset();
            activity.findViewById(R.id.btn_paste).performClick();
            if (attempt == 1) {
                FileOperationsTest.question().getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
            Host.until(() -> ShadowToast.shownToastCount() > 0);
            // Both attempts fail on the full card, and the cut must leave the source with its 3
            // bytes.
            assertEquals(3, Files.size(new File(root, "b.txt").toPath()));
        }
    }

    @Test
    public void aGrantCoversOnlyItsOwnFolder() throws Exception {
        File sd = tmp.newFolder("sd");
        new File(sd, "Music/Rock").mkdirs();
        new File(sd, "Photos").mkdirs();
        // No activity is launched; only the card volume and the provider exist at first.
        Host.addVolume(VOLUME, sd, "SD", false, 1000, 900);
        Docs.volume = sd;
        Robolectric.setupContentProvider(Docs.class, AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Uri music = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":Music");
        // A tree URI on the card maps to the matching folder under the volume's directory.
        assertEquals(new File(sd, "Music").getPath(), DocumentPaths.getPathFromUri(context, music));
        // A volume id with no registered volume maps to "/".
        assertEquals("/", DocumentPaths.getPathFromUri(context, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "FFFF-0000:Music")));
        File internal = tmp.newFolder("storage");
        Host.addVolume("primary", internal, "Internal", true, 1000, 500);
        // The primary id maps to internal storage once a primary volume is registered.
        assertEquals(internal.getPath(), DocumentPaths.getPathFromUri(context, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:")));

        // Only the Music subtree is granted.
        context.getContentResolver().takePersistableUriPermission(music, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Rock lies inside the grant and exists, so a document is found for it.
        assertEquals("Rock", FileOps.findDocumentFile(context, new File(sd, "Music/Rock").getPath()).getName());
        // Jazz lies inside the grant but does not exist, so no document is returned.
        assertNull(FileOps.findDocumentFile(context, new File(sd, "Music/Jazz").getPath()));
        // Photos lies outside the granted Music tree, so no document is returned even though the
        // folder exists.
        assertNull(FileOps.findDocumentFile(context, new File(sd, "Photos").getPath()));
    }
}
