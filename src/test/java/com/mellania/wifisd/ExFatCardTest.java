/*
 * Builds an exFAT image with ExFatImage and serves it once for the class. The image holds a folder
 * with a noise JPEG stored as one run, a 20000-byte file chained through the FAT, and one stored
 * as a contiguous run. connect() builds the image and MainMenu only on its first call, and every
 * call waits until the card reports exFAT. The tests browse and open the photo, read both files
 * through the card, check a read packet's transfer ID field, and check that shoot-and-view is
 * refused.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import cardstub.CardStandIn;
import com.galtalin.wifisd.protocol.ReadDataPacket;
import com.galtalin.wifisd.protocol.Utility;
import de.zalteno.fs.FsDirectoryEntry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An exFAT card served by the stand-in, one card session for the class. */
@RunWith(RobolectricTestRunner.class)
public class ExFatCardTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static CardStandIn card;
	static MainMenu menu;
	/**
	 * Different seeds give the two files different content, so a read that follows the wrong
	 * layout fails the comparison.
	 */
	static byte[] chain = random(1), run = random(2), photo;

	static byte[] random(int seed) {
		byte[] b = new byte[20000]; // five 4 KB clusters
		new Random(seed).nextBytes(b);
		return b;
	}

	static void connect() throws Exception {
		if (card == null) {
			File file = tmp.newFile("exfat.img");
			// A 4 MB image.
			ExFatImage image = new ExFatImage(file, 4);
			int folder = image.folder(image.root, "Holiday photos 2024");
			BufferedImage noise = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
			// The pixels come from chain's bytes, so the photo is noise.
			for (int i = 0; i < 200 * 150; i++)
				noise.setRGB(i % 200, i / 200, chain[i % 20000] * 65793);
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			ImageIO.write(noise, "jpg", jpg);
			photo = jpg.toByteArray();
			// The photo is stored as one run; chain.bin, written with contiguous false, goes
			// through the FAT chain.
			image.file(folder, "IMG_0001.JPG", photo, true);
			image.file(image.root, "chain.bin", chain, false);
			image.file(image.root, "run.bin", run, true);
			image.close();
			card = new CardStandIn(file).start();
			menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		}
		// the root can be ready before a handler registers, so wait on the file system the SD info names
		assertTrue("exFAT read", Host.waitFor(30000, () -> "exFAT".equals(KTCWiFiSD.sdCard.getFatType())));
	}

	@AfterClass
	public static void stop() {
		card.close();
	}

	/**
	 * Searches the card's root listing and fails with the missing name.
	 */
	static FsDirectoryEntry entry(String name) {
		for (FsDirectoryEntry e : KTCWiFiSD.sdCard.getRootDirectory())
			if (e.getName().equals(name))
				return e;
		throw new AssertionError(name);
	}

	@Test
	public void browsesFoldersFilesSizesAndThumbnails() throws Exception {
		connect();
		menu.findViewById(R.id.imageButton1).performClick();
		// the menu belongs to the class's first test, so its started activity is taken from it
		SDBrowser browser = Robolectric.buildActivity(SDBrowser.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = browser.findViewById(R.id.fileListView);
		assertTrue(Host.waitFor(5000, () -> Host.texts(list).contains("Holiday photos 2024")));
		shadowOf(list).performItemClick(0);
		// Whole kilobytes over 1024, formatted to at most two decimals, as the browser's size
		// column shows them.
		String size = new DecimalFormat("#.##").format(photo.length / 1024 / 1024.0) + "MB";
		assertTrue(Host.waitFor(10000, () -> Host.texts(list).contains("IMG_0001.JPG") && Host.texts(list).contains(size)));
		// Waits until the thumbnail cache holds only the photo; the folder row gets no thumbnail.
		assertTrue(Host.waitFor(10000, () -> FileListViewAdapter.fsToBmp.keySet().toString().equals("[IMG_0001.JPG]")));

		// the photo opens: the viewer's copy is loaded from the exFAT card
		CardPhotos.tap(browser, "IMG_0001.JPG");
		Robolectric.buildActivity(PhotoViewer.class, shadowOf(browser).getNextStartedActivity()).setup();
		File copy = new File(Environment.getExternalStorageDirectory(), "WiFi@SD/_IMG_0001.JPG");
		assertTrue(Host.waitFor(30000, () -> copy.exists() && Arrays.equals(photo, Files.readAllBytes(copy.toPath()))));
	}

	@Test
	public void aReadRequestSendsTheTransferIdSetOnIt() {
		ReadDataPacket read = new ReadDataPacket(true);
		read.setTransferID(0x1234);
		// The packet's bytes carry the transfer ID as a four-byte integer at offset 48.
		assertEquals(0x1234, Utility.byteArrayToInt_4(read.getByteArray(), 48));
	}

	@Test
	public void readsFilesThroughTheFatChainAndAsOneRun() throws Exception {
		connect();
		for (String name : new String[] { "chain.bin", "run.bin" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Offset 0 and length 20000 ask for each file whole.
			KTCWiFiSD.sdCard.writeFileTo(out, entry(name), 0, 20000);
			assertArrayEquals(name, name.equals("run.bin") ? run : chain, out.toByteArray());
		}
	}

	@Test
	public void readInsideABlockCachedFromAnEarlierSector() throws Exception {
		connect();
		ByteBuffer head = ByteBuffer.allocate(8192), inside = ByteBuffer.allocate(100);
		// Reading the first 8192 bytes first means the later read at 5000 falls inside a block
		// already read from an earlier sector.
		entry("run.bin").getFile().read(0, head);
		entry("run.bin").getFile().read(5000, inside);
		assertArrayEquals(Arrays.copyOfRange(run, 5000, 5100), inside.array());
	}

	@Test
	public void shootAndViewIsRefused() throws Exception {
		connect();
		menu.findViewById(R.id.imageButton2).performClick();
		assertEquals("EXFAT not support", ShadowToast.getTextOfLatestToast());
	}
}
