/*
 * Serves a sample card, logs in, taps imageButton2 and takes the PhotoViewer that this starts.
 * After a fixed three-second wait it writes a new 320x240 SHOT.JPG into the image and expects the
 * viewer to show it.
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShootAndViewTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newPhotoOnTheCardIsShown() throws Exception {
		File image = SampleCard.make(tmp.newFile("card.img"), false, false);
		try (CardStandIn card = new CardStandIn(image).start()) {
			CardPhotos.logIn().findViewById(R.id.imageButton2).performClick();
			PhotoViewer viewer = Host.startNext(PhotoViewer.class);
			// The condition is never true, so this returns only when the 3000 ms have run out.
			Host.waitFor(3000, () -> false); // the manager notes the photos already there
			// Writing the image changes its length and modification time. CardStandIn polls both
			// and then sends "new data in card" to the app.
			SampleCard.addFile(image, "DCIM/100MEDIA/SHOT.JPG", SampleCard.jpeg(320, 240, 0x2040E0));
			assertTrue("new photo shown", CardPhotos.shows(viewer, "SHOT.JPG", 320));
		}
	}
}
