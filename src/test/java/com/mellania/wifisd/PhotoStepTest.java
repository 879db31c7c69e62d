/*
 * Builds a FAT16 sample image and adds a text file in a new SUB folder beside the photos. It
 * serves the image through CardStandIn and opens the photo viewer on SMALL.JPG. It then presses
 * previous and next and expects EXIF_II.JPG to be shown.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertTrue;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Previous from the first photo lands on a folder, listed before the photos: next still works. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStepTest {
	/**
	 * A class rule makes one temporary folder for the whole class and deletes it after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void steppingOntoAFolderKeepsNextWorking() throws Exception {
		// With false for both flags, the image holds a FAT16 volume that starts at sector 0 with
		// no MBR.
		File image = SampleCard.make(tmp.newFile("card.img"), false, false);
		// SampleCard.put adds any directory on the path that is missing, so this creates SUB as
		// well as the file.
		SampleCard.addFile(image, "DCIM/100MEDIA/SUB/X.TXT", "x".getBytes());
		try (CardStandIn card = new CardStandIn(image).start()) {
			PhotoViewer viewer = CardPhotos.open("SMALL.JPG");
			// 160 here and 640 below are the widths that SampleCard.make gives SMALL.JPG and
			// EXIF_II.JPG.
			assertTrue("first photo", CardPhotos.shows(viewer, "SMALL.JPG", 160));
			viewer.findViewById(R.id.photo_previous).performClick();
			viewer.findViewById(R.id.photo_next).performClick();
			assertTrue("next photo", CardPhotos.shows(viewer, "EXIF_II.JPG", 640));
		}
	}
}
