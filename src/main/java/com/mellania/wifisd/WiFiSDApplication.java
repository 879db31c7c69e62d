package com.mellania.wifisd;

import android.app.Application;

/**
 * The app's process. It starts the card manager before any screen, so the manager is already
 * looking for the card when MainMenu asks whether one is connected.
 */
public class WiFiSDApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		KTCWiFiSD.startSDCard(getApplicationContext());
	}
}
