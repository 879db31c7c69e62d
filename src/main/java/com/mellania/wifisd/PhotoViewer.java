package com.mellania.wifisd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtalin.wifisd.api.ReadRAW;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows one photo. Intent extra "type": 0 a card photo (processingFile), 1 a local file (extra
 * "filename" is its path), 2 Shoot & View: each new photo the card reports. A card photo is shown
 * from its copy "_" + name in the local folder, which the manager writes; a RAW photo's copy is its
 * embedded JPEG, written through writeFileTo as "_" + the .jpg name. Previous and next send 1 and 2
 * to changePhotoHandler, and every shown photo sends 3; Shoot & View has neither.
 */
public class PhotoViewer extends Activity implements View.OnClickListener {
	public static FsDirectoryEntry processingFile;
	public static Handler changePhotoHandler;
	private static PhotoViewer viewer;

	private int type;
	private FsDirectoryEntry loading;
	private File copy;
	private Handler fileHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
		viewer = this;
		MainMenu.runningActivity = this;
		type = getIntent().getIntExtra("type", 0);
		findViewById(R.id.photo_previous).setOnClickListener(this);
		findViewById(R.id.photo_next).setOnClickListener(this);
		if (type == 1) {
			ChangePhoto(getIntent().getStringExtra("filename"));
			return;
		}
		// Registered for every card photo: a RAW copy reports progress and completion here, and
		// Shoot & View hears the card's new data and the new photo's name here.
		fileHandler = new FileHandler();
		KTCWiFiSD.sdCard.addFileHandler(fileHandler);
		if (type == 0) {
			ChangePhoto(processingFile.getName());
		} else {
			findViewById(R.id.photo_controls).setVisibility(View.GONE);
			((TextView) findViewById(R.id.photo_text)).setText(R.string.photo_waiting);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fileHandler != null)
			KTCWiFiSD.sdCard.removeFileHandler(fileHandler);
		if (loading != null)
			KTCWiFiSD.sdCard.cancelFileLoading(loading);
	}

	@Override
	public void onClick(View v) {
		changePhotoHandler.sendEmptyMessage(v.getId() == R.id.photo_previous ? 1 : 2);
	}

	/**
	 * name is a local path for type 1; otherwise processingFile, already set to the card entry
	 * named, is loaded.
	 */
	public static void ChangePhoto(String name) {
		if (viewer.type == 1) {
			viewer.setTitle(new File(name).getName());
			viewer.show(new File(name));
		} else
			viewer.load(processingFile);
	}

	private void load(final FsDirectoryEntry entry) {
		loading = entry;
		String name = entry.getName();
		setTitle(name);
		final File folder = new File(Environment.getExternalStorageDirectory(),
				PreferenceManager.getDefaultSharedPreferences(this).getString("localPath", "WiFi@SD"));
		progress(0);
		if (!KTCWiFiSD.isSupportedRAWType(name)) {
			copy = new File(folder, "_" + name);
			DisplayMetrics m = getResources().getDisplayMetrics();
			KTCWiFiSD.sdCard.loadImage(entry, fileHandler, m.widthPixels, m.heightPixels);
			return;
		}
		// writeFileTo copies only the embedded JPEG; its completion comes to fileHandler.
		copy = new File(folder, "_" + ReadRAW.RAWtoJPG(name));
		final File jpeg = copy;
		new Thread() {
			public void run() {
				try {
					folder.mkdirs();
					FileOutputStream out = new FileOutputStream(jpeg);
					KTCWiFiSD.sdCard.writeFileTo(out, entry, 0, entry.getFile().getLength());
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					fileHandler.sendMessage(fileHandler.obtainMessage(KTCWiFiSD.FILE_MSG_LOADING_ERROR, entry));
				}
			}
		}.start();
	}

	private void progress(int percent) {
		ProgressBar bar = (ProgressBar) findViewById(R.id.photo_progress);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(percent);
		((TextView) findViewById(R.id.photo_text)).setText(getString(R.string.photo_loading, loading.getName(), percent));
	}

	/**
	 * Decodes the file scaled down to about the screen's size; a file that does not decode leaves
	 * the error text.
	 */
	private void show(File file) {
		loading = null;
		findViewById(R.id.photo_progress).setVisibility(View.GONE);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(file, o);
		DisplayMetrics m = getResources().getDisplayMetrics();
		o.inSampleSize = Math.max(1, Math.min(o.outWidth / m.widthPixels, o.outHeight / m.heightPixels));
		o.inJustDecodeBounds = false;
		Bitmap bitmap = decode(file, o);
		((ImageView) findViewById(R.id.photo)).setImageBitmap(bitmap);
		((TextView) findViewById(R.id.photo_text)).setText(bitmap == null ? getString(R.string.photo_error) : "");
		if (type != 2)
			changePhotoHandler.sendEmptyMessage(3);
	}

	/**
	 * Decodes from a stream: under the test host's native graphics BitmapFactory.decodeFile needs
	 * java.io opened to it. A missing file gives null.
	 */
	private static Bitmap decode(File file, BitmapFactory.Options o) {
		try {
			FileInputStream in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	class FileHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KTCWiFiSD.FILE_MSG_DATA_UPDATED:
				if (type == 2) {
					DisplayMetrics m = getResources().getDisplayMetrics();
					KTCWiFiSD.sdCard.loadNewShotImage(m.widthPixels, m.heightPixels);
				}
				break;
			case KTCWiFiSD.FILE_MSG_LOADING_PROGRESS:
				// In Shoot & View the new photo's name comes with no bytes loaded (arg1 0).
				if (type == 2 && msg.arg1 == 0 && msg.obj != loading)
					load((FsDirectoryEntry) msg.obj);
				else if (loading != null)
					progress(msg.arg2);
				break;
			case KTCWiFiSD.FILE_MSG_LOADING_ERROR:
				if (copy != null)
					copy.delete();
			case KTCWiFiSD.FILE_MSG_LOADING_COMPLETE:
				if (copy != null)
					show(copy);
				break;
			}
		}
	}
}
