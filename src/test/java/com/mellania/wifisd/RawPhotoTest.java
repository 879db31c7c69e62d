/*
 * Serves a FAT32 image that sits behind an MBR and opens PHOTO.NEF in the photo viewer, expecting
 * it shown at 640, the width of the JPEG inside the RAW. It then checks that the app's copy
 * WiFi@SD/_PHOTO.jpg in external storage holds exactly that embedded JPEG, taken from the file
 * read back out of the image.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RawPhotoTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rawPhotoShowsItsEmbeddedJpeg() throws Exception {
		// With true for both flags, the volume is FAT32 and begins at sector 2048, after an MBR
		// partition entry.
		File image = SampleCard.make(tmp.newFile("card.img"), true, true);
		try (CardStandIn card = new CardStandIn(image).start()) {
			PhotoViewer viewer = CardPhotos.open("PHOTO.NEF");
			assertTrue("embedded JPEG shown", CardPhotos.shows(viewer, "PHOTO.NEF", 640));
			byte[] raw = SampleCard.read(image, "DCIM/100MEDIA/PHOTO.NEF");
			File copy = new File(Environment.getExternalStorageDirectory(), "WiFi@SD/_PHOTO.jpg");
			// nef() writes the JPEG at offset 384 * 1024 and ends the file with it, so this range
			// is exactly the embedded JPEG.
			assertArrayEquals(Arrays.copyOfRange(raw, 384 * 1024, raw.length), Files.readAllBytes(copy.toPath()));
		}
	}
}
