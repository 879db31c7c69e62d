/*
 * Checks a photo from the phone's own WiFi@SD folder. The test opens it from LocalStorageBrowser,
 * confirms that PhotoViewer shows it at its real width, and confirms that previous then next steps
 * through the folder listing. It also checks that the browser stays on that folder afterwards.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.StorageVolumeBuilder;

import cardstub.SampleCard;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotoTest {

	@Test
	public void phoneStoragePhotoOpensInTheViewer() throws Exception {
		// Robolectric lists no storage volume, so a mounted primary volume on the external storage
		// folder is added for the app to find.
		File storage = Environment.getExternalStorageDirectory();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("primary", storage, "Phone", Process.myUserHandle(), "mounted").build());
		File folder = new File(storage, "WiFi@SD");
		folder.mkdirs();
		// The two JPEGs are 200 and 120 pixels wide, so the viewer's bitmap width shows which one
		// is on screen.
		Files.write(new File(folder, "LOCAL.JPG").toPath(), SampleCard.jpeg(200, 100, 0x20A020));
		Files.write(new File(folder, "NEXT.JPG").toPath(), SampleCard.jpeg(120, 100, 0x2020A0));
		// The TRIP subfolder gives the listing an entry that is not a photo.
		new File(folder, "TRIP").mkdir();

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.imageButton4).performClick();
		LocalStorageBrowser browser = Host.startNext(LocalStorageBrowser.class);
		ListView list = (ListView) browser.findViewById(R.id.local_fileListView);
		// Positions 1 and 2 are read as the two photos; the test does not fix their order, so
		// later checks accept either one.
		String first = ((File) list.getItemAtPosition(1)).getName(), second = ((File) list.getItemAtPosition(2)).getName();
		// A click on position 1 asks for PhotoViewer on the photo listed first.
		list.performItemClick(null, 1, 1);
		PhotoViewer viewer = Host.startNext(PhotoViewer.class);

		ImageView photo = (ImageView) viewer.findViewById(R.id.photo);
		// If LOCAL.JPG is listed first the bitmap is 200 wide, otherwise 120.
		assertEquals(first.equals("LOCAL.JPG") ? 200 : 120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		assertEquals(first, viewer.getTitle().toString());

		// previous lands on the folder listed first, and next still steps on from the photo
		viewer.findViewById(R.id.photo_previous).performClick();
		// Idling after each click lets the viewer finish its posted work before the next step.
		Host.waitFor(0, () -> true);
		viewer.findViewById(R.id.photo_next).performClick();
		Host.waitFor(0, () -> true);
		// Previous then next ends on the second photo rather than back on the first.
		assertEquals(second, viewer.getTitle().toString());
		// the browser stays on its folder, as its list shows
		browser.findViewById(R.id.local_button_photo).performClick();
		// The title still ends with the folder name and the Photos tab after the tab is clicked
		// again.
		assertTrue(browser.getTitle().toString().endsWith("WiFi@SD [Photos]"));
	}
}
