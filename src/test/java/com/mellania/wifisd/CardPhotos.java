package com.mellania.wifisd;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Photo tests' steps: log in to the card, browse to DCIM/100MEDIA, open a photo, read the shown one. */
class CardPhotos {
	/** Starts MainMenu and waits until it has logged in and the card's file system is read. */
	static MainMenu logIn() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertTrue("card read", Host.waitFor(90000, () -> KTCWiFiSD.sdCard.isFileSystemReady()));
		return menu;
	}

	/** From MainMenu through SDBrowser to DCIM/100MEDIA, then taps the photo. */
	static PhotoViewer open(String photo) throws Exception {
		logIn().findViewById(R.id.imageButton1).performClick();
		SDBrowser browser = Host.startNext(SDBrowser.class);
		assertTrue("DCIM listed", Host.waitFor(20000, () -> index("DCIM") >= 0 || index("100MEDIA") >= 0));
		if (index("DCIM") >= 0)
			tap(browser, "DCIM");
		tap(browser, "100MEDIA");
		tap(browser, photo);
		return Host.startNext(PhotoViewer.class);
	}

	static void tap(SDBrowser browser, String name) throws Exception {
		assertTrue(name + " listed", Host.waitFor(20000, () -> index(name) >= 0));
		((ListView) browser.findViewById(R.id.fileListView)).performItemClick(null, index(name), 0);
	}

	static int index(String name) {
		for (int i = 0; i < SDBrowser.currentEntries.size(); i++)
			if (SDBrowser.currentEntries.get(i).getName().equals(name))
				return i;
		return -1;
	}

	/** Waits until the viewer shows a photo of this width under this title. */
	static boolean shows(PhotoViewer viewer, String title, int width) throws Exception {
		return Host.waitFor(30000, () -> {
			ImageView photo = (ImageView) viewer.findViewById(R.id.photo);
			Bitmap b = photo.getDrawable() == null ? null : ((BitmapDrawable) photo.getDrawable()).getBitmap();
			return b != null && b.getWidth() == width && title.equals(viewer.getTitle().toString());
		});
	}
}
