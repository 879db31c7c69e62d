package com.mellania.wifisd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aVideoToDownloadIsFetchedByVideoPlayerThenItsLocalCopyPlays() throws Exception {
		File image = SampleCard.make(tmp.newFile("card.img"), false, false);
		byte[] avi = SampleCard.read(image, "DCIM/100MEDIA/CLIP.AVI");
		try (CardStandIn card = new CardStandIn(image).start()) {
			SDBrowser b = MediaFolder.open(R.id.button_video, "CLIP.AVI");
			MediaFolder.tap(b, "CLIP.AVI");
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs everything queued on the main looper, so the work the click posted has run
			// before the next started activity is taken.
			shadowOf(Looper.getMainLooper()).idle();
			VideoPlayer player = Host.startNext(VideoPlayer.class);
			// Waits up to 30 s for the player to call finish.
			assertTrue(Host.waitFor(30000, player::isFinishing));
			File copy = new File(Environment.getExternalStorageDirectory(), "WiFi@SD/CLIP.AVI");
			assertArrayEquals(avi, Files.readAllBytes(copy.toPath()));
			assertViewerGets(avi);

			// As on a phone, where an app targeting API 24 or later may not hand out file:// URIs.
			StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
			MediaFolder.tap(b, "CLIP.AVI");
			assertViewerGets(avi);
			// assertSame shows that no new alert appeared, so an intact local copy is played
			// without asking again.
			assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

			// avi() is 20480 bytes long, so 10 zero bytes make a copy that no longer matches the
			// card's file.
			Files.write(copy.toPath(), new byte[10]);
			MediaFolder.tap(b, "CLIP.AVI");
			// The check comes right after the tap, so the bad copy must be deleted within the
			// tap's handling.
			assertFalse(copy.exists());
			assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	private static void assertViewerGets(byte[] data) throws Exception {
		// Each call takes the next activity intent that Robolectric recorded, so this checks the
		// start caused by the latest tap.
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		// The bytes are read through the content resolver, so the URI must be one it can open, and
		// they must equal the card's file.
		assertArrayEquals(data, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(viewer.getData()).readAllBytes());
	}
}
