/*
 * Opens a sample-card photo in PhotoViewer through the CardPhotos steps, pages forward and back,
 * then takes the card away while the next photo loads. The bitmap width tells which photo is
 * shown, and whether it is the whole image: 160 for the small JFIF photo and 640 for the EXIF
 * photo. After the card closes, the test waits up to a minute for the progress bar to hide and
 * checks that no copy of the photo was left in the phone's WiFi@SD folder.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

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
public class CardPhotoTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cardPhotoShowsThenNextAndPrevious() throws Exception {
		try (CardStandIn card = new CardStandIn(SampleCard.make(tmp.newFile("card.img"), false, false)).start()) {
			PhotoViewer viewer = CardPhotos.open("SMALL.JPG");
			assertTrue("first photo", CardPhotos.shows(viewer, "SMALL.JPG", 160));
			viewer.findViewById(R.id.photo_next).performClick();
			// EXIF_II.JPG shows at its full 640 width, not as its 80-wide EXIF thumbnail.
			assertTrue("next photo", CardPhotos.shows(viewer, "EXIF_II.JPG", 640));
			viewer.findViewById(R.id.photo_previous).performClick();
			assertTrue("previous photo", CardPhotos.shows(viewer, "SMALL.JPG", 160));

			// the card goes away while the next photo loads: the load ends and leaves no partial copy
			card.close();
			viewer.findViewById(R.id.photo_next).performClick();
			View bar = viewer.findViewById(R.id.photo_progress);
			assertTrue("load ended", Host.waitFor(60000, () -> bar.getVisibility() == View.GONE));
			// The viewer keeps its copies in WiFi@SD under the photo's name with a leading
			// underscore.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "WiFi@SD/_EXIF_II.JPG").exists());
		}
	}
}
