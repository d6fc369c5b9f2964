/*
 * Checks the FTP file transfer tab end to end: the toggle starts a server on port 2221 serving the
 * primary storage folder, which an Apache Commons Net client logs into anonymously to list,
 * upload, rename and delete files. It then checks that switching the toggle off or destroying the
 * activity closes the port, and that with Wi-Fi off the toggle stays off with an error dialog.
 */
package fm.file.manager;

import static fm.file.manager.ExplorerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private ActivityController<MainActivity> controller;

    /**
     * Also sets root, so each test must call this before writing files.
     */
    private View openServerTab() throws Exception {
        root = tmp.newFolder("storage");
        Host.addVolume("primary", root, "Internal", true, 1000, 500);
        Host.grantStorage();
        controller = Host.launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.home_btn_pc_file_transfer).performClick();
        Host.idle();
        return Host.page(activity, 1);
    }

    private static FTPClient login() throws IOException {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", 2221);
        assertTrue(client.login("anonymous", "user@example.com"));
        // Passive mode makes the client open the data connections for listings and transfers.
        client.enterLocalPassiveMode();
        return client;
    }

    @Test
    public void toggleServesThePrimaryStorageOverFtp() throws Exception {
        View page = openServerTab();
        write(root, "old.txt", 4, 1000);
        ToggleButton toggle = page.findViewById(R.id.btn_start_service);
        toggle.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_service_started).getVisibility());
        String address = ((TextView) page.findViewById(R.id.ip_address)).getText().toString();
        assertTrue(address, address.matches("ftp://\\d+\\.\\d+\\.\\d+\\.\\d+:2221"));
        InetAddress host = InetAddress.getByName(address.substring(6, address.lastIndexOf(':')));
        assertFalse(host.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(host));

        FTPClient client = login();
        FTPFile[] listing = client.listFiles();
        // Only old.txt is listed, so the login lands in the storage folder itself.
        assertEquals(1, listing.length);
        assertEquals("old.txt", listing[0].getName());
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        assertTrue(client.rename("up.txt", "moved.txt"));
        assertTrue(client.deleteFile("old.txt"));
        client.logout();
        client.disconnect();

        assertEquals("hello", new String(Files.readAllBytes(new File(root, "moved.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(root, "old.txt").exists());
        // The media scanner is told about the upload, the rename target and the deleted file.
        Set<String> told = ShadowMediaScannerConnection.getSavedPaths();
        assertTrue(told.contains(new File(root, "up.txt").getPath()));
        assertTrue(told.contains(new File(root, "moved.txt").getPath()));
        assertTrue(told.contains(new File(root, "old.txt").getPath()));

        toggle.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_service_stopped).getVisibility());
        // With the toggle off, a fresh connection to the port must fail.
        assertRefused();

        toggle.performClick();
        login().disconnect();
        // The server runs again, and destroying the activity must close it as well.
        controller.pause().stop().destroy();
        assertRefused();
    }

    private static void assertRefused() {
        try {
            // Connecting with nothing listening throws IOException, the expected outcome; a
            // successful connect fails the test.
            new FTPClient().connect("127.0.0.1", 2221);
            fail("the server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void wifiOffKeepsTheServerOff() throws Exception {
        View page = openServerTab();
        WifiManager wifi = (WifiManager) controller.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi disabled the click must leave the toggle unchecked, keep the started view
        // hidden and explain why in an alert.
        wifi.setWifiEnabled(false);
        ToggleButton toggle = page.findViewById(R.id.btn_start_service);
        toggle.performClick();

        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, page.findViewById(R.id.view_service_started).getVisibility());
        assertEquals(controller.get().getString(R.string.error_wifi_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertRefused();
    }
}
