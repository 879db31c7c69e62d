/*
 * Launches MainMenu with no CardStandIn running and checks that the newest alert is the no-device
 * dialog, with its title and message. It then starts a card session with an administrator account
 * and, after one Host.waitFor call, expects the newest alert to have the device-error title.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoCardTest {

	@Test
	public void mainMenuShowsNoDeviceDialogWhenNoCardAnswers() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// getLatestAlertDialog returns the most recently shown alert, so the dialog must already
		// be showing when setup() returns.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.no_device_title), shadowOf(dialog).getTitle().toString());
		assertEquals(menu.getString(R.string.no_device), shadowOf(dialog).getMessage().toString());

		// a card session started with no card to reach is told, not only printed
		KTCWiFiSD.sdCard.start("admin", "admin", "WiFi@SD");
		Host.waitFor(0, () -> true);
		// This looks up the newest alert again, so it checks a dialog shown after the no-device
		// one rather than reusing the dialog above.
		assertEquals(menu.getString(R.string.device_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
