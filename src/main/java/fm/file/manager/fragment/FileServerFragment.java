/*
 * Runs an FTP server on the local network so a computer can reach the device's storage, turned on
 * and off by a toggle in this tab. toggleServer checks Wi-Fi and finds an IPv4 address, then
 * startFtpServer builds a server on port 2221 with one anonymous user that has write permission
 * and is rooted at the first storage volume. An ftplet hooked into rename, delete and upload
 * updates the media store for affected files, mapping FTP paths onto real paths by prefixing the
 * user's home directory. The server lives in the ftpServer field and is stopped by the toggle or
 * when the fragment is destroyed.
 */
package fm.file.manager.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.view.menu.MenuBuilder;

import fm.file.manager.MainActivity;
import fm.file.manager.R;
import fm.file.manager.ops.FileCategory;
import fm.file.manager.ops.FileFragment;
import fm.file.manager.ops.FileUtils;
import fm.file.manager.ops.LocationType;
import fm.file.manager.ops.MediaStoreUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FileServerFragment extends FileFragment {
    private Context context;
    private MainActivity activity;
    private int tabId;
    private FtpServer ftpServer;
    private ToggleButton serviceToggle;
    private LinearLayout runningPanel;
    private LinearLayout stoppedPanel;
    private TextView addressText;

    /**
     * Returns the first non-loopback address of the requested family across all interfaces. It
     * returns "" when none is found or the lookup throws.
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String sAddr = inetAddress.getHostAddress();
                        // An address is treated as IPv6 when its text contains a colon.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, fe80::1%wlan0 becomes FE80::1.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // errors leave the address empty
        return "";
    }

    /**
     * Builds a new server into ftpServer each time it is called, without starting it; toggleServer
     * starts it afterwards.
     */
    private void startFtpServer() {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ftpServer = serverFactory.createServer();

        ListenerFactory factory = new ListenerFactory();
        // The same port number is shown to the user in toggleServer, so the two must change
        // together.
        factory.setPort(2221);
        serverFactory.addListener("default", factory.createListener());

        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        UserManager um = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        // The home directory is the first storage volume's path, so the FTP root "/" maps onto it.
        user.setHomeDirectory(activity.storages.get(0).getPath());

        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        try {
            // A failed save is only logged; the server is still given this user manager.
            um.save(user);
        } catch (FtpException e1) {
            e1.printStackTrace();
        }

        serverFactory.setUserManager(um);

        Map<String, Ftplet> m = new HashMap<String, Ftplet>();
        // Keeps the media store in step with client changes: paths that disappear are removed, and
        // paths that appear are added.
        m.put("miaFtplet", new DefaultFtplet() {
            @Override
            public FtpletResult onRenameStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                FtpFile renameSource = session.getRenameFrom();
                // FTP paths are absolute within the home directory, so prefixing the home gives
                // the real path. For example, home /storage/emulated/0 and /Music/a.mp3 give
                // /storage/emulated/0/Music/a.mp3.
                String fullPathToRename = session.getUser().getHomeDirectory() + renameSource.getAbsolutePath();
                File fileOrDirectory = new File(fullPathToRename);
                // Kept in the client's own session, since this one ftplet serves every client.
                session.setAttribute("renameSourceFiles", MediaStoreUtils.listFilePaths(fileOrDirectory, true));
                return super.onRenameStart(session, request);
            }

            @Override
            public FtpletResult onRenameEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // The argument may be relative to the working directory or absolute; the file
                // system view resolves both.
                FtpFile ftpFile = session.getFileSystemView().getFile(request.getArgument());
                String basePath = session.getUser().getHomeDirectory();
                String absolutePath = basePath + ftpFile.getAbsolutePath();

                @SuppressWarnings("unchecked")
                List<String> renameSourceFiles = (List<String>) session.getAttribute("renameSourceFiles");
                // The old paths come from this session's onRenameStart. The paths under the new
                // name are then listed and added.
                MediaStoreUtils.removeFromMediaStore(context, renameSourceFiles);

                File fileOrDir = new File(absolutePath);
                List<String> paths = MediaStoreUtils.listFilePaths(fileOrDir, true);
                MediaStoreUtils.addToMediaStore(context, paths);
                return super.onRenameEnd(session, request);
            }

            @Override
            public FtpletResult onDeleteEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // Maps the deleted entry to its real path the same way, and removes the paths
                // listed from it.
                FtpFile ftpFile = session.getFileSystemView().getFile(request.getArgument());
                String basePath = session.getUser().getHomeDirectory();
                String absolutePath = basePath + ftpFile.getAbsolutePath();

                File fileOrDir = new File(absolutePath);
                List<String> paths = MediaStoreUtils.listFilePaths(fileOrDir, true);
                MediaStoreUtils.removeFromMediaStore(context, paths);
                return super.onDeleteEnd(session, request);
            }

            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // Uploaded files are added to the media store once the transfer has ended.
                FtpFile ftpFile = session.getFileSystemView().getFile(request.getArgument());
                String basePath = session.getUser().getHomeDirectory();
                String absolutePath = basePath + ftpFile.getAbsolutePath();

                File fileOrDir = new File(absolutePath);
                List<String> paths = MediaStoreUtils.listFilePaths(fileOrDir, true);
                MediaStoreUtils.addToMediaStore(context, paths);
                return super.onUploadEnd(session, request);
            }
        });
        serverFactory.setFtplets(m);
    }

    @Override
    public void refreshItems() {
    }

    private void showError(int errorMsgResId){
        new AlertDialog.Builder(activity)
                .setMessage(errorMsgResId)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    private void toggleServer() {
        try {
            // ToggleButton has already flipped its checked state when onClick runs, so isChecked
            // is the state the user asked for. Each failed check below flips it back off.
            if (serviceToggle.isChecked()) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wm.isWifiEnabled()) {
                    serviceToggle.setChecked(false);
                    showError(R.string.error_wifi_disabled);
                    return;
                }

                String address = getLocalIpAddress(true);
                if (address.length() < 7) { // no usable IPv4 address
                    serviceToggle.setChecked(false);
                    showError(R.string.error_no_wifi_connection);
                    return;
                }

                startFtpServer();

                // A freshly built server is stopped, so start runs; the resume branch covers a
                // suspended one.
                if (ftpServer.isStopped())
                    ftpServer.start();
                else if (ftpServer.isSuspended())
                    ftpServer.resume();

                stoppedPanel.setVisibility(View.GONE);
                runningPanel.setVisibility(View.VISIBLE);
                // The address shown uses the same port the listener was given.
                addressText.setText("ftp://" + address + ":" + 2221);
            }
            else {
                // ftpServer stays null until the on branch has reached startFtpServer at least
                // once.
                if (ftpServer != null)
                    ftpServer.stop();

                runningPanel.setVisibility(View.GONE);
                stoppedPanel.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception exc) {
            // Any exception from these steps, including from start, is shown as a toast with its
            // message.
            FileUtils.showToast(getContext(), exc.getMessage());
        }
    }

    @Override
    public boolean canPaste() {
        // The server tab is never a paste target, and it has no folder, which is why
        // getCurrentPath returns "".
        return false;
    }

    @Override
    public String getCurrentPath() {
        return "";
    }

    @Override
    public FileCategory getCategory() {
        return null;
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.FILE_SERVER;
    }

    @Override
    public int getTabId() {
        return tabId;
    }

    @Override
    public String getTitle() {
        return "PC File Transfer";
    }

    @Override
    public void onBackPressed() {
        // Back always switches to the previous tab and does not stop a running server.
        activity.selectPreviousTab();
    }

    @Override
    public void sortItems() {
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void setTabId(int id) {
        this.tabId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        context = getContext();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_file_server, menu);
        super.onCreateOptionsMenu(menu, inflater);

        if(menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_server, container, false);

        runningPanel = view.findViewById(R.id.view_service_started);
        stoppedPanel = view.findViewById(R.id.view_service_stopped);
        addressText = view.findViewById(R.id.ip_address);

        serviceToggle = view.findViewById(R.id.btn_start_service);
        serviceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleServer();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a server that is running or suspended, so it does not outlive the fragment.
        if (ftpServer != null && (ftpServer.isSuspended() || !ftpServer.isStopped()))
            ftpServer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.settings) {
            activity.openSettings();
        }
        else if(itemId == R.id.exit) {
            activity.finish();
        }
        // Every item, whether handled above or not, is also passed on to super.
        return super.onOptionsItemSelected(item);
    }
}
