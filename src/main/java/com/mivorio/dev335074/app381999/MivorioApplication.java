/*
 * Sets up the application process: installs MultiDex, counts started activities to tell a single
 * static listener when the app enters or leaves the foreground, keeps the application context and
 * resources in static fields, and runs the startup helpers. configureAnalytics reads the stored
 * context, so it can save the opt-out only once onCreate has set appContext.
 */
package com.mivorio.dev335074.app381999;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MivorioApplication extends AirBopApplication {
	public static ForegroundListener foregroundListener;
	/**
	 * Turning analytics off also saves false under "enable_analytics_fa" in the default
	 * preferences. Turning it on stores a FirebaseAnalytics instance in
	 * Analytics.firebaseAnalytics.
	 */
	static void configureAnalytics(boolean disable) {
		if (disable) {
			AnalyticsToggle.disable();
			if (appContext != null) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
				if (sharedPreferences != null) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("enable_analytics_fa", false);
					editor.apply();
				}
			}
		}
		else {
			AnalyticsToggle.enable(appContext);
			Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
		}
	}
public interface ForegroundListener {
	void onForegroundChanged(boolean entering);
}

private static Context appContext;
private static Resources resources;
public static Context getContext() {
return appContext;
}

@Override
protected void attachBaseContext(Context base) {
super.attachBaseContext(base);
// Runs in attachBaseContext so the secondary dex files are loaded before onCreate uses their
// classes.
MultiDex.install(this);
}
/**
 * Counts activities that are between onStart and onStop. Zero means none is visible.
 */
public int startedActivityCount = 0;

@Override
public void onCreate() {
    super.onCreate();

registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
	
@Override
public void onActivityStopped(Activity arg0) {
	startedActivityCount--;
	// Only the step from 1 to 0 reports leaving. When one activity opens another, the new one
	// starts before the old one stops, so the count never drops to zero.
	if (startedActivityCount == 0 && foregroundListener != null) foregroundListener.onForegroundChanged(false);
}
	
@Override
public void onActivityStarted(Activity arg0) {
	startedActivityCount++;
	// Only the step from 0 to 1 reports entering the foreground.
	if (startedActivityCount == 1 && foregroundListener != null) foregroundListener.onForegroundChanged(true);
}

@Override
public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
}

@Override
public void onActivityResumed(Activity arg0) {
}

@Override
public void onActivityPaused(Activity arg0) {
}

@Override
public void onActivityDestroyed(Activity arg0) {
}

@Override
public void onActivityCreated(Activity activity, Bundle arg1) {
}
});
	// These are set before the helpers below run, so getContext already returns the context while
	// they run.
	resources = getResources();
	appContext = getApplicationContext();
	AppStartup.run();
    AdHelper.initialize(this);
    ApplicationSetup.init(this);
}
}
