/*
 * Browses one folder on local storage and sorts its non-hidden entries into photo, music, video
 * and other lists, with four tab buttons choosing which list the shared ListView shows. onCreate
 * builds the folder path from preferences, creates the folder, fills the lists and binds the
 * adapter to currentEntries. Tapping a folder descends into it and the back key climbs to its
 * parent; each move refills the lists with updateFileList before the title code copies the active
 * list into currentEntries and the adapter is notified. Tapping a photo opens PhotoViewer and
 * hands it changePhotoHandler, whose messages step photoIndex through photoEntries.
 */
package com.mellania.wifisd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalStorageBrowser extends Activity implements View.OnClickListener, WiFiSDConfiguration {
	/**
	 * Page ids choose which category list fills currentEntries and how a tapped row is handled;
	 * page starts at PAGE_PHOTO.
	 */
	private static final int PAGE_EMPTY = 0;
	private static final int PAGE_PHOTO = 1;
	private static final int PAGE_MUSIC = 2;
	private static final int PAGE_VIDEO = 3;
	private static final int PAGE_MISC = 4;

	/**
	 * Static, so the current folder is kept across instances of this activity until action_menu
	 * sets it to null.
	 */
	private static File directory;
	/**
	 * Static because the static changePhoto reads it; folders come first, then images, so a
	 * ListView position on the photo tab indexes this list directly.
	 */
	private static List<File> photoEntries = new ArrayList<File>();
	private List<File> musicEntries = new ArrayList<File>();
	private List<File> videoEntries = new ArrayList<File>();
	private List<File> miscEntries = new ArrayList<File>();
	/**
	 * The adapter holds this list object, so it is always refilled in place with clear and addAll
	 * and never replaced.
	 */
	private static List<File> currentEntries = new ArrayList<File>();

	// Intent 的 request code
	 private static final int IMAGE_PICKER_SELECT = 200;

	private LocalFileListViewAdapter adapter;
	private static int page = PAGE_PHOTO;
	 private Context context;
	boolean isSelectable = false;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_local_storage);

	    MainMenu.runningActivity = this;
	    context = this;
	    
	    ImageButton buttonPhoto = (ImageButton) findViewById(R.id.local_button_photo);
	    buttonPhoto.setOnClickListener(this);
	    ImageButton buttonMusic = (ImageButton) findViewById(R.id.local_button_music);
	    buttonMusic.setOnClickListener(this);
	    ImageButton buttonVideo = (ImageButton) findViewById(R.id.local_button_video);
	    buttonVideo.setOnClickListener(this);
	    ImageButton buttonOthers = (ImageButton) findViewById(R.id.local_button_others);
	    buttonOthers.setOnClickListener(this);

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The preference holds a folder name relative to the storage root, with "WiFi@SD" as the
	    // default.
	    String localPath = prefs.getString("localPath", "WiFi@SD");

	    // Android 6 之前使用固定方式取得設定的路徑
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    	localPath = LoadingDialog.getStoragePath(this, false) + "/" + localPath;
	    else
	    	localPath = System.getenv("EXTERNAL_STORAGE") + "/" + localPath;

	    directory = new File(localPath);
	    // The result is ignored; if the folder can't be made, listFiles returns null and every
	    // list stays empty.
	    directory.mkdirs();

	    // 取得檔案列表
	    updateFileList();

	    // Bind to our new adapter.  
	    final ListView listView = (ListView) findViewById(R.id.local_fileListView);  
	    // The adapter shows currentEntries, which mirrors the list of the active page.
	    adapter = new LocalFileListViewAdapter(this, currentEntries);
	    listView.setAdapter(adapter);

	    // intent 回應
	    // 目前開啟顯示圖片和影片等
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// position indexes the active page's list, because currentEntries is a copy of it
	    		// in the same order.
	    		if (page == PAGE_PHOTO) {
		    		File file = photoEntries.get(position);

		    		if (file.isDirectory( )) {
		    			directory = file;
		    			updateFileList();
		    			updateView();
		    		}
		    		else if (file. isFile()) {
		    			// TOCHECK 以 Intent 開啟其他 Activity (也許有更好方法)
		    			Intent intent = new Intent();
		    			intent.putExtra("type", 1);
		    			intent.putExtra("filename", file.getPath());
		    			
		    			// Clear the busy flag and record where stepping starts. With two folders
		    			// listed first, the first image is at position 2, and a "previous" step to
		    			// 1 lands on a folder and changes nothing.
		    			isChangePhoto = false;
		    			photoIndex = position;

		    			// The handler must be set before the viewer starts so it can post previous
		    			// and next requests.
		    			PhotoViewer.changePhotoHandler = changePhotoHandler;
		    			intent.setClass(LocalStorageBrowser.this, PhotoViewer.class);
		    			startActivity(intent);
		    		}
	    		}
	    		else if (page == PAGE_VIDEO) {
		    		File file = videoEntries.get(position);

		    		if (file. isDirectory( )) {
		    			directory = file;
		    			updateFileList();
		    			updateView();
		    		}
		    		else if (file. isFile()) {
		            	Intent intent = new Intent(Intent.ACTION_VIEW);
		            	intent.setDataAndType(getFileUri(file), "video/*");
		    			// Lets the app that handles ACTION_VIEW read the content URI built on
		    			// Android N and later.
		    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            	startActivity(intent);
		    		}
	    		}
	    		else if (page == PAGE_MUSIC) {
		    		File file = musicEntries.get(position);

		    		if (file. isDirectory( )) {
		    			directory = file;
		    			updateFileList();
		    			updateView();
		    		}
		    		else if (file. isFile()) {
		            	Intent intent = new Intent(Intent.ACTION_VIEW);
		            	intent.setDataAndType(getFileUri(file), "audio/*");
		    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            	startActivity(intent);
		    		}
	    		}
	    		else if (page == PAGE_MISC) {
		    		File file = miscEntries.get(position);

		    		if (file. isDirectory( )) {
		    			directory = file;
		    			updateFileList();
		    			updateView();
		    		}
	    		}
	    	}
	    });

	    // 起始選擇相片
	    updateTitleAndButtons();
	    
	    // Replaces the static handler that PhotoViewer receives on the next photo tap.
	    changePhotoHandler = new changePhotoHandler();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.local_storage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_about:
			new AboutDialog(this).show();
			return true;
		case R.id.action_menu:
			// Resets the static state so a later launch opens on the photo tab.
			directory = null;
			page = PAGE_PHOTO;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (directory == null) {
				finish();
				return true;
			}

			// Climb one level. At the filesystem root getParentFile returns null and the activity
			// finishes.
			directory = directory.getParentFile();
			
			if (directory == null)
				finish();
			else {
				updateFileList();  
				updateView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 設定變動時，需要正確呼叫下列函數
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only logs the result; nothing here acts on it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 開啟其他 Activity (如相簿) 之後，回到本 Activity
		System.out.println("KTC: onActivityResult:" + "requestCode=" + requestCode + "," + "resultCode=" + resultCode);
	}

	/**
	 * Folders go into all four lists in a first pass, so they always lead every tab. Each file
	 * then goes into exactly one list, chosen by the first type check that matches, in the order
	 * image, music, video; anything else counts as misc. A name starting with "." is skipped. If
	 * listFiles returns null, for an unreadable path or a non-folder, all four lists stay empty.
	 */
	private void updateFileList() {
	    photoEntries.clear();
	    musicEntries.clear();
	    videoEntries.clear();
	    miscEntries.clear();
	    File[] files = directory.listFiles();
	    if (files == null)
	    	return;
	    
	    // 首先取得資料夾
	    for (File file : files) { 
	    	if (file.isDirectory() && !file.getName().startsWith(".")) {
		    	photoEntries.add(file);
		    	musicEntries.add(file);
		    	videoEntries.add(file);
		    	miscEntries.add(file);
	    	}
	    }

	    for (File file : files) { 
	    	// 只取非隱藏的檔案
	    	if (file.isFile() && !file.getName().startsWith(".")) {
	    		if (KTCWiFiSD.isSupportedImageType(file.getName())) {
	    			photoEntries.add(file);
	    		}
	    		else if (KTCWiFiSD.isSupportedMusicType(file.getName())) {
	    			musicEntries.add(file);
	    		}
	    		else if (KTCWiFiSD.isSupportedVideoType(file.getName())) {
	    			videoEntries.add(file);
	    		}
	    		else {
	    			miscEntries.add(file);
	    		}
	    	}
	    }
	}
	
	/**
	 * updateTitleAndButtons must refill currentEntries before the adapter is told the data
	 * changed.
	 */
	private void updateView() {
		updateTitleAndButtons();

		ListView listView = (ListView) findViewById(R.id.local_fileListView);  
		LocalFileListViewAdapter adapter = (LocalFileListViewAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds a title such as "<title> /storage/emulated/0/WiFi@SD [<photo label>]" and copies the
	 * active page's list into currentEntries.
	 */
	private void updateTitleAndButtons() {
		String title = getString(R.string.title_activity_local_storage);
		if (directory != null)
			title += " " + directory.getPath();
		
		currentEntries.clear();
		
		if (page == PAGE_PHOTO) {
			currentEntries.addAll(photoEntries);
			title += (" [" + getString(R.string.browse_photo) + "]");
		}
		else if (page == PAGE_MUSIC) {
			currentEntries.addAll(musicEntries);
			title += (" [" + getString(R.string.browse_music) + "]");
		}
		else if (page == PAGE_VIDEO) {
			currentEntries.addAll(videoEntries);
			title += (" [" + getString(R.string.browse_video) + "]");
		}
		else if (page == PAGE_MISC) {
			currentEntries.addAll(miscEntries);
			title += (" [" + getString(R.string.browse_misc) + "]");
		}
		
		// Checks the raw listing, which includes hidden files and other categories, so a folder
		// holding only songs gets no empty tag on the photo tab.
		if (directory.listFiles() == null || directory.listFiles().length == 0) {
			title += (" [" + getString(R.string.browse_empty) + "]");
		}
		this.setTitle(title);  
	}
	
	private Uri getFileUri(File file) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            		// The authority is the package name plus ".fileprovider", which has to match a
            		// FileProvider declared by the app.
            		return FileProvider.getUriForFile(
                    		context,
                    		context.getPackageName() + ".fileprovider",
                    		file);
        	} else {
        		return Uri.fromFile(file);
        	}
    	}
	
	/**
	 * The three arrays are aligned by index: the clicked button gets its pressed image and the
	 * other three get their unpressed images. Unlike updateTitleAndButtons, the title built here
	 * gets no empty tag.
	 */
	@Override
	public void onClick(View v) {
		final int[] buttons = {R.id.local_button_photo, R.id.local_button_music, R.id.local_button_video, R.id.local_button_others,};
		final int[] pressedImages = {R.drawable.browse_photo1, R.drawable.browse_music1, R.drawable.browse_video1, R.drawable.browse_unread1};
		final int[] otherImages = {R.drawable.browse_photo2, R.drawable.browse_music2, R.drawable.browse_video2, R.drawable.browse_unread2};

		for (int i = 0; i < buttons.length; i++) {
			ImageButton button = (ImageButton) findViewById(buttons[i]);
	    	// Compares by identity against the clicked view.
	    	if (button == v) {
		    	button.setImageResource(pressedImages[i]);
	    	}
	    	else {
		    	button.setImageResource(otherImages[i]);
	    	}
	    }
		
		currentEntries.clear();
		String title = getString(R.string.title_activity_local_storage);
		if (directory != null)
			title += " " + directory.getPath();
	    switch(v.getId()){
	    case R.id.local_button_photo:
			currentEntries.addAll(photoEntries);
			title += (" [" + getString(R.string.browse_photo) + "]");
			page = PAGE_PHOTO;
	        break;
	    case R.id.local_button_music:
			currentEntries.addAll(musicEntries);
			title += (" [" + getString(R.string.browse_music) + "]");
			page = PAGE_MUSIC;
	        break;
	    case R.id.local_button_video:
			currentEntries.addAll(videoEntries);
			title += (" [" + getString(R.string.browse_video) + "]");
			page = PAGE_VIDEO;
	        break;
	    case R.id.local_button_others:
			currentEntries.addAll(miscEntries);
			title += (" [" + getString(R.string.browse_misc) + "]");
			page = PAGE_MISC;
	        break;
	    // An unknown id leaves currentEntries cleared and page unchanged.
	    default:
	    	break;
	    }
		this.setTitle(title);		    

		ListView listView = (ListView) findViewById(R.id.local_fileListView);  
		LocalFileListViewAdapter adapter = (LocalFileListViewAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	// change photo
	static boolean isChangePhoto;
	private static int photoIndex;
	
	/**
	 * Out-of-range indexes are ignored, so stepping stops at either end of photoEntries.
	 */
	private static void changePhoto(int index) {
		if (index < 0 || index >= photoEntries.size())
			return;

		if (isChangePhoto)
			return;
		isChangePhoto = true;
		
    	File file = photoEntries.get(index);

    	// photoIndex stays put on a folder. With photoIndex 2 and a folder at 1, each "previous"
    	// message tries index 1 again and nothing changes.
    	if (file.isDirectory()) {
			// the browser's folder stays: its lists and title show that one
			isChangePhoto = false;
    	}
    	else if (file.isFile()) {
    		photoIndex = index;
    		PhotoViewer.ChangePhoto(file.getPath());
    	}
	}
	
	private static Handler handler;
	private static Handler changePhotoHandler;

	/**
	 * Message 1 steps to the previous entry, 2 to the next, and 3 clears the busy flag so the next
	 * step can proceed.
	 */
	static class changePhotoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				changePhoto(photoIndex - 1);
				break;
			case 2:
				changePhoto(photoIndex + 1);
				break;
			case 3:
				isChangePhoto = false;
				break;
			default:
				break;
			}
		}
	}
}
