/*
 * Tests downloading from the card to the phone in one long test that shares a card session and one
 * WiFi@SD folder, so its steps run in order. It builds the card image with a subfolder and a
 * fragmented BIG.BIN, and gives StorageManager a mounted primary volume at the external storage
 * directory. It then logs in, browses to DCIM/100MEDIA and opens Downloader from SDBrowser's
 * select item. download() clears the checks with the back button, checks the named rows and starts
 * the copy. It also records each percentage the dialog's indicator shows into the static list,
 * then waits for the completion text.
 */
package com.mellania.wifisd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** SDBrowser's select item, Downloader's checks and LoadingDialog's copies to the phone, with their progress. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Path of the sample photo folder on the card, with a trailing slash so names can be appended.
	 */
	static final String DIR = "DCIM/100MEDIA/";
	/** The percentages that the latest download's dialog showed, in order. */
	static List<Integer> shown = new ArrayList<Integer>();

	@Test
	public void checkedFilesAreCopiedRawAsItsJpegAndNothingCheckedPrompts() throws Exception {
		File image = SampleCard.make(tmp.newFile("card.img"), false, false);
		// Gives 100MEDIA a subfolder, so a folder row is there to check for its hidden checkbox.
		SampleCard.addFile(image, DIR + "OLD/A.JPG", SampleCard.jpeg(8, 8, 0));
		// BIG.BIN: 300 KB whose clusters lie in three runs, each grown past a cluster of another file.
		byte[] big = new byte[300 * 1024];
		// A fixed seed makes BIG.BIN's content the same on every run.
		new Random(7).nextBytes(big);
		for (int kb = 100; kb <= 300; kb += 100) {
			SampleCard.addFile(image, "GAP" + kb + ".BIN", new byte[1]);
			// The three rounds leave BIG.BIN at 102400, 204800 and 307200 bytes; the last is the
			// whole array that the final check compares against.
			SampleCard.addFile(image, DIR + "BIG.BIN", Arrays.copyOf(big, kb * 1024));
		}
		File ext = Environment.getExternalStorageDirectory();
		File local = new File(ext, "WiFi@SD");
		StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", ext, "Phone", Process.myUserHandle(), "mounted").build());
		try (CardStandIn card = new CardStandIn(image).start()) {
			MainMenu m = Robolectric.buildActivity(MainMenu.class).setup().get();
			assertTrue(Host.waitFor(30000, () -> KTCWiFiSD.sdCard.isFileSystemReady()));
			m.findViewById(R.id.imageButton1).performClick();
			SDBrowser b = Host.startNext(SDBrowser.class);
			ListView list = b.findViewById(R.id.fileListView);
			assertTrue(Host.waitFor(20000, () -> {
				// Missing names give -1, so max picks whichever folder is listed, and each poll
				// descends one level until SMALL.JPG appears.
				int i = Math.max(names().indexOf("DCIM"), names().indexOf("100MEDIA"));
				if (i >= 0)
					list.performItemClick(null, i, i);
				return names().contains("SMALL.JPG");
			}));
			shadowOf(b).clickMenuItem(R.id.action_select);
			Downloader d = Host.startNext(Downloader.class);

			// A photo row shows its thumbnail, as SDBrowser's rows do.
			assertTrue(Host.waitFor(20000, () -> ((ImageView) row(d, "EXIF_II.JPG").findViewById(R.id.thumb)).getDrawable() != null));

			// Nothing checked: a folder row has no checkbox; select-all then the back button leaves none.
			assertEquals(View.INVISIBLE, box(d, "OLD").getVisibility());
			assertEquals(View.VISIBLE, box(d, "SMALL.JPG").getVisibility());
			shadowOf(d).clickMenuItem(R.id.action_select_all);
			assertTrue(box(d, "EXIF_MM.JPG").isChecked());
			d.findViewById(R.id.button_back).performClick();
			assertFalse(box(d, "EXIF_MM.JPG").isChecked());
			// Holding the latest dialog lets the check below prove that the empty download raised
			// only a toast and no new dialog.
			Dialog before = ShadowDialog.getLatestDialog();
			d.findViewById(R.id.button_download).performClick();
			assertEquals(d.getString(R.string.prompt_select), ShadowToast.getTextOfLatestToast());
			assertSame(before, ShadowDialog.getLatestDialog());

			// Two files: copied as they are on the card, each told to the media scanner.
			Dialog dialog = download(d, "SMALL.JPG", "EXIF_II.JPG");
			TextView indicator = dialog.findViewById(R.id.textLoadingIndicator);
			// The indicator text starts with the percentage, which reaches 100 once the copy is
			// done.
			assertTrue(indicator.getText().toString(), indicator.getText().toString().startsWith("100%"));
			for (String name : new String[] { "SMALL.JPG", "EXIF_II.JPG" }) {
				assertArrayEquals(SampleCard.read(image, DIR + name), Files.readAllBytes(new File(local, name).toPath()));
				assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(local, name).toString()));
			}
			// The Wi-Fi strength joins the percentage while the dialog is up, and stops when it goes.
			assertTrue(Host.waitFor(3000, () -> indicator.getText().toString().contains("wifi strength")));
			dialog.findViewById(R.id.buttonDismiss).performClick();
			// Overwrites the text; if it is unchanged after the pause, the updates stopped when
			// the dialog was dismissed.
			indicator.setText("gone");
			Host.waitFor(1500, () -> false);
			assertEquals("gone", indicator.getText().toString());

			// A RAW file: saved as PHOTO.jpg holding the JPEG it points to past its first 256 KB.
			download(d, "PHOTO.NEF");
			byte[] raw = SampleCard.read(image, DIR + "PHOTO.NEF");
			// The saved file holds the RAW file's bytes from offset 393216 (384 KB) to its end.
			assertArrayEquals(Arrays.copyOfRange(raw, 384 * 1024, raw.length), Files.readAllBytes(new File(local, "PHOTO.jpg").toPath()));
			assertFalse(new File(local, "PHOTO.NEF").exists());

			// A FAT file in three runs, from the other files' page: the percentage shown only rises, and ends at 100.
			b.findViewById(R.id.button_others).performClick();
			shadowOf(b).clickMenuItem(R.id.action_select);
			download(Host.startNext(Downloader.class), "BIG.BIN");
			// The last percentage is 100, and each one is at least the one before it.
			assertEquals(Integer.valueOf(100), shown.get(shown.size() - 1));
			for (int i = 1; i < shown.size(); i++)
				assertTrue(shown.toString(), shown.get(i - 1) <= shown.get(i));
			assertArrayEquals(big, Files.readAllBytes(new File(local, "BIG.BIN").toPath()));
		}
	}

	/**
	 * Reads SDBrowser's static entry list; the Downloader helpers use its order as the row order
	 * of their own list.
	 */
	static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (FsDirectoryEntry e : SDBrowser.currentEntries)
			names.add(e.getName());
		return names;
	}

	static View row(Downloader d, String name) {
		// getChildAt sees only laid-out rows, so an index from names() finds its row only while
		// that row is on screen.
		return ((ListView) d.findViewById(R.id.fileListView1)).getChildAt(names().indexOf(name));
	}

	static CheckBox box(Downloader d, String name) {
		return row(d, name).findViewById(R.id.file_selected);
	}

	/**
	 * The back button clears every check first, so exactly the named files are downloaded.
	 */
	static Dialog download(Downloader d, String... names) throws Exception {
		d.findViewById(R.id.button_back).performClick();
		for (String name : names)
			box(d, name).performClick();
		d.findViewById(R.id.button_download).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cleared before listening, so the list holds only this download's percentages.
		shown.clear();
		((TextView) dialog.findViewById(R.id.textLoadingIndicator)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence t, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence t, int start, int before, int count) {
			}

			public void afterTextChanged(Editable t) {
				// Takes the first space-separated word, for example "57%" from "57% wifi strength
				// …", and keeps only words that end in "%".
				String percent = t.toString().split(" ")[0];
				if (percent.endsWith("%"))
					shown.add(Integer.valueOf(percent.substring(0, percent.length() - 1)));
			}
		});
		TextView text = dialog.findViewById(R.id.textLoadingFile);
		// The download has ended when the file line shows the completion string.
		assertTrue(Host.waitFor(30000, () -> d.getString(R.string.download_complete).equals(text.getText().toString())));
		return dialog;
	}
}
