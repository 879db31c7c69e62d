/*
 * Runs one session against a card with an administrator account. The test first logs in as guest
 * after the refused startup login, then opens Settings and is asked for an administrator. A second
 * guest answer brings another prompt, and the administrator answer raises loginStatus to 1 without
 * starting a new session. It then renames the access point in Settings and parses the card's Wi-Fi
 * packet to confirm that the password survived. answer and title both work on the latest
 * AlertDialog.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galtalin.wifisd.protocol.WiFiInfo;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A guest who opens Settings is asked for an administrator login; a guest answer asks again. The
 * administrator's Wi-Fi settings change keeps the card's account.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestElevationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void guestIsAskedForAnAdministratorBeforeSettings() throws Exception {
		try (CardStandIn card = new CardStandIn(SampleCard.make(tmp.newFile("card.img"), false, false))
				.adminAccount("admin", "s3cret").start()) {
			Roots roots = Roots.launch();
			MainMenu menu = roots.menu;
			// The first prompt here is the login_fail dialog; waitFor returns false after 20
			// seconds if it never shows, which fails the assert.
			assertTrue(Host.waitFor(20000, () -> menu.getString(R.string.login_fail).equals(title())));
			answer("guest", "guest");
			assertTrue(Host.waitFor(15000, () -> roots.root != null));
			// loginStatus 2 marks a guest login and 1 an administrator; 0 is the default when
			// nothing was stored.
			assertEquals(2, PreferenceManager.getDefaultSharedPreferences(menu).getInt("loginStatus", 0));

			// imageButton3 opens Settings; for a guest it shows a login_admin prompt instead.
			menu.findViewById(R.id.imageButton3).performClick();
			assertEquals(menu.getString(R.string.login_admin), title());
			// No activity was started, so Settings stays closed until an administrator logs in.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// The first dialog is kept so that the next wait can tell a fresh dialog from this
			// one.
			AlertDialog first = answer("guest", "guest");
			assertTrue("a guest answer asks again",
					Host.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != first && title() != null));
			assertEquals(menu.getString(R.string.login_admin), title());

			// Clearing root lets the later assertNull detect whether the administrator login
			// starts a new session; root stays null if it does not.
			roots.root = null;
			answer("admin", "s3cret");
			assertTrue(Host.waitFor(10000, () -> PreferenceManager.getDefaultSharedPreferences(menu)
					.getInt("loginStatus", 0) == 1));
			// The condition never holds, so this simply runs the looper for 1.5 seconds to give
			// any session restart time to appear.
			Host.waitFor(1500, () -> false);
			assertNull("the session is not restarted", roots.root);
			menu.findViewById(R.id.imageButton3).performClick();
			// startNext fails unless the last started activity is Settings, which shows that the
			// administrator login unlocked it.
			Settings settings = Host.startNext(Settings.class);

			// a Wi-Fi settings change keeps the card's account, so the administrator still logs in
			Dialog dialog = SettingsTest.wifiSettings(settings);
			((EditText) dialog.findViewById(R.id.ap_ssid_name)).setText("renamed-ap");
			// Confirming sends the new Wi-Fi settings to the card; the test polls the card's
			// stored Wi-Fi packet until it carries the new SSID.
			dialog.findViewById(R.id.setting_confirm).performClick();
			assertTrue(Host.waitFor(5000, () -> "renamed-ap".equals(
					WiFiInfo.createFromReceivedPacket(card.wifiInfo(), 0).getApSSID().getName())));
			// The password parsed from that same packet is still the administrator's, so the Wi-Fi
			// change kept the account.
			assertEquals("s3cret", WiFiInfo.createFromReceivedPacket(card.wifiInfo(), 0).getPassword());
		}
	}

	/**
	 * Fills the latest login dialog with the given user and password, presses its positive button,
	 * and returns that dialog so callers can compare identities.
	 */
	private static AlertDialog answer(String user, String password) throws Exception {
		// A zero-length wait idles the main looper once, which lets the show listener install the
		// login button before it is clicked.
		Host.waitFor(0, () -> true); // the dialog's show listener sets its login button
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return login;
	}

	/**
	 * Returns null when there is no dialog or the latest one is not showing, so polls can wait out
	 * the gap between two dialogs.
	 */
	private static String title() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getTitle().toString() : null;
	}
}
