package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * First launch with a card: the app's process finds the card before any screen, so MainMenu shows
 * no no-device dialog, signs in as admin/admin by itself and builds the FAT16 file system.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminLoginTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstLaunchLogsInAsAdminAndReadsTheRoot() throws Exception {
		try (CardStandIn card = new CardStandIn(SampleCard.make(tmp.newFile("card.img"), false, false)).start()) {
			assertTrue("found before any screen", Host.waitFor(10000, () -> KTCWiFiSD.sdCard.isCardConnected()));
			Roots roots = Roots.launch();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertTrue("root directory handed over", Host.waitFor(30000, () -> roots.root != null));
			assertTrue(roots.names().contains("DCIM"));
			assertEquals("FAT16", KTCWiFiSD.sdCard.getFatType());
		}
	}
}
