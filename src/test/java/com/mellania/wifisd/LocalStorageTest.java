/*
 * Tests LocalStorageBrowser, opened from MainMenu's fourth button, and the folders dialog behind
 * the action_edit_local_path menu item. setUp adds a mounted primary volume, creates the WiFi@SD
 * folder and builds MainMenu before each test. The helpers write files under that folder, open the
 * browser, work the folders dialog's popup and confirmation dialogs, and check that three things
 * agree: the localPath preference, the folder on disk, and WiFiSDManager's private folder field.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import cardstub.SampleCard;

import com.galtalin.wifisd.api.WiFiSDManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.StorageVolumeBuilder;

/** MainMenu's fourth button (the phone's own files) and its download folder menu item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalStorageTest {
	/**
	 * ext is the emulated external storage root and home is WiFi@SD under it; every file a test
	 * writes goes under home.
	 */
	File ext = Environment.getExternalStorageDirectory(), home = new File(ext, "WiFi@SD");
	/**
	 * Built afresh in setUp for each test.
	 */
	MainMenu menu;

	@Before
	public void setUp() {
		// a phone has its primary volume; the host lists none
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("primary", ext, "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		// mkdirs leaves an existing folder as it is.
		home.mkdirs();
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	/**
	 * Each tab lists the subfolder first and then only its own kind of file; the thumbnails are
	 * read back from the rendered rows.
	 */
	@Test
	public void pagesFolderThumbnailsAndPhoto() throws Exception {
		new File(home, "sub").mkdir();
		write("a.jpg", SampleCard.jpeg(80, 80, 0x20C040)); // JFIF: green
		write("b.jpg", SampleCard.exifJpeg(true)); // EXIF, Intel and Motorola: orange thumbnails
		write("c.jpg", SampleCard.exifJpeg(false));
		for (String n : new String[] { "song.mp3", "clip.mp4", "notes.txt" })
			write(n, new byte[10]);
		LocalStorageBrowser browser = open();
		ListView list = browser.findViewById(R.id.local_fileListView);
		String[][] pages = { { "a.jpg", "b.jpg", "c.jpg" }, { "song.mp3" }, { "clip.mp4" }, { "notes.txt" } };
		int[] buttons = { R.id.local_button_photo, R.id.local_button_music, R.id.local_button_video, R.id.local_button_others };
		// Going from p = 3 down to 0 leaves the list on the Photos tab, which the thumbnail and
		// click checks below rely on.
		for (int p = 3; p >= 0; p--) {
			browser.findViewById(buttons[p]).performClick();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < list.getCount(); i++)
				names.add(name(list, i));
			// sub comes first on every tab; the other names are sorted before comparing, so their
			// listed order does not matter.
			assertEquals("sub", names.remove(0));
			Collections.sort(names);
			assertEquals(Arrays.asList(pages[p]), names);
		}
		// Rows 1 to 3 hold the three photos; each thumbnail's pixel at (40, 40) is sampled.
		for (int i = 1; i <= 3; i++) {
			Bitmap bmp = ((BitmapDrawable) ((ImageView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.thumb)).getDrawable()).getBitmap();
			int px = bmp.getPixel(40, 40), red = Color.red(px), green = Color.green(px);
			// a.jpg needs green above 150 and red below 80; the EXIF files need red above 180 and
			// green below 180. The row's name is the assertion message, so it shows which
			// thumbnail failed.
			assertTrue(name(list, i), name(list, i).equals("a.jpg") ? green > 150 && red < 80 : red > 180 && green < 180);
		}
		// Row 0 is sub; opening it gives an empty list and "[empty]" in the title.
		shadowOf(list).performItemClick(0);
		assertTrue(browser.getTitle().toString().endsWith("sub [Photos] [empty]"));
		assertEquals(0, list.getCount());
		// Back in the browser goes up to WiFi@SD instead of closing the browser.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.getTitle().toString().endsWith("WiFi@SD [Photos]"));
		// The scan starts past the folder row at 0 and looks for a.jpg, since the photo order is
		// not fixed.
		int a = 1;
		while (!name(list, a).equals("a.jpg"))
			a++;
		shadowOf(list).performItemClick(a);
		Intent viewer = shadowOf(browser).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets type 1 and the photo's full path under home.
		assertEquals(1, viewer.getIntExtra("type", 0));
		assertEquals(new File(home, "a.jpg").getPath(), viewer.getStringExtra("filename"));
	}

	@Test
	public void videoOpensInViewerWithContentUri() throws Exception {
		write("clip.mp4", new byte[10]);
		LocalStorageBrowser browser = open();
		browser.findViewById(R.id.local_button_video).performClick();
		shadowOf((ListView) browser.findViewById(R.id.local_fileListView)).performItemClick(0);
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The path is relative to external storage, and the @ in WiFi@SD is percent-encoded as
		// %40.
		assertEquals("content://com.mellania.wifisd.fileprovider/external/WiFi%40SD/clip.mp4", view.getDataString());
		assertEquals("video/*", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void addRenameDeleteFolderMovesLocalPath() throws Exception {
		// Opens the folders dialog from MainMenu's options menu.
		shadowOf(menu).clickMenuItem(R.id.action_edit_local_path);
		Dialog folders = ShadowDialog.getLatestDialog();
		folders.findViewById(R.id.folder_add).performClick();
		// Creating the folder trip also moves localPath to WiFi@SD/trip.
		confirm(R.id.new_folder_edit, "trip");
		assertLocalPath("WiFi@SD/trip");
		// A file inside the folder shows that the rename moves its contents along.
		write("trip/x.jpg", new byte[10]);
		edit(folders, R.id.action_rename);
		confirm(R.id.rename_folder_edit, "trip2");
		assertTrue(new File(home, "trip2/x.jpg").exists());
		assertLocalPath("WiFi@SD/trip2");
		edit(folders, R.id.action_delete);
		// Field 0 means the delete confirmation has nothing to fill, so only its positive button
		// is pressed.
		confirm(0, null);
		assertFalse(new File(home, "trip2").exists());
		// After the delete, localPath falls back to WiFi@SD itself.
		assertLocalPath("WiFi@SD");
	}

	@Test
	public void foldersDialogOpensWhenItsFolderCannotBeListed() throws Exception {
		// delete removes the empty folder so that a plain file can take its name.
		home.delete();
		new FileOutputStream(home).close(); // a file in the folder's place: listFiles gives null
		shadowOf(menu).clickMenuItem(R.id.action_edit_local_path);
		// The dialog must still open and show even when its folder cannot be listed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof FoldersDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Opens the browser from MainMenu's fourth button and returns the LocalStorageBrowser that was
	 * started.
	 */
	LocalStorageBrowser open() throws Exception {
		menu.findViewById(R.id.imageButton4).performClick();
		return Host.startNext(LocalStorageBrowser.class);
	}

	/**
	 * name may include a subfolder, which must already exist under home.
	 */
	void write(String name, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(home, name))) {
			out.write(data);
		}
	}

	/**
	 * Name of the File at list position i.
	 */
	static String name(ListView list, int i) {
		return ((File) list.getItemAtPosition(i)).getName();
	}

	/** Long-clicks the first folder in the dialog and picks an item of its popup menu. */
	static void edit(Dialog folders, int item) {
		// Position 1 is taken as the first folder's row, and the long-click listener is called
		// directly with it.
		ListView list = folders.findViewById(R.id.fileListView);
		list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 1);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called with the item found by id, as a tap on that item
		// would be.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/**
	 * Fills the field of the latest AlertDialog with text unless field is 0, presses its positive
	 * button, and idles the main looper so the posted work finishes.
	 */
	static void confirm(int field, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (field != 0)
			((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the localPath preference and that the folder exists under ext. Through reflection it
	 * also checks that WiFiSDManager's default instance holds the same path in its private folder
	 * field.
	 */
	void assertLocalPath(String path) throws Exception {
		assertEquals(path, PreferenceManager.getDefaultSharedPreferences(menu).getString("localPath", null));
		assertTrue(new File(ext, path).isDirectory());
		Field folder = WiFiSDManager.class.getDeclaredField("folder");
		folder.setAccessible(true);
		assertEquals(path, folder.get(WiFiSDManager.defaultWiFiSDManager()));
	}
}
