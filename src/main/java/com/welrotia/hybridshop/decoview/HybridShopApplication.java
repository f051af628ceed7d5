package com.welrotia.hybridshop.decoview;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

public class HybridShopApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ShowUpScheduler asks WorkManager.getInstance() without a context, so WorkManager is set
		// up here in every process, one started by a push included.
		WorkManager.initialize(this, new Configuration.Builder().build());
	}
}
