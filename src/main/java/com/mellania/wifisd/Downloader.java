/*
 * Shows the current directory's entries as a checkable list, starts a download of the checked
 * files and fills in thumbnails as they arrive. onCreate builds a FileListViewAdapter over
 * SDBrowser.currentEntries and registers a ThumbnailHandler with KTCWiFiSD.sdCard, and onDestroy
 * unregisters it. The adapter's checked array is indexed like SDBrowser.currentEntries, which is
 * how the download button maps ticked rows back to entries. The handler reaches the activity
 * through the static downloader field, so it depends on onCreate having run first.
 */
package com.mellania.wifisd;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galtalin.wifisd.api.ReadRAW;

import de.zalteno.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class Downloader extends Activity implements View.OnClickListener {
	private FileListViewAdapter adapter = null;
	private static Handler thumbnailHandler;
	/**
	 * Static so the static ThumbnailHandler class can reach the activity and its adapter; each
	 * onCreate overwrites it with the newest instance.
	 */
	private static Downloader downloader = null;
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader);

		downloader = this;
		MainMenu.runningActivity = this;

		int page = getIntent().getIntExtra("page", 0);

		ImageButton button = (ImageButton) findViewById(R.id.button_download);
		button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.button_back);
		button.setOnClickListener(this);

		ListView listview = (ListView) findViewById(R.id.fileListView1);
		this.adapter = new FileListViewAdapter(this, SDBrowser.currentEntries,
				true);
		// The page picks the adapter's placeholder icons and whether photo thumbnails are
		// requested; it is set before setAdapter so the very first rows already use it.
		adapter.updatePage(page);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		thumbnailHandler = new ThumbnailHandler();

		// From here on thumbnail results from the card are delivered to this handler until
		// onDestroy removes it.
		KTCWiFiSD.sdCard.addDirectoryHandler(thumbnailHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_menu:
			finish();
			return true;
		case R.id.action_select_all:
			// checkAll only updates the backing array. Just the rows on screen exist as ListView
			// children, so their boxes are ticked directly, and off-screen rows take the state
			// when getView rebuilds them. Directory rows keep an invisible box and are skipped.
			adapter.checkAll();
			ListView listview = (ListView) findViewById(R.id.fileListView1);
			for (int i = 0; i < listview.getChildCount(); i++) {
				CheckBox cbox = ((CheckBox) listview.getChildAt(i)
						.findViewById(R.id.file_selected));
				if (cbox.getVisibility() == View.VISIBLE)
					cbox.setChecked(true);
			}
			return true;
		case R.id.action_about:
			new AboutDialog(this).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		if (thumbnailHandler != null)
			KTCWiFiSD.sdCard.removeDirectoryHandler(thumbnailHandler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_download:
			selected.clear();
			// Slot i of checked matches SDBrowser.currentEntries.get(i) because the adapter was
			// built over that same list.
			for (int i = 0; i < adapter.checked.length; i++)
				if (adapter.checked[i]) {
					FsDirectoryEntry entry = SDBrowser.currentEntries.get(i);
					selected.add(entry);
				}
			// With nothing ticked, no dialog is opened and the user is prompted instead.
			if (selected.size() > 0) {
				System.out.println("KTC: start download " + selected.size() + " files");
				LoadingDialog ld = new LoadingDialog(this, selected);
				ld.show();
			} else
				Toast.makeText(this, getString(R.string.prompt_select),
						Toast.LENGTH_LONG).show();
			break;
		case R.id.button_back:
			// Clears both the array and the visible boxes; off-screen rows read the cleared array
			// when redrawn.
			selected.clear();
			for (int i = 0; i < adapter.checked.length; i++)
				adapter.checked[i] = false;
			ListView listview = (ListView) findViewById(R.id.fileListView1);
			for (int i = 0; i < listview.getChildCount(); i++) {
				CheckBox cbox = ((CheckBox) listview.getChildAt(i)
						.findViewById(R.id.file_selected));
				cbox.setChecked(false);
			}
			break;
		}
	}

	static class ThumbnailHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is a map whose "file" key holds the entry and whose "image" key holds the
			// bitmap, which may be null. The ImageView is found through the entry tag set in
			// getView, so if that row is not on screen nothing happens and the bitmap is not
			// cached.
			if (msg.what == KTCWiFiSD.DIRECTORY_MSG_THUMBNAIL) {
				FsDirectoryEntry file = (FsDirectoryEntry) ((HashMap<String, Object>) msg.obj)
						.get("file");
				Bitmap thumb = (Bitmap) ((HashMap<String, Object>) msg.obj)
						.get("image");
				ListView listview = (ListView) downloader
						.findViewById(R.id.fileListView1);
				ImageView image = (ImageView) listview
						.findViewWithTag(file);
				if (image != null) {
					System.out.println("Brian: file.getName:"+file.getName());
					// RAW names always get the RAW icon. Otherwise the bitmap is cached through
					// putBitmap for later getView calls and shown scaled to the thumb size
					// resources, and a null bitmap falls back to a generic icon.
					if (ReadRAW.isSupportedRAWType(file.getName()))
						image.setImageResource(R.drawable.browse_btn_raw);
					else
					if (thumb != null) {
						downloader.adapter.putBitmap(file, thumb);
						image.setImageBitmap(Bitmap.createScaledBitmap(thumb,
								downloader.getResources().getInteger(R.integer.thumb_width),
								downloader.getResources().getInteger(R.integer.thumb_height), false));
					} else
						image.setImageResource(R.drawable.browse_btn4);
				}
			}
		}
	}
}
