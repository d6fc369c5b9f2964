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
		// Back always reports RESULT_OK, so MainActivity reloads its preferences. The home button
		// routes here as well.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		ActionBar actionBar = w();
		if (actionBar != null) {
			actionBar.s(true);
			actionBar.r(true);
			actionBar.u(R.string.item_settings);
		}
		FragmentTransaction fragmentTransaction = o().i();
		fragmentTransaction.o(R.id.content_wrapper, new SettingsFragment());
		fragmentTransaction.h();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Null and unknown preference types are ignored. List preferences are handled in their own
		 * branch and return early. Switches read "Enabled" or "Disabled".
		 */
		private void updateSummary(Preference preference, String key) {
			if (preference == null) return;
			Preference editablePreference;
			String summary;
			if (preference instanceof EditTextPreference) {
				editablePreference = (EditTextPreference) preference;
				summary = ((EditTextPreference) editablePreference).P0();
			} else if (preference instanceof ListPreference) {
				editablePreference = (ListPreference) preference;
				((ListPreference) editablePreference).z0(String.valueOf(((ListPreference) editablePreference).Q0()));
				return;
			} else if (preference instanceof SwitchPreference) {
				SwitchPreference switchPreference = (SwitchPreference) preference;
				summary = switchPreference.I0() ? "Enabled" : "Disabled";
				editablePreference = switchPreference;
			} else {
				return;
			}
			editablePreference.z0(summary);
		}

		@Override
		public void E0() {
			super.E0();
			D1().F().registerOnSharedPreferenceChangeListener(this);
			// Fill in summaries, one level into preference groups
			for (int it = 0; it < D1().O0(); it++) {
				Preference p = D1().N0(it);
				if (p instanceof PreferenceGroup) {
					PreferenceGroup group = (PreferenceGroup) p;
					for (int it2 = 0; it2 < group.O0(); it2++) {
						p = group.N0(it2);
						updateSummary(p, p.v());
					}
				} else {
					updateSummary(p, p.v());
				}
			}
		}

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			setPreferencesFromResource(R.xml.settings, s);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A key with no matching preference leaves nothing to update, since null is ignored.
			Preference p = b(key);
			updateSummary(p, key);
		}

		@Override
		public void z0() {
			// Pairs with the registration in E0, so the listener is not left registered with the
			// shared preferences.
			super.z0();
			D1().F().unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
