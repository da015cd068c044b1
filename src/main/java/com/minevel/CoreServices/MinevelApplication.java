package com.minevel.CoreServices;

import android.app.Application;

import com.minevel.Main.GlobalSettings;

/**
 * Starts the core services once per process, before any activity, service or receiver runs.
 */
public class MinevelApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACoreServices.init(this);
		GlobalSettings.intFilesDir = ACoreServices.intFilesDir;
	}
}
