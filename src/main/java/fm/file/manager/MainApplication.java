/*
 * Application class that turns on vector drawables from resources for AppCompat at class load,
 * then sets a default Mobile Ads request configuration and starts the Mobile Ads SDK when the app
 * process is created.
 */
package fm.file.manager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainApplication extends MultiDexApplication {
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		RequestConfiguration configuration = new RequestConfiguration.Builder().build();
		MobileAds.setRequestConfiguration(configuration);

		// Startup goes on without waiting for ads to finish loading; the callback is empty.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
	}
}
