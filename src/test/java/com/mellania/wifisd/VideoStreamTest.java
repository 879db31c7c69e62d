package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aVideoWithMoovUpFrontGoesToTheViewerAsAStream() throws Exception {
		try (CardStandIn card = new CardStandIn(SampleCard.make(tmp.newFile("card.img"), false, false)).start()) {
			MediaFolder.tap(MediaFolder.open(R.id.button_video, "CLIP.MP4"), "CLIP.MP4");
			// A one-element array lets the lambda store the intent it polled, since a lambda can
			// only capture effectively final locals.
			Intent[] viewer = new Intent[1];
			// Every poll takes the next recorded activity start, and the first non-null one is
			// kept for the checks below.
			assertTrue(Host.waitFor(30000, () -> (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
			assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
			assertEquals("http://localhost:8080/CLIP.MP4", viewer[0].getDataString());
			assertEquals("video/*", viewer[0].getType());
		}
	}
}
