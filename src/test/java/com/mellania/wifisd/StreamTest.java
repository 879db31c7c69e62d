package com.mellania.wifisd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import com.quavania.android.aws.service.HTTPService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theTappedSongIsServedWholeAndFromARangeStart() throws Exception {
		File image = SampleCard.make(tmp.newFile("card.img"), false, false);
		// mp3() builds 10 + 12 * 417 = 5014 bytes, so the expected Content-Range below is "bytes
		// 1000-5013/5014".
		byte[] song = SampleCard.read(image, "DCIM/100MEDIA/SONG.MP3");
		try (CardStandIn card = new CardStandIn(image).start()) {
			SDBrowser b = MediaFolder.open(R.id.button_music, "SONG.MP3");
			// Robolectric records started services instead of running them. Building the service
			// from that recorded intent and calling create() runs its onCreate inside the test.
			ServiceController<HTTPService> service = Robolectric.buildService(HTTPService.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
			MediaFolder.tap(b, "SONG.MP3");

			HttpURLConnection whole = get(null);
			assertEquals(200, whole.getResponseCode());
			assertArrayEquals(song, whole.getInputStream().readAllBytes());

			// An open-ended range asks for everything from byte 1000 to the end of the file.
			HttpURLConnection part = get("bytes=1000-");
			assertEquals(206, part.getResponseCode());
			assertEquals("bytes 1000-" + (song.length - 1) + "/" + song.length, part.getHeaderField("Content-Range"));
			assertArrayEquals(Arrays.copyOfRange(song, 1000, song.length), part.getInputStream().readAllBytes());
			service.destroy();
		}
	}

	/**
	 * Opening the connection sends nothing yet; the request goes out on the first getResponseCode
	 * call. A null range adds no header, so the whole file is asked for.
	 */
	private static HttpURLConnection get(String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTPService.PORT + "/SONG.MP3").openConnection();
		if (range != null)
			c.setRequestProperty("Range", range);
		return c;
	}
}
