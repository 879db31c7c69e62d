/*
 * Builds a card image with SONG.MP3, a copy named TUNE.MP3, and a SUB folder of two empty tracks,
 * and registers 1-second media for the URLs the player opens. It then drives the music tab through
 * four cases. Tapping a song starts it, and its end starts the next one. Next after the last song
 * stops playback. A folder opened during play contributes no track when the song ends.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import java.io.File;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSongPlaysItsEndPlaysTheNextAndNextPastTheListStops() throws Exception {
		File image = SampleCard.make(tmp.newFile("card.img"), false, false);
		// TUNE.MP3 gets SONG.MP3's bytes, which gives the folder a second playable track.
		SampleCard.addFile(image, "DCIM/100MEDIA/TUNE.MP3", SampleCard.read(image, "DCIM/100MEDIA/SONG.MP3"));
		for (String name : new String[] { "SUB/X.MP3", "SUB/Y.MP3" })
			SampleCard.addFile(image, "DCIM/100MEDIA/" + name, new byte[10]);
		// Each registered source gets a 1000 ms duration and no preparation delay; X.MP3 gets no
		// media info.
		for (String name : new String[] { "SONG.MP3", "TUNE.MP3", "Y.MP3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/" + name), new ShadowMediaPlayer.MediaInfo(1000, 0));
		try (CardStandIn card = new CardStandIn(image).start()) {
			SDBrowser b = MediaFolder.open(R.id.button_music, "TUNE.MP3");
			String title = b.getTitle().toString();
			// Tapping a song starts it: the title gains the file name, the music button shows
			// pause, and the video button shows next.
			MediaFolder.tap(b, "SONG.MP3");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(title + "/SONG.MP3", b.getTitle().toString());
			assertEquals(R.drawable.media_pause, image(b, R.id.button_music));
			assertEquals(R.drawable.media_next, image(b, R.id.button_video));
			ListView list = b.findViewById(R.id.fileListView);
			TextView row = list.getChildAt(MediaFolder.find("SONG.MP3")).findViewById(R.id.filename);
			// The playing row's name turns red.
			assertEquals(Color.RED, row.getCurrentTextColor());

			// Advancing the looper by 1.5 seconds passes the 1000 ms song, so its end starts
			// TUNE.MP3.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals(title + "/TUNE.MP3", b.getTitle().toString());

			// Next on the last song stops play: the title returns to the folder and the video
			// button gets back its own icon.
			b.findViewById(R.id.button_video).performClick();
			assertEquals(title, b.getTitle().toString());
			assertEquals(R.drawable.browse_video2, image(b, R.id.button_video));

			// a folder tapped while a song plays: the song's end plays none of the folder's tracks
			MediaFolder.tap(b, "SONG.MP3");
			MediaFolder.tap(b, "SUB");
			// The SUB listing loads in the background, so the test polls until Y.MP3 appears.
			assertTrue(Host.waitFor(20000, () -> MediaFolder.find("Y.MP3") >= 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			// After another 1.5 seconds the title ends in no track name, so Y.MP3 was not started
			// even though it has media info.
			assertFalse(b.getTitle().toString(), b.getTitle().toString().endsWith(".MP3"));
		}
	}

	/**
	 * Resource id that the button's current drawable was created from, read through its shadow.
	 */
	private static int image(SDBrowser b, int id) {
		return shadowOf(((ImageButton) b.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
