/*
 * Drives MainMenu with a connected card through two ways out. Back raises the exiting_title
 * dialog. After a trip to LocalStorageBrowser and back, a Wi-Fi disconnect broadcast raises the
 * wifi_state dialog, and that dialog must belong to MainMenu.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Leaving MainMenu: Back asks first; losing Wi-Fi while the card is connected warns. Neither is confirmed (System.exit). */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
	/**
	 * As a ClassRule the folder is created once before all tests of the class and deleted after
	 * them.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backAsksAndWifiLossWarns() throws Exception {
		try (CardStandIn card = new CardStandIn(SampleCard.make(tmp.newFile("card.img"), false, false)).start()) {
			MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
			// Calling onKeyDown directly delivers Back without going through a window.
			menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(menu.getString(R.string.exiting_title), title());
			// The test waits up to 30 seconds for the card to connect before simulating the Wi-Fi
			// loss.
			assertTrue(Host.waitFor(30000, () -> KTCWiFiSD.sdCard.isCardConnected()));
			// back from the phone's files: that screen is gone, the warning comes up over MainMenu
			menu.findViewById(R.id.imageButton4).performClick();
			// startNext builds the LocalStorageBrowser that imageButton4 asked for, and its
			// action_menu item is picked through the shadow.
			shadowOf(Host.startNext(LocalStorageBrowser.class)).clickMenuItem(R.id.action_menu);
			// A Wi-Fi NetworkInfo in the DISCONNECTED state, carried in the broadcast as
			// EXTRA_NETWORK_INFO.
			NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			menu.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
			// Idling runs the broadcast receiver before the dialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(menu.getString(R.string.wifi_state), title());
			assertTrue(dialog.isShowing());
			// The dialog's base context must be MainMenu itself, not the browser screen that was
			// left.
			assertSame(menu, ((ContextWrapper) dialog.getContext()).getBaseContext());
		}
	}

	/**
	 * Title of the latest AlertDialog, whether or not it is still showing.
	 */
	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}
}
