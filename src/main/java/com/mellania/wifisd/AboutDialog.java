/*
 * The constructor builds the whole dialog. The title is the app name, the message adds the
 * package's version name, and a confirm button has no listener.
 */
package com.mellania.wifisd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Shows the app's name and version. setText after show() replaces the text.
 */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context) {
		super(context);
		String version = "";
		// If the package lookup fails, version stays empty and the message is just the name and a
		// space.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTitle(R.string.app_name);
		setMessage(context.getString(R.string.app_name) + " " + version);
		setButton(BUTTON_POSITIVE, context.getString(R.string.confirm), (OnClickListener) null);
	}

	public void setText(String text) {
		setMessage(text);
	}
}
