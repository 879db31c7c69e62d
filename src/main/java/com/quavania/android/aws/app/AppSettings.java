/*
 * Records the serviceStarted flag in the default shared preferences. commit writes it
 * synchronously.
 */
package com.quavania.android.aws.app;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppSettings {
	public static void setServiceStarted(Context context, boolean started) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("serviceStarted", started).commit();
	}
}
