package fm.file.manager;

import androidx.appcompat.app.AppCompatDelegate;

import b.q.b_2;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.z.c_2;

public class MainApplication extends b_2 {
	static {
		// Runs once when the class loads, before any activity, so vector drawables can load from
		// resources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		RequestConfiguration configuration = new RequestConfiguration.Builder().a();
		MobileAds.setRequestConfiguration(configuration);

		MobileAds.initialize(this, new c_2() {
			@Override
			public void a(com.google.android.gms.ads.z.b_2 initializationStatus) {
			}
		});
	}
}
