package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cardstub.CardStandIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First launch with a card: the app signs in as admin/admin by itself and builds the FAT16 file system. */
@RunWith(RobolectricTestRunner.class)
public class AdminLoginTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstLaunchLogsInAsAdminAndReadsTheRoot() throws Exception {
		try (CardStandIn card = new CardStandIn(TestImages.make(tmp.newFile("card.img"), false, false)).start()) {
			Robolectric.buildActivity(MainMenu.class).setup();
			Roots roots = new Roots();
			assertTrue("root directory handed over", Host.waitFor(30000, () -> roots.root != null));
			assertTrue(roots.names().contains("DCIM"));
			assertEquals("FAT16", KTCWiFiSD.sdCard.getFatType());
		}
	}
}
