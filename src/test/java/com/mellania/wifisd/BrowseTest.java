package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.util.FileDisk;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** SDBrowser on the sample card: pages and folders, thumbnails, card updates, About. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File image;
	/**
	 * Shared by every test and closed only once, after the last one.
	 */
	static CardStandIn card;
	/**
	 * Null until the first open(); it stays non-null for the rest of the class.
	 */
	static MainMenu menu;

	@AfterClass
	public static void stop() {
		card.close();
	}

	/** Logs in once for the class (one card session), then taps MainMenu's first button. */
	static SDBrowser open() throws Exception {
		// Tests may run in any order, so the setup belongs to whichever test calls open() first.
		if (menu == null) {
			image = SampleCard.make(tmp.newFile("card.img"), false, false);
			FileDisk disk = new FileDisk(image, false);
			FatFileSystem fs = FatFileSystem.read(disk, false);
			de.waldheinz.fs.FsDirectory media = fs.getRoot().getEntry("DCIM").getDirectory().getEntry("100MEDIA").getDirectory();
			// EMPTY gives a folder with no entries for the "[empty]" title; .HIDDEN is never among
			// the expected rows, so dot-named folders stay out of the list.
			media.addDirectory("EMPTY");
			media.addDirectory(".HIDDEN");
			fs.close();
			disk.close();
			card = new CardStandIn(image).start();
			menu = Robolectric.buildActivity(MainMenu.class).setup().get();
			assertTrue(Host.waitFor(30000, () -> KTCWiFiSD.sdCard.isFileSystemReady()));
			// The condition never holds, so this call only pauses for the timeout.
			Host.waitFor(1000, () -> false); // the root listing finishes
		}
		// Each call taps again, so each test works in its own SDBrowser that starts back in /DCIM.
		menu.findViewById(R.id.imageButton1).performClick();
		// MainMenu records the intent with the instrumentation of the test that built it
		Object instrumentation = Shadow.extract(ReflectionHelpers.getField(menu, "mInstrumentation"));
		Intent intent = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
		assertEquals(SDBrowser.class.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so SDBrowser gets whatever MainMenu put in it.
		SDBrowser b = Robolectric.buildActivity(SDBrowser.class, intent).setup().get();
		Host.waitFor(1000, () -> false);
		return b;
	}

	/**
	 * Reads only the child views currently laid out, in display order, so rows scrolled off screen
	 * are not included.
	 */
	static List<String> rows(SDBrowser b) {
		ListView lv = b.findViewById(R.id.fileListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.filename)).getText().toString());
		return names;
	}

	static void enter(SDBrowser b, String name, String title) throws Exception {
		ListView lv = b.findViewById(R.id.fileListView);
		// The name must be listed: a missing one gives -1 and no child view to click.
		int i = rows(b).indexOf(name);
		lv.performItemClick(lv.getChildAt(i), i, i);
		// Entering a folder is asynchronous, so the title is polled until it names the new path.
		assertTrue(title, Host.waitFor(10000, () -> b.getTitle().toString().equals(title)));
	}

	static void back(SDBrowser b) throws Exception {
		// Calls the activity's key handler directly, then pauses for the list to update.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitFor(300, () -> false);
	}

	@Test
	public void pagesListFoldersFirstAndBackClimbsOut() throws Exception {
		SDBrowser b = open();
		assertEquals("SD card /DCIM [Photos]", b.getTitle().toString());
		assertEquals(Arrays.asList("100MEDIA"), rows(b));
		enter(b, "100MEDIA", "SD card /DCIM /100MEDIA [Photos]");
		// Folders come before files, and the dot-named .HIDDEN folder is not shown.
		assertEquals(Arrays.asList("EMPTY", "SMALL.JPG", "EXIF_II.JPG", "EXIF_MM.JPG", "PHOTO.NEF"), rows(b));
		int[] pages = { R.id.button_music, R.id.button_video, R.id.button_others };
		String[] titles = { "Music", "Videos", "Other" };
		// Each page keeps the folder rows and shows only its own file types, so EMPTY stays first
		// on every page.
		List<?>[] lists = { Arrays.asList("EMPTY", "SONG.MP3"), Arrays.asList("EMPTY", "CLIP.MP4", "CLIP.AVI"),
				Arrays.asList("EMPTY", "NOTES.TXT") };
		for (int i = 0; i < 3; i++) {
			b.findViewById(pages[i]).performClick();
			Host.waitFor(300, () -> false);
			assertEquals("SD card /DCIM /100MEDIA [" + titles[i] + "]", b.getTitle().toString());
			assertEquals(lists[i], rows(b));
		}
		// Goes back to the Photos page so the titles below end in "[Photos]".
		b.findViewById(R.id.button_photo).performClick();
		enter(b, "EMPTY", "SD card /DCIM /100MEDIA /EMPTY [Photos] [empty]");
		back(b);
		assertEquals("SD card /DCIM /100MEDIA [Photos]", b.getTitle().toString());
		back(b);
		assertEquals("SD card /DCIM [Photos]", b.getTitle().toString());
		back(b);
		assertEquals("SD card / [Photos]", b.getTitle().toString());
		assertTrue(rows(b).contains("DCIM"));
		// Back at the root finishes the activity instead of climbing further.
		back(b);
		assertTrue(b.isFinishing());

		// A new SDBrowser opens in /DCIM again, not in the last folder visited.
		SDBrowser again = open();
		assertEquals("SD card /DCIM [Photos]", again.getTitle().toString());
		leave(again);
	}

	/**
	 * Leaves through the action menu item and checks that the activity finishes.
	 */
	static void leave(SDBrowser b) {
		shadowOf(b).clickMenuItem(R.id.action_menu);
		assertTrue(b.isFinishing());
	}

	/**
	 * Searches the adapter's static name-to-bitmap cache, which outlives each activity; returns
	 * null until the thumbnail has been decoded.
	 */
	static Bitmap thumb(String name) {
		for (Map.Entry<FsDirectoryEntry, Bitmap> e : FileListViewAdapter.fsToBmp.entrySet())
			if (e.getKey().getName().equals(name))
				return e.getValue();
		return null;
	}

	static View row(SDBrowser b, String name) {
		return ((ListView) b.findViewById(R.id.fileListView)).getChildAt(rows(b).indexOf(name));
	}

	/**
	 * Compares constant states, because each getDrawable call yields a separate drawable for the
	 * same resource.
	 */
	static void assertIcon(SDBrowser b, String name, int icon) {
		ImageView v = row(b, name).findViewById(R.id.thumb);
		assertEquals(name, b.getDrawable(icon).getConstantState(), v.getDrawable().getConstantState());
	}

	@Test
	public void photoRowsShowTheCardsThumbnailsOtherRowsTheirIcon() throws Exception {
		SDBrowser b = open();
		enter(b, "100MEDIA", "SD card /DCIM /100MEDIA [Photos]");
		assertTrue(Host.waitFor(30000, () -> thumb("SMALL.JPG") != null && thumb("EXIF_II.JPG") != null
				&& thumb("EXIF_MM.JPG") != null));
		assertEquals(160, thumb("SMALL.JPG").getWidth()); // the small JFIF photo whole
		assertEquals(80, thumb("EXIF_II.JPG").getWidth()); // the EXIF thumbnails, not the 640-wide photos
		assertEquals(80, thumb("EXIF_MM.JPG").getWidth());
		assertIcon(b, "PHOTO.NEF", R.drawable.browse_btn_raw);
		TextView size = row(b, "PHOTO.NEF").findViewById(R.id.filesize);
		// The expected size is whole kilobytes over 1024, formatted to at most two decimals; for
		// example, 1,600,000 bytes gives 1562 KB, which is 1.5254 and shows as "1.53MB".
		int kb = SampleCard.read(image, "DCIM/100MEDIA/PHOTO.NEF").length / 1024;
		assertTrue(Host.waitFor(5000, () -> size.getText().length() > 0));
		assertEquals(new DecimalFormat("#.##").format(kb / 1024.0) + "MB", size.getText().toString());
		int[] pages = { R.id.button_music, R.id.button_video, R.id.button_others };
		String[] files = { "SONG.MP3", "CLIP.MP4", "NOTES.TXT" };
		int[] icons = { R.drawable.browse_btn2, R.drawable.browse_btn3, R.drawable.browse_btn5 };
		for (int i = 0; i < 3; i++) {
			b.findViewById(pages[i]).performClick();
			Host.waitFor(300, () -> false);
			assertIcon(b, files[i], icons[i]);
		}
		leave(b);
	}

	@Test
	public void newDataInTheCardRereadsTheFileSystem() throws Exception {
		SDBrowser b = open();
		List<Integer> heard = new ArrayList<Integer>();
		// A main-looper handler records every message the card sends, so the update can be
		// awaited.
		KTCWiFiSD.sdCard.addFileHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		});
		SampleCard.addFile(image, "DCIM/NEW.TXT", "new".getBytes());
		assertTrue(Host.waitFor(30000, () -> heard.contains(KTCWiFiSD.FILE_MSG_DATA_UPDATED)));
		leave(b);
		b = open();
		b.findViewById(R.id.button_others).performClick();
		Host.waitFor(300, () -> false);
		// After the reread, the Other page lists the folder first, then the new file.
		assertEquals(Arrays.asList("100MEDIA", "NEW.TXT"), rows(b));
		leave(b);
	}

	@Test
	public void aboutOpensFromTheMenu() throws Exception {
		SDBrowser b = open();
		shadowOf(b).clickMenuItem(R.id.action_about);
		// The About item opens an AboutDialog and shows it at once.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		leave(b);
	}
}
