package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import cardstub.CardStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindCardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cardThatComesUpLaterIsFoundAndNamed() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.no_device_title), shadowOf(dialog).getTitle().toString());

		try (CardStandIn card = new CardStandIn(TestImages.make(tmp.newFile("card.img"), false, false)).start()) {
			String found = menu.getString(R.string.device_found) + "127.0.0.1";
			assertTrue(Host.waitFor(15000, () -> found.equals(ShadowToast.getTextOfLatestToast())));
		}
	}
}
