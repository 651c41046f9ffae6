/*
 * Application subclass that applies the saved locale before its base context is attached. On
 * creation it builds the measurement, Bluetooth and settings managers, starts analytics with a
 * default consent, and configures the shared image loader. Each manager is created lazily once per
 * application and reached from activities through static getters. Those getters return null when
 * the activity is null or its application is not a ThermalApp. Static fields hold the application,
 * the current activity and the LocaleManager, so the static helpers work only after
 * attachBaseContext and onCreate have run.
 */
package com.bosch.ptmt.thermal.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.BTDeviceManagerBLEImpl;
import com.bosch.ptmt.thermal.enums.AppLanguage;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.settings.LocaleManager;
import com.bosch.ptmt.thermal.settings.impl.SettingsManagerImpl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Locale;

public class ThermalApp extends Application {

	// Enable or disable DEBUG logging
	// Try not to ship with DEBUG = true
	public static final boolean DEBUG = false;
	/**
	 * Holds whichever activity last passed itself to setActivity; nothing here clears it.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Activity mActivity;
	/**
	 * Assigned in onCreate. getMMAppContext and the preference helpers dereference it, so they
	 * cannot be used before that point.
	 */
	private static ThermalApp mmApplication;

	private IBTDeviceManager btDeviceMgr;
	private IMeasurementManager measurementMgr;
	private IProjectManager projectMgr;
	private ISettingsManager settingsMgr;
	/**
	 * Created in attachBaseContext, which runs before onCreate, so it already exists when
	 * updateBaseContextLocale and onConfigurationChanged use it.
	 */
	public static LocaleManager localeManager;

	/**
	 * Returns null for a null activity or for one whose application is not a ThermalApp; the
	 * static manager getters pass that null on to their callers.
	 */
	private static ThermalApp fromActivity(final Activity a) {
		if (a != null) {
			return fromApplication(a.getApplication());
		}
		return null;
	}

	private static Application getMMApplication() {
		return mmApplication;
	}

	public static Context getMMAppContext() {
		return getMMApplication().getApplicationContext();
	}

	private static ThermalApp fromApplication(final Application app) {
		if (app instanceof ThermalApp) {
			return (ThermalApp) app;
		}
		return null;
	}

	@Override
	protected void attachBaseContext(Context base) {
		localeManager = new LocaleManager();
		base = localeManager.setLocale(base);
		super.attachBaseContext(base);
	}

	public static ISettingsManager getSettingsManager(final Activity a) {
		final ThermalApp app = fromActivity(a);
		if (app != null) {
			return app.getSettingsManager();
		}
		return null;
	}

	public static IMeasurementManager getMeasurementManager(final Activity a) {
		final ThermalApp app = fromActivity(a);
		if (app != null) {
			return app.getMeasurementManager();
		}
		return null;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	/**
	 * An instance method that writes a static field, so the value is shared across the process and
	 * read back through getActivity.
	 */
	public void setActivity(Activity mActivity) {
		ThermalApp.mActivity = mActivity;
	}

	@SuppressWarnings("unused")
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static IBTDeviceManager getBTDeviceManager(final Activity a) {
		final ThermalApp app = fromActivity(a);
		if (app != null) {
			return app.getBTDeviceManager();
		}
		return null;
	}

	public static IProjectManager getProjectManager(final Activity a) {
		final ThermalApp app = fromActivity(a);
		if (app != null) {
			return app.getProjectManager();
		}
		return null;
	}

	/**
	 * Stored under the projectSelected key of the default preferences. apply writes in the
	 * background, and getSelectedprojID reads the same key and returns null when nothing has been
	 * saved.
	 */
	public static void saveSelectedProjID(String projectID) {
		final Context context = getMMAppContext();
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putString("projectSelected",
				projectID).apply();
	}

	public static String getSelectedprojID() {
		final Context context = getMMAppContext();
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString("projectSelected", null);
	}

	/**
	 * Building this manager calls getBTDeviceManager, which first calls getSettingsManager. The
	 * first call therefore creates settings, then Bluetooth, then measurement.
	 */
	private IMeasurementManager getMeasurementManager() {
		if (measurementMgr == null) {
			measurementMgr = MeasurementManagerImpl.newInstance(
					getApplicationContext(), getBTDeviceManager());
		}
		return measurementMgr;
	}

	private IBTDeviceManager getBTDeviceManager() {
		if (btDeviceMgr == null) {
			Context ctx = getApplicationContext();

			// The Bluetooth manager receives a context whose resources follow the language key
			// stored in the app settings, not the plain application context.
			btDeviceMgr = BTDeviceManagerBLEImpl.newInstance(updateBaseContextLocale(ctx, getSettingsManager().getAppSettings().getLanguageKey()));
		}
		return btDeviceMgr;
	}

	private Context updateBaseContextLocale(Context context, String language) {
		// Converts the stored key to an AppLanguage and passes its Locale to the shared
		// LocaleManager, which returns the context that is used.
		final AppLanguage appLanguage =  AppLanguage.fromString(language);
		final Locale locale = appLanguage.getLocale();

		// The locale is applied by the one LocaleManager (process default and resources).
		return localeManager.updateResources(context, locale);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private Context updateResourcesLocale(Context context, Locale locale) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}

	private IProjectManager getProjectManager() {
		if (projectMgr == null) {
			projectMgr = ProjectManagerImpl.newInstance(getApplicationContext());
		}
		return projectMgr;
	}

	private ISettingsManager getSettingsManager() {
		if (settingsMgr == null) {
			settingsMgr = SettingsManagerImpl.newInstance(getApplicationContext());
		}
		return settingsMgr;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// set instance of IBTDeviceManager on Application start
		getMeasurementManager();
		// Must come before the consent check below. getConsentManager fetches the named instance
		// and uses it without a null check.
		TealiumHelper.initialize(this);
		// Only from this line on can getMMAppContext and the preference helpers reach a context.
		mmApplication = this;
		setUpImageLoader();

		// When no consent has been recorded yet, consent is set to consented with the analytics
		// category alone. Any status already recorded is left unchanged.
		if (TealiumHelper.getConsentManager().getUserConsentStatus().equals("unknown")) {
			TealiumHelper.getConsentManager().setUserConsentStatusWithCategories("consented", new String[]{"analytics"});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the locale through the same LocaleManager after the framework has applied the
		// new configuration.
		localeManager.setLocale(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private DisplayImageOptions.Builder getDisplayImageOptionsBuilder() {
		// Shows placeholders for empty URIs, loading and failures. It decodes to the exact target
		// size in RGB_565, clears the view before each load, and caches only in memory.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_missing)
				.showImageOnLoading(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_missing)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false);
	}

	private void setUpImageLoader() {
		final DisplayImageOptions options = getDisplayImageOptionsBuilder().build();
		// Three loader threads. Images kept in the memory cache are limited to 5000 by 5000
		// pixels. init must run before any ImageLoader display call, which is why onCreate does
		// it.
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options).threadPoolSize(3)
				.memoryCacheExtraOptions(5000, 5000).build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	public static String getAppName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}

}
