package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galtalin.wifisd.protocol.WiFiInfo;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * An administrator's Settings, on one card session (the manager keeps one card per process): SD
 * info, a refused AP key, a changed AP SSID with the hotspot item, and the AP/STA swap.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsReachTheCard() throws Exception {
		try (CardStandIn card = new CardStandIn(SampleCard.make(tmp.newFile("card.img"), false, false)).start()) {
			Roots roots = Roots.launch();
			assertTrue(Host.waitFor(30000, () -> roots.root != null));
			roots.menu.findViewById(R.id.imageButton3).performClick();
			Settings settings = Host.startNext(Settings.class);

			// SD info shows the card's values
			choose(settings, 2);
			ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_list);
			shadowOf(list).populateItems();
			String texts = Host.texts(list);
			for (String value : new String[] { "FAT16", "0.02GB", "127.0.0.1", "Ver 4.0stand-in",
					KTCWiFiSD.sdCard.getMacAddress() })
				assertTrue(value + " in " + texts, texts.contains(value));

			// an empty station name adds no station
			Dialog dialog = wifiSettings(settings);
			View table = dialog.findViewById(R.id.settings_table);
			table.findViewWithTag("btnAddSTA").performClick();
			Host.waitFor(0, () -> true);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.waitFor(0, () -> true);
			assertNull(table.findViewWithTag("titleRow0"));

			// an AP key of 7 characters is refused and the dialog stays
			((EditText) dialog.findViewById(R.id.ap_ssid_key)).setText("1234567");
			dialog.findViewById(R.id.setting_confirm).performClick();
			assertEquals(settings.getString(R.string.ssid_key_range),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertTrue(dialog.isShowing());

			// an emptied IP part is refused, with no crash, and the dialog stays
			dialog = wifiSettings(settings);
			((EditText) dialog.findViewById(R.id.edit_ip_3)).setText("");
			dialog.findViewById(R.id.setting_confirm).performClick();
			assertTrue(dialog.isShowing());

			// a changed AP SSID reaches the card, a new query shows it, and the hotspot item shows it
			dialog = wifiSettings(settings);
			((EditText) dialog.findViewById(R.id.ap_ssid_name)).setText("renamed-ap");
			dialog.findViewById(R.id.setting_confirm).performClick();
			assertTrue(Host.waitFor(5000, () -> "renamed-ap".equals(
					WiFiInfo.createFromReceivedPacket(card.wifiInfo(), 0).getApSSID().getName())));
			assertEquals("12345678", WiFiInfo.createFromReceivedPacket(card.wifiInfo(), 0).getApSSID().getKey());
			assertEquals("renamed-ap",
					((EditText) wifiSettings(settings).findViewById(R.id.ap_ssid_name)).getText().toString());
			MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
			Menu options = new RoboMenu(menu);
			menu.onCreateOptionsMenu(options);
			assertTrue(options.findItem(R.id.action_showSSID).isVisible());
			menu.onOptionsItemSelected(options.findItem(R.id.action_showSSID));
			String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(text, text.contains("SSID:renamed-ap") && text.contains("KEY:12345678"));

			// the swap shows the current mode, offers the other, and reaches the card
			choose(settings, 0);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(ask).getMessage().toString().endsWith(settings.getString(R.string.ap_mode)));
			assertEquals(settings.getString(R.string.swap_to_sta_mode), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.waitFor(5000, () -> !card.isAPMode()));
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
					.startsWith(settings.getString(R.string.op_mode_swapping_complete)));
		}
	}

	@Test
	public void aGuestAccountLongerThanItsEightByteFieldsIsRefused() throws Exception {
		WiFiInfo info = WiFiInfo.createNew();
		info.setGuestName("guest");
		info.setGuestPassword("guest");
		assertThrows(IOException.class, () -> info.setGuestName("guestname"));
		assertThrows(IOException.class, () -> info.setGuestPassword("password9"));
		WiFiInfo back = WiFiInfo.createFromReceivedPacket(info.getData(), 0);
		assertEquals("guest", back.getGuestName());
		assertEquals("guest", back.getGuestPassword());
	}

	private static void choose(Settings settings, int item) throws Exception {
		shadowOf(settings.getListView()).performItemClick(item);
		Host.waitFor(0, () -> true);
	}

	/** Opens the Wi-Fi settings dialog and waits until the card's values are filled in. */
	static Dialog wifiSettings(Settings settings) throws Exception {
		choose(settings, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(5000, () -> ((EditText) dialog.findViewById(R.id.ap_ssid_key)).length() > 0));
		return dialog;
	}
}
