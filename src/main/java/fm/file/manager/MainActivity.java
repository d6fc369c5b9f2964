/*
 * Runs the file manager's main screen: a ViewPager of file tabs, a shared clipboard, a paste bar,
 * and the progress, sort, overwrite and storage-access dialogs. Tabs are addressed two ways:
 * pagerAdapter.getTabId turns a page position into a tab id, and pagerAdapter.getItem takes that
 * id, never the position. Copy, cut or delete sets selectedFiles, clipboardMode and sourceTabId.
 * pasteFiles checks the target and write access, then executePaste runs a FileOperationTask and
 * refreshes tabs when it finishes. Mid-task overwrite questions arrive as local "ListenerService"
 * broadcasts, and each answer is written back to the running task.
 */
package fm.file.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import fm.file.manager.adapter.TabPagerAdapter;
import fm.file.manager.fragment.ExplorerFragment;
import fm.file.manager.fragment.HomeFragment;
import fm.file.manager.model.FileItem;
import fm.file.manager.model.TransferProgress;
import fm.file.manager.ops.FileAction;
import fm.file.manager.ops.FileFragment;
import fm.file.manager.ops.FileOps;
import fm.file.manager.ops.FileUtils;
import fm.file.manager.ops.LocationType;
import fm.file.manager.ops.MediaStoreUtils;
import fm.file.manager.task.FileOperationTask;
import fm.file.manager.view.MyTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the tabbed file views and the shared clipboard state: selectedFiles, clipboardMode and
 * sourceTabId. Also owns the paste bar and the progress and sort dialogs. The dialogs are built
 * on first use and reused.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Storage locations searched by requestStoragePermission through FileUtils.findStorageForPath
	 * to find the storage that holds a given path.
	 */
	public final List<TransferProgress> storages = new ArrayList<>();
	public MyTabLayout tabLayout;
	public ViewPager viewPager;
	public TabPagerAdapter pagerAdapter;
	/**
	 * Clipboard items handed to the next FileOperationTask; created empty in onCreate, so
	 * pasteFiles sees an empty list rather than null until something is picked.
	 */
	public List<FileItem> selectedFiles;
	/**
	 * Tab id, not page position, of the tab the clipboard came from; after a cut that tab is
	 * refreshed as well.
	 */
	public int sourceTabId;
	public FileAction clipboardMode;
	public LinearLayout pasteButtons;
	/**
	 * Index into the sort_items array, stored under the "sorting" preference key and used as the
	 * checked row of the sort dialog.
	 */
	public int sortOrder;
	public boolean viewAsList;
	public boolean showHiddenFiles;
	public SharedPreferences preferences;
	private AlertDialog progressDialog;
	private HomeFragment homeFragment;
	/**
	 * Time of the last back press on the home tab, in System.currentTimeMillis units; zero until
	 * the first press.
	 */
	private long lastBackPressTime;
	private View coordinatorLayout;
	private Button pasteButton;
	/**
	 * The most recent paste task; the overwrite dialog sends its answers here.
	 */
	private FileOperationTask operationTask;
	private AlertDialog sortDialog;
	/**
	 * Reacts only to a "ListenerService" action whose extras hold "askOverride"; the file name for
	 * the question comes from the "name" extra.
	 */
	private final BroadcastReceiver overrideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras;
			if (action != null && action.equals("ListenerService") && (extras = intent.getExtras()) != null) {
				if (extras.containsKey("askOverride")) {
					showOverrideDialog(extras);
				}
			}
		}
	};

	/**
	 * Not cancelable, so back or an outside tap cannot close it while a task runs;
	 * hideProgressDialog hides it instead of dismissing it, so the same instance is shown again.
	 */
	private void createProgressDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_progress, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setView(view);
		builder.setCancelable(false);
		progressDialog = builder.create();
	}

	/**
	 * The checked row is set from sortOrder when the dialog is built; later opens reuse this
	 * instance.
	 */
	private void createSortDialog() {
		String[] sortList = getResources().getStringArray(R.array.sort_items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_sort_by);
		builder.setSingleChoiceItems(new ArrayAdapter<>(this, R.layout.dialog_sorting, sortList), sortOrder, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped row index becomes the sort order, e.g. tapping the third row stores 2
				// under "sorting" before the active tab is re-sorted.
				sortOrder = which;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("sorting", sortOrder);
				editor.apply();
				dialog.dismiss();

				// Position to tab id to fragment, the same lookup used throughout this class.
				int activeFragmentIndex = viewPager.getCurrentItem();
				int tabId = pagerAdapter.getTabId(activeFragmentIndex);
				FileFragment activeFragment = pagerAdapter.getItem(tabId);
				LocationType locationType = activeFragment.getLocationType();
				// Only local and category tabs are re-sorted right away; other location types keep
				// their current order.
				if (locationType.equals(LocationType.LOCAL) || locationType.equals(LocationType.CATEGORY)) {
					activeFragment.sortItems();
				}
			}
		});
		sortDialog = builder.create();
	}

	/**
	 * The progress dialog is hidden first so the question is visible, and nothing is shown once
	 * the activity is finishing.
	 */
	private void showOverrideDialog(Bundle extras) {
		hideProgressDialog();
		if (!isFinishing()) {
			// Override dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_override);
			builder.setMessage(getString(R.string.override_confirm_message, extras.getString("name")));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons bring the progress dialog back and set the overwrite choice
					// before marking the question answered.
					showProgressDialog();
					operationTask.setOverwrite(true);
					operationTask.setAnswered(true);
				}
			});
			builder.setNegativeButton(R.string.dialog_skip, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showProgressDialog();
					operationTask.setOverwrite(false);
					operationTask.setAnswered(true);
				}
			});
			builder.show();
		}
	}

	/**
	 * Checks run in order: the tab accepts a paste, the clipboard is non-empty, a cut can reach
	 * its source parents, and the target is writable. Any failure shows a toast or opens the
	 * access request and leaves the paste bar visible.
	 */
	private void pasteFiles() {
		int activeFragmentIndex = viewPager.getCurrentItem();
		int tabId = pagerAdapter.getTabId(activeFragmentIndex);
		FileFragment activeFragment = pagerAdapter.getItem(tabId);

		if (!activeFragment.canPaste()) {
			FileUtils.showToastResId(MainActivity.this, R.string.error_global);
			return;
		}

		if (selectedFiles == null || selectedFiles.size() == 0) {
			FileUtils.showToastResId(this, R.string.error_no_selected_file);
			return;
		}

		// The paste target is the folder the active tab is showing.
		String copyPath = activeFragment.getCurrentPath();
		// Checking Write Permission
		if (clipboardMode == FileAction.CUT) {
			boolean additionalCheck = false;
			String requestedDirectory = null;

			// Moving an item on an SD card or USB drive may need document access to its parent directory
			for (FileItem item : selectedFiles) {
				if (item.isOnSdCard() || item.isOnUsbStorage()) {
					// Below API 19 there is no way to check the parent, so any SD card or USB item
					// flags the move.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						additionalCheck = true;
						break;
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// The first item whose parent folder has no document file records that
							// folder and ends the loop. If the parent has one, the flag is still
							// set but requestedDirectory stays null.
							File parent = new File(item.getPath()).getParentFile();
							if (parent != null && FileOps.findDocumentFile(MainActivity.this, parent.getAbsolutePath()) == null) {
								additionalCheck = true;
								requestedDirectory = parent.getAbsolutePath();
								break;
							} else {
								additionalCheck = true;
							}
						}
					}
				}
			}
			// From Lollipop on, only a recorded folder stops the paste, to ask for access; with
			// the flag set and no folder recorded, the paste goes on. Below Lollipop the flag
			// alone aborts it, so a cut from removable storage on API 19 or 20 always fails here.
			if (additionalCheck) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (requestedDirectory != null) {
						requestStoragePermission(requestedDirectory);
						return;
					}
				} else {
					FileUtils.showToastResId(MainActivity.this, R.string.error_global);
					return;
				}
			}
		}
		// The active tab has already passed canPaste and is read as an ExplorerFragment to get the
		// storage it shows.
		ExplorerFragment explorerFragment = (ExplorerFragment) activeFragment;
		// Removable storage is written through the document tree from Lollipop on
		if ((explorerFragment.getStorageSource().isSdCard() || explorerFragment.getStorageSource().isUsbStorage()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Without a document file for the target folder, access is requested for that path and
			// the paste waits for the user.
			if (FileOps.findDocumentFile(this, copyPath) == null) {
				requestStoragePermission(copyPath);
				return;
			}
		} else {
			if (!(new File(copyPath)).canWrite()) {
				FileUtils.showToastResId(MainActivity.this, R.string.error_not_writable);
				return;
			}
		}
		// The paste bar is hidden before the task starts.
		pasteButtons.setVisibility(View.GONE);
		executePaste(copyPath);
	}

	/**
	 * Public so other code can start a transfer into a chosen folder with the current clipboard
	 * state.
	 */
	public void executePaste(String outputDirectory) {
		showProgressDialog();
		FileOperationTask.OperationListener listener = new FileOperationTask.OperationListener() {
			@Override
			public void onFinished(FileOperationTask.OperationResult result) {
				// The active tab is looked up when the task finishes, so the tab on screen at that
				// time is the one refreshed.
				int activeFragmentIndex = viewPager.getCurrentItem();
				int tabId = pagerAdapter.getTabId(activeFragmentIndex);
				FileFragment activeFragment = pagerAdapter.getItem(tabId);

				// Media Scan
				if (clipboardMode == FileAction.DELETE) {
					MediaStoreUtils.removeFromMediaStore(MainActivity.this, result.getDeleted());
				}
				if (clipboardMode == FileAction.COPY) {
					MediaStoreUtils.addToMediaStore(MainActivity.this, result.getCopied());
				}
				// A move updates the media store both ways: the old entries are removed and the
				// new copies are added.
				if (clipboardMode == FileAction.CUT) {
					MediaStoreUtils.removeFromMediaStore(MainActivity.this, result.getDeleted());
					MediaStoreUtils.addToMediaStore(MainActivity.this, result.getCopied());
				}
				// Updating fragment
				activeFragment.refreshItems();
				// After a cut the source tab is refreshed too, since its items are gone.
				if (clipboardMode == FileAction.CUT)
					pagerAdapter.getItem(sourceTabId).refreshItems();
				hideProgressDialog();
				pasteButtons.setVisibility(View.GONE);
				FileUtils.showToast(getApplicationContext(), result.getMessage());
			}
		};
		// The task gets the clipboard mode, target and selectedFiles list as they are at this
		// call.
		operationTask = new FileOperationTask(this, clipboardMode, outputDirectory, selectedFiles, listener);
		operationTask.execute();
	}

	public void hideProgressDialog() {
		// Hiding keeps the dialog instance for the next showProgressDialog.
		progressDialog.hide();
	}

	/**
	 * Request code 1 marks the settings result in onActivityResult.
	 */
	public void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Moves one page left; on the first page it stays there.
	 */
	public void selectPreviousTab() {
		int tabIndex = viewPager.getCurrentItem();
		if (tabIndex > 0) tabIndex--;
		viewPager.setCurrentItem(tabIndex);
	}

	/**
	 * Example: with path "/a" and exceptTab 3, every tab except id 3 that shows "/a" or is a
	 * category or home tab reloads.
	 */
	public void refreshTabsForPath(String path, int exceptTab) {
		// Refresh tabs showing the path, and all category and home tabs, except the specified one
		int tabsCount = pagerAdapter.getCount();
		for (int tab = 0; tab < tabsCount; tab++) {
			int tabId = pagerAdapter.getTabId(tab);
			if (tabId != exceptTab) {
				FileFragment fragment = pagerAdapter.getItem(tabId);
				if (fragment.getCurrentPath().equals(path) || fragment.getLocationType() == LocationType.CATEGORY || fragment.getLocationType() == LocationType.HOME) {
					fragment.refreshItems();
				}
			}
		}
	}

	/**
	 * The choice is stored under "isViewAsList" so onCreate restores it on the next launch.
	 */
	public void setViewAsList(boolean viewAsList) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isViewAsList", viewAsList);
		editor.apply();
		this.viewAsList = viewAsList;
	}

	public void showProgressDialog() {
		// Built on first use, then reused.
		if (progressDialog == null) createProgressDialog();
		progressDialog.show();
	}

	/**
	 * The fallback path picks the storage through the storages list; both branches start request
	 * code 2, which onActivityResult handles.
	 */
	public void requestStoragePermission(String fallback) {
		TransferProgress storage = FileUtils.findStorageForPath(storages, fallback);
		// On API 24 to 28 the system volume-access prompt is used for the whole volume; on other
		// versions an explanation dialog leads to the document-tree picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			StorageVolume volume = ((StorageManager) getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(new File(storage.getPath()));
			Intent intent = volume.createAccessIntent(null);
			startActivityForResult(intent, 2);
		} else {
			View view = getLayoutInflater().inflate(R.layout.dialog_saf_permission_info, null);
			String storageName = getString(R.string.internal_storage);
			// The name defaults to internal storage and is replaced for an SD card or USB drive.
			if (storage.isSdCard()) storageName = getString(R.string.sdcard);
			else if (storage.isUsbStorage()) {
				// A USB drive is shown by its label, or by the generic one when the label is
				// null or empty.
				if (storage.getLabel() != null && storage.getLabel().length() > 0)
					storageName = storage.getLabel();
				else storageName = getString(R.string.usb_storage);
			}
			((TextView) view.findViewById(R.id.message_text)).setText(getString(R.string.message_saf_permission_required, storageName, storageName, storage.getPath()));
			// The storage name fills two slots of the message and the storage path fills the
			// third.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.dialog_title_saf_perm);
			builder.setView(view);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// From Oreo on, the picker is asked to open at the fallback path.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(fallback));
						MainActivity.this.startActivityForResult(intent, 2);
					}
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, null);
			builder.create().show();
		}
	}

	public void showSortDialog() {
		if (sortDialog == null) createSortDialog();
		sortDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 is the settings screen; code 2 is a storage-access grant from either prompt.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// The preferences object is fetched again; sortOrder and viewAsList keep their
				// values.
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
			}
		} else if (requestCode == 2) {
			int message = R.string.error_global;
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri currentUri = data.getData();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// The tree grant is made persistable, so later findDocumentFile lookups
						// can reach this storage after a restart; the return skips the error
						// toast.
						grantUriPermission(getPackageName(), currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(currentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					return;
				} else {
					message = R.string.error_global;
				}
			} else {
				// A result that is not OK means the user backed out, so a canceled message
				// replaces the generic error.
				message = R.string.error_action_canceled;
			}
			Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		int activeFragmentIndex = viewPager.getCurrentItem();
		int tabId = pagerAdapter.getTabId(activeFragmentIndex);
		FileFragment activeFragment = pagerAdapter.getItem(tabId);

		// On the home tab a second press within a second exits
		if (activeFragment.getLocationType().equals(LocationType.HOME)) {
			// Example: a press at 5000 ms then another at 5600 ms gives 6000 > 5600, so the second
			// one exits; a gap of more than a second only shows the toast again.
			if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
				super.onBackPressed();
			} else {
				Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
			}
			// The time is stamped on every home-tab press, including the one that exits.
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// Other tabs handle back themselves, such as moving up a folder.
			activeFragment.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(null);
		}

		// Saved settings are read before any tab is built; defaults are sort index 0, grid view
		// and hidden files not shown.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		sortOrder = preferences.getInt("sorting", 0);
		viewAsList = preferences.getBoolean("isViewAsList", false);
		showHiddenFiles = preferences.getBoolean("showHiddenFiles", false);

		// Registered here and removed in onDestroy, so the overwrite prompt works for the whole
		// life of the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(overrideReceiver, new IntentFilter("ListenerService"));

		coordinatorLayout = findViewById(R.id.coordinator_layout);

		viewPager = findViewById(R.id.view_pager);

		tabLayout = findViewById(R.id.tab_layout);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, viewPager);
		homeFragment = new HomeFragment();
		// The home tab is added first, so it sits at position 0, where the close button is never
		// shown.
		pagerAdapter.addClosableTab(homeFragment, false);
		viewPager.setAdapter(pagerAdapter);
		// A limit this high keeps every tab's fragment attached when off screen, so
		// refreshTabsForPath and the cut refresh reach live fragments.
		viewPager.setOffscreenPageLimit(1000);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}

			@Override
			public void onPageScrollStateChanged(int tabIndex) {
			}

			@Override
			public void onPageSelected(int tabIndex) {
				// Keeps the tab strip in step with swipes and updates the paste button for the new
				// tab.
				TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
				if (tab != null) {
					tab.select();
					int tabId = pagerAdapter.getTabId(tabIndex);
					// Paste is enabled only when the newly shown tab can take a paste;
					// otherwise the button is dimmed to half opacity.
					if (pagerAdapter.getItem(tabId).canPaste()) {
						pasteButton.setEnabled(true);
						pasteButton.setAlpha(1f);
					} else {
						pasteButton.setEnabled(false);
						pasteButton.setAlpha(.5f);
					}
				}
			}
		});

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// A tapped tab moves the pager, the reverse of onPageSelected.
				viewPager.setCurrentItem(tab.getPosition());
				// 12 dp rounded to pixels, e.g. density 2.75 gives 12 × 2.75 + 0.5 = 33.5, cast to
				// 33.
				int dp12 = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);

				View customView = tab.getCustomView();
				if (customView != null) {
					// The tab's tag holds its tab id, not its position.
					int tabId = (Integer) tab.getTag();
					if (pagerAdapter.getItem(tabId).getLocationType().equals(LocationType.HOME)) {
						customView.setPadding(dp12, 0, dp12, 0);
					} else {
						// Non-home tabs get no right padding, leaving room for the close button.
						customView.setPadding(dp12, 0, 0, 0);
					}

					// The first tab cannot be closed
					ImageButton button = customView.findViewById(R.id.btn_close);
					if (tab.getPosition() == 0) {
						button.setVisibility(View.GONE);
					} else {
						button.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Clear selection
				if (tab != null) {
					// Leaving a tab clears its selection, and its close button is hidden with even
					// padding restored.
					if (tab.getTag() != null) pagerAdapter.getItem((Integer) tab.getTag()).clearSelection();
					View customView = tab.getCustomView();
					if (customView != null) {
						int dp12 = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
						customView.setPadding(dp12, 0, dp12, 0);

						ImageButton button = customView.findViewById(R.id.btn_close);
						button.setVisibility(View.GONE);
					}
				}
			}
		});

		// Starts empty, so pasteFiles reports no selection until something is copied or cut.
		selectedFiles = new ArrayList<>();
		pasteButtons = findViewById(R.id.paste_buttons);
		pasteButton = findViewById(R.id.btn_paste);
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pasteFiles();
			}
		});
		Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_paste);
		pasteButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		Button cancelButton = findViewById(R.id.btn_paste_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only hides the bar; the clipboard state is kept.
				pasteButtons.setVisibility(View.GONE);
			}
		});
		cancelButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_cancel), null, null);

		AdView adView = findViewById(R.id.ad_view);
		AdRequest request = new AdRequest.Builder().build();
		// A banner ad is requested for the main screen.
		adView.loadAd(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A receiver left registered would answer for this finished activity after a relaunch.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(overrideReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked; a grant is passed to the home fragment with its
		// request code.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			homeFragment.onPermissionGranted(requestCode);
		} else {
			// The snackbar text is set to white.
			Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.error_permission_denied, Snackbar.LENGTH_SHORT);
			View view = snackbar.getView();
			TextView textView = view.findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.WHITE);
			snackbar.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only showHiddenFiles is reloaded here, so a change made in settings applies when this
		// screen comes back.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHiddenFiles = preferences.getBoolean("showHiddenFiles", false);
	}
}
