/*
 * Settings screen: the activity hosts a preference fragment built from the settings XML, and
 * leaving it always returns RESULT_OK, which MainActivity reads for request code 1. The fragment
 * shows each preference's current value as its summary. It fills every summary in onResume, then
 * updates one summary per change through a shared-preferences listener that is registered only
 * between onResume and onPause.
 */
package fm.file.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		// The result is OK on every exit, with or without changes, so the caller reloads
		// preferences either way.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(R.string.item_settings);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_wrapper, new SettingsFragment());
		fragmentTransaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The up arrow behaves like back, so it also returns RESULT_OK and finishes.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Text fields show their text, lists show the chosen entry's label, and switches show
		 * Enabled or Disabled. Other types and a null preference are left unchanged. A list with
		 * nothing chosen shows "null", because String.valueOf turns a null entry into that text.
		 */
		private void updateSummary(Preference preference, String key) {
			if (preference == null) return;
			String summary;
			if (preference instanceof EditTextPreference) {
				summary = ((EditTextPreference) preference).getText();
			} else if (preference instanceof ListPreference) {
				preference.setSummary(String.valueOf(((ListPreference) preference).getEntry()));
				return;
			} else if (preference instanceof SwitchPreference) {
				SwitchPreference switchPreference = (SwitchPreference) preference;
				summary = switchPreference.isChecked() ? "Enabled" : "Disabled";
			} else {
				return;
			}
			preference.setSummary(summary);
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			// Fill in summaries, one level into preference groups
			for (int it = 0; it < getPreferenceScreen().getPreferenceCount(); it++) {
				Preference p = getPreferenceScreen().getPreference(it);
				if (p instanceof PreferenceGroup) {
					PreferenceGroup group = (PreferenceGroup) p;
					for (int it2 = 0; it2 < group.getPreferenceCount(); it2++) {
						p = group.getPreference(it2);
						updateSummary(p, p.getKey());
					}
				} else {
					updateSummary(p, p.getKey());
				}
			}
		}

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			setPreferencesFromResource(R.xml.settings, s);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A key with no preference on this screen gives null, which updateSummary ignores.
			Preference p = findPreference(key);
			updateSummary(p, key);
		}

		@Override
		public void onPause() {
			// Pairs with the registration in onResume, so the listener is not left registered with the
			// shared preferences.
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
