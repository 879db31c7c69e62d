package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cardstub.CardStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A card with an MBR partition table whose partition holds FAT32 (AdminLoginTest: FAT16, no table). */
@RunWith(RobolectricTestRunner.class)
public class MbrFat32CardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void partitionIsFoundAndItsFat32RootRead() throws Exception {
		try (CardStandIn card = new CardStandIn(TestImages.make(tmp.newFile("card.img"), true, true)).start()) {
			Roots roots = Roots.launch();
			assertTrue(Host.waitFor(30000, () -> roots.root != null));
			assertTrue(roots.names().contains("DCIM"));
			assertEquals("FAT32", KTCWiFiSD.sdCard.getFatType());
		}
	}
}
