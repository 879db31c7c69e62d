/*
 * Copies one card file to local storage on a worker thread, then opens the copy in an app that
 * handles video and finishes. processingFile must be set before the activity starts. A handler
 * registered with the card manager redraws the progress bar from the size of the growing local
 * file. If the copy fails, a toast appears instead of the viewer.
 */
package com.mellania.wifisd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads processingFile into external storage / localPath / name, the copy that
 * SDBrowser.prepareVideoFileForPlay looks for, then hands that copy to a video viewer the way
 * SDBrowser plays it.
 */
public class VideoPlayer extends Activity {
	public static FsDirectoryEntry processingFile;
	private Handler fileHandler;
	/**
	 * The worker thread sets this from the entry's length before writeFileTo starts.
	 */
	private long length;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		((TextView) findViewById(R.id.textVideoFile)).setText(getIntent().getStringExtra("filename"));
		final ProgressBar bar = (ProgressBar) findViewById(R.id.video_progressing);
		final FsDirectoryEntry entry = processingFile;
		String dir = PreferenceManager.getDefaultSharedPreferences(this).getString("localPath", "WiFi@SD");
		final File file = new File(Environment.getExternalStorageDirectory() + "/" + dir, entry.getName());
		// The folder must exist before FileOutputStream can open a file inside it.
		file.getParentFile().mkdirs();

		fileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Percent is bytes already on disk over the total length: for example, 250000 of
				// 1000000 gives 25.
				if (msg.what == KTCWiFiSD.FILE_MSG_LOADING_PROGRESS)
					bar.setProgress((int) (file.length() * 100 / length));
			}
		};
		KTCWiFiSD.sdCard.addFileHandler(fileHandler);
		new Thread() {
			public void run() {
				boolean done = false;
				try {
					length = entry.getFile().getLength();
					FileOutputStream out = new FileOutputStream(file);
					KTCWiFiSD.sdCard.writeFileTo(out, entry, 0, length);
					out.close();
					done = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This final copy lets the UI runnable read the outcome.
				final boolean downloaded = done;
				runOnUiThread(new Runnable() {
					public void run() {
						if (downloaded) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// FileProvider turns the file into a content URI under the package
							// name plus .fileprovider, and the grant flag lets the receiving
							// viewer read it.
							intent.setDataAndType(FileProvider.getUriForFile(VideoPlayer.this, getPackageName() + ".fileprovider", file), "video/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} else
							Toast.makeText(VideoPlayer.this, R.string.download_failed, Toast.LENGTH_LONG).show();
						// This runs after both outcomes, so the screen lasts only as long as the
						// download.
						finish();
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the manager from posting progress to this finished activity.
		KTCWiFiSD.sdCard.removeFileHandler(fileHandler);
		super.onDestroy();
	}
}
