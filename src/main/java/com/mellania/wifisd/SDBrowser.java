/*
 * Shows the card's folders one at a time, split into four tabbed lists (photos, music, video,
 * other), and turns the four tab buttons into music player controls while a track plays.
 * Navigation lives in static state: the current directory, a stack of parent directories and a
 * matching stack of folder names, which updateFileList splits into the category lists and
 * updateView copies into currentEntries, the list the adapter draws. Clicking a folder only
 * requests a load; DirectoryHandler gets the ready message and descends only if it matches the
 * last click. Music and video play from a local HTTP address after ProgressiveStreamHandler is
 * pointed at the chosen entry, and MediaEventHandler reacts to streamability and loading messages.
 * The static handlers reach the live activity through workingActivity, set in onCreate.
 */
package com.mellania.wifisd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalin.wifisd.api.ReadRAW;
import com.quavania.android.aws.webserver.ProgressiveStreamHandler;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;


public class SDBrowser extends Activity implements View.OnClickListener, WiFiSDConfiguration{
	
	/**
	 * Background of the photo button as inflated; stopMusic puts it back on all four buttons after
	 * playback turned them white.
	 */
	private Drawable defaultBackground; 
    /**
     * Folder most recently clicked; DirectoryHandler accepts a load result only when its name
     * matches this one, and it is cleared on Back, menu exit and before opening the Downloader.
     */
    private static FsDirectoryEntry directoryEntry = null;
    /**
     * Directory being listed; being static it outlives the activity, so onCreate can refresh the
     * view at once when it is already set.
     */
    private static FsDirectory directory = null;

    /**
     * Parent directories, one pushed per descent; when empty the current directory is the top
     * level and Back finishes the activity.
     */
    private static Stack<FsDirectory> directoryStack = new Stack<FsDirectory>();
    /**
     * Folder names kept at the same depth as directoryStack; iterated bottom to top and joined
     * with " /" for the title, and an empty stack gives just " /".
     */
    private static Stack<String> pathStack = new Stack<String>();
    
    private FileListViewAdapter adapter;
    private MediaPlayer myMediaPlayer;
    /**
     * Position of the playing track in musicEntries, which is also its row, since the music page
     * shows an unchanged copy of that list.
     */
    protected int musicIndex;

	/**
	 * Values of page, which picks the list copied into currentEntries and the branch that handles
	 * a row click.
	 */
	public static final int PAGE_PHOTO = 1;
	public static final int PAGE_VIDEO = 3; 
	public static final int PAGE_MUSIC = 2; 
	public static final int PAGE_MISC = 4;
	public static final int PAGE_EMPTY = 0; 
	/**
	 * True from prepareMusic until stopMusic, so the buttons stay player controls while paused,
	 * when isPlaying is false.
	 */
	private boolean isMusicPlaying;
	
	private int page = PAGE_PHOTO;
	
	/**
	 * Rebuilt by updateFileList: each starts with every visible subfolder, followed by the files
	 * of its type.
	 */
	private static List<FsDirectoryEntry> photoEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> musicEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> videoEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> miscEntries = new ArrayList<FsDirectoryEntry>();
	
	/**
	 * The adapter's backing list; it is cleared and refilled in place, so the adapter keeps the
	 * same list object.
	 */
	static public List<FsDirectoryEntry> currentEntries = new ArrayList<FsDirectoryEntry>();
	private static final int IMAGE_PICKER_SELECT = 200;
	/**
	 * Static so the static handler classes and PhotoViewer can be given them; each onCreate
	 * replaces them.
	 */
	private static Handler directoryHandler;
	private static Handler mediaHandler;
	private static Handler changePhotoHandler;
	/**
	 * Index in photoEntries of the photo PhotoViewer shows; changePhotoHandler steps it by one.
	 */
	private static int photoIndex;
	/**
	 * Lets only one photo change run at a time; set by changePhoto, cleared by message 3 or when
	 * the target is a folder.
	 */
	static boolean isChangePhoto;
	
	/**
	 * The live instance, through which the static handlers call instance methods.
	 */
	private static SDBrowser workingActivity;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_browse);
		// Must be set before any handler message arrives, because the handlers dereference it.
		workingActivity = this;
        MainMenu.runningActivity = this;
		
		ImageButton photo = (ImageButton) findViewById(R.id.button_photo);
		photo.setOnClickListener(this);
		// Saved before prepareMusic paints the buttons white.
		defaultBackground = photo.getBackground();
		ImageButton music = (ImageButton) findViewById(R.id.button_music);
		music.setOnClickListener(this);
		
		ImageButton video = (ImageButton) findViewById(R.id.button_video);
		video.setOnClickListener(this);

		ImageButton others = (ImageButton) findViewById(R.id.button_others);
		others.setOnClickListener(this);
		// May fill the category lists and set directory, but title and currentEntries are filled
		// only by updateView below.
		setupFirstPageToDCIM();
		myMediaPlayer = new MediaPlayer();
		
		ListView fileListView = (ListView) findViewById(R.id.fileListView);
		// The adapter shares currentEntries, so later clear and addAll calls show after
		// notifyDataSetChanged.
		adapter = new FileListViewAdapter(this, currentEntries,false);
        fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the category list directly, which holds because currentEntries
				// is a full copy of it on the current page.
				if(page == PAGE_PHOTO){
					FsDirectoryEntry clickedItem = photoEntries.get(position);
					if (clickedItem.isDirectory())
						try {
							// A repeated click on the same folder sends no second request;
							// directoryEntry is what the load result is matched against.
							if(directoryEntry != clickedItem){
								directoryEntry = clickedItem;
								// Only requests the listing; the switch happens when
								// DIRECTORY_MSG_READY reaches DirectoryHandler.
								KTCWiFiSD.sdCard.getDirectory(clickedItem);	                            	
							}
	
						} catch (Exception e) {
							e.printStackTrace();
						}
					else if(clickedItem.isFile()){
						
						Intent intent = new Intent();
						intent.putExtra("type", 0);
						intent.putExtra("filename", clickedItem.getName());
				    	// PhotoViewer reads the entry and handler from these static fields; the
				    	// handler lets it step to the previous or next photo.
				    	PhotoViewer.processingFile = clickedItem;
				    	PhotoViewer.changePhotoHandler = changePhotoHandler;
				    	photoIndex = position;
				    	// Resets the guard so the viewer's first navigation request is accepted.
				    	isChangePhoto = false;
				    	try {
							KTCWiFiSD.images.add(clickedItem.getFile());
							// index is the slot of the file just appended to the shared image
							// list; if getFile fails no index extra is sent.
							intent.putExtra("index", KTCWiFiSD.images.size()-1);
						} catch (IOException e) {
							e.printStackTrace();
						}	
		                intent.setClass(SDBrowser.this, PhotoViewer.class);   
						startActivity(intent);
					}
				}
				else if(page == PAGE_VIDEO){
					FsDirectoryEntry clickedItem = videoEntries.get(position);
					
					if (clickedItem.isDirectory()){
						try {
							if(directoryEntry != clickedItem){
								directoryEntry = clickedItem;
								KTCWiFiSD.sdCard.getDirectory(clickedItem);	                            	
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(clickedItem.isFile()){
						// The card answers with FILE_MSG_VIDEO_STREAMING_CAPABILITY, and
						// MediaEventHandler then streams the file or falls back to
						// prepareVideoFileForPlay.
						if(KTCWiFiSD.isSupportedStreamingVideo(clickedItem.getName())){
							KTCWiFiSD.sdCard.checkVideoStreamability(clickedItem);
						}
						else{
							prepareVideoFileForPlay(clickedItem);			                	
						}
						
					}
				}
				else if(page == PAGE_MUSIC){
					FsDirectoryEntry clickedItem = musicEntries.get(position);
					if (clickedItem.isDirectory()) {
						try {
							if(directoryEntry != clickedItem){
								directoryEntry = clickedItem;
								KTCWiFiSD.sdCard.getDirectory(clickedItem);	                            	
							}	
						} catch (Exception e) {
							e.printStackTrace();
						}
	                	
					}
					else if(clickedItem.isFile()){	                	
						musicIndex = position;

						// Any transfer in progress is cancelled before the stream handler is
						// pointed at the new track.
						KTCWiFiSD.sdCard.cancelFileLoading(null);
						ProgressiveStreamHandler.processingFile = clickedItem;
						ProgressiveStreamHandler.processingHandler = mediaHandler;
						prepareMusic(clickedItem.getName());
						
					}					
				}
				else if(page == PAGE_MISC){
					// On this page only folders react to a click; files do nothing.
					FsDirectoryEntry clickedItem = miscEntries.get(position);
					if (clickedItem.isDirectory()) {
						try {
							if(directoryEntry != clickedItem){
								directoryEntry = clickedItem;
								KTCWiFiSD.sdCard.getDirectory(clickedItem);	                            	
							}	
						} catch (Exception e) {
							e.printStackTrace();
						}
	                	
					}
				}

				
			}  
			
			
		});
		
		
		
		// directory is set here either by setupFirstPageToDCIM or, through the static field, by an
		// earlier instance.
		if (directory != null) {
			updateView();
			((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(ProgressBar.INVISIBLE);
			((TextView)findViewById(R.id.textProgressIndicator)).setVisibility(TextView.INVISIBLE);
		}		
		
		directoryHandler = new DirectoryHandler();
		// Directory loads, thumbnails and file events from the card reach these handlers; Back and
		// menu exit remove them again.
		KTCWiFiSD.sdCard.addDirectoryHandler(directoryHandler);
		mediaHandler = new MediaEventHandler();
		KTCWiFiSD.sdCard.addFileHandler(mediaHandler);
		// Not registered with the card; it is handed to PhotoViewer when a photo opens.
		changePhotoHandler = new changePhotoHandler();

	}


	/**
	 * Turns the tab buttons into previous, play/pause, next and stop on white, sets auto-advance,
	 * then plays.
	 */
	protected void prepareMusic(String file) 
	{
		ImageButton button = (ImageButton)findViewById(R.id.button_photo);
		button.setImageResource(R.drawable.media_last);
		button.setBackgroundColor(Color.WHITE);
		button = (ImageButton)findViewById(R.id.button_music);
		button.setBackgroundColor(Color.WHITE);
		button = (ImageButton)findViewById(R.id.button_video);
		button.setImageResource(R.drawable.media_next);
		button.setBackgroundColor(Color.WHITE);
		button = (ImageButton)findViewById(R.id.button_others);
		button.setImageResource(R.drawable.media_stop);
		button.setBackgroundColor(Color.WHITE);
		

		// playMusic appends the file name to the current title, so without this the names of
		// successive tracks would pile up.
		if(myMediaPlayer.isPlaying() || isMusicPlaying){
			restoreTitle();
		}
		
		myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener (){
			@Override
			public void onCompletion(MediaPlayer mp) {
				// changeMusic stops playback past the last entry, so the last track ends the
				// session.
				changeMusic(musicIndex+1);
				
			}});
		
		isMusicPlaying = true;

		playMusic(file);

		
	}
	
	private void playMusic(String fileName) {

		ImageButton button = (ImageButton)findViewById(R.id.button_music);
		button.setImageResource(R.drawable.media_pause);
		
		// Passes the playing flag and musicIndex to the adapter before the list is redrawn.
		adapter.startPlayMusic(isMusicPlaying,false,musicIndex,0);
		adapter.notifyDataSetChanged();

		try{

			// reset returns the player to idle, which setDataSource requires; prepare is
			// synchronous, so start runs only once the source is ready.
			myMediaPlayer.reset();
			// Served over HTTP on port 8080 of this device; each caller sets
			// ProgressiveStreamHandler.processingFile to this entry just before.
			myMediaPlayer.setDataSource("http://localhost:8080/"+fileName);
			myMediaPlayer.prepare();
			myMediaPlayer.start();

			// With pathStack [DCIM, 100] the title "<caption> /DCIM /100 [<music>]" becomes that
			// plus "/a.mp3"; on failure the title is unchanged and a toast is shown.
			String path = workingActivity.getTitle().toString()+"/"+fileName;
			workingActivity.setTitle(path);
		} catch (Exception e) {

			e.printStackTrace();

			Toast.makeText(workingActivity, "not support", Toast.LENGTH_SHORT).show();
		}


	}
	
	

	/**
	 * Rebuilds the music page title from pathStack, dropping any appended track name.
	 */
	private void restoreTitle(){
		String title = getString(R.string.browse_caption);
		if(directory != null){

			if (pathStack.size() == 0)
				title += " /";
			else {
				Iterator<String> dirIt = pathStack.iterator();
				while (dirIt.hasNext()) {
					title += " /"+dirIt.next();
				}						
			}	
		}
		title += " ["+getString(R.string.browse_music)+"]";
		
		workingActivity.setTitle(title);
	}
	
	/**
	 * Index -1 from "previous" on the first track is ignored, one past the end stops playback, and
	 * folders at the head of musicEntries are never played.
	 */
	private void changeMusic(int index) {
		
		if(index < 0) return;
		if(index >= musicEntries.size()){
			stopMusic();
			return;
		}
		
		FsDirectoryEntry fileEntry = musicEntries.get(index);
		
		if(fileEntry.isDirectory())return;
		
		musicIndex = index;
		
		// Restored first so playMusic appends only the new name.
		restoreTitle();
		KTCWiFiSD.sdCard.cancelFileLoading(null);
		// processingHandler is left as set when the first track was clicked.
		ProgressiveStreamHandler.processingFile = fileEntry;
		
		
		playMusic(fileEntry.getName());
		
	}
	
	/**
	 * setBackground needs API level 16, which the annotation exempts from the lint check.
	 */
	@SuppressLint("NewApi")
	private void stopMusic(){
		myMediaPlayer.stop();
		isMusicPlaying = false;
		restoreTitle();
		adapter.startPlayMusic(isMusicPlaying,false,musicIndex,0);
		
		// Music tab gets its first image and the others their second, the same look onClick gives
		// a selected music tab.
		int []buttonIds = {R.id.button_photo,R.id.button_music,R.id.button_video,R.id.button_others};
		int []background = {R.drawable.browse_photo2,R.drawable.browse_music1,R.drawable.browse_video2,R.drawable.browse_unread2};
		
		for(int i = 0; i < 4 ; i++){
			ImageButton button = (ImageButton)findViewById(buttonIds[i]);
			button.setImageResource(background[i]);
			button.setBackground(defaultBackground);
		}
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browse, menu);
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.action_select:
			// With this cleared, a load result arriving while the Downloader is in front is
			// ignored.
			directoryEntry = null;			
			intent = new Intent();
			intent.putExtra("page",page);
			intent.setClass(SDBrowser.this, Downloader.class);
			SDBrowser.this.startActivity(intent);
			return true;
			
		case R.id.action_menu:	
			// Full teardown: the static navigation state is cleared so the next instance starts
			// fresh, and the card handlers are detached before finishing.
			stopMusic();
			myMediaPlayer.release();
			
			pathStack.clear();
			directoryStack.clear();
			directoryEntry = null;
			directory = null;
			KTCWiFiSD.sdCard.removeFileHandler(mediaHandler);
			KTCWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
			

			finish();
			return true;
		case R.id.action_about:
			new AboutDialog(this).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);	
		}
	}
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
	}

	@Override
	public void onClick(View v) 
	{		
		// Order matches the loops in stopMusic; in player mode index 0 is previous, 1 play/pause,
		// 2 next and 3 stop.
		int []buttonIds = {R.id.button_photo,R.id.button_music,R.id.button_video,R.id.button_others};
		
		if(myMediaPlayer.isPlaying() || isMusicPlaying) {
			
			// While music is playing, the four buttons act as player controls
			for(int i = 0; i < 4 ; i++){
				ImageButton button = (ImageButton)findViewById(buttonIds[i]);
				
				
	        	if(v==button){
	        		switch(i){
	        		case 0:
	        			changeMusic(musicIndex-1);
	        			break;
	        		case 1:{
	        			button = (ImageButton)findViewById(buttonIds[i]);
	        			// Pausing leaves isMusicPlaying true so the buttons stay controls.
	        			if(myMediaPlayer.isPlaying()){
	        				myMediaPlayer.pause();
	        				button.setImageResource(R.drawable.media_play);
	        			}else{
	        				myMediaPlayer.start();
	        				button.setImageResource(R.drawable.media_pause);
	        			}
	        			break;
	        		}
	        		case 2:
	        			changeMusic(musicIndex+1);
	        			break;
	        		case 3:
	        			stopMusic();
	        			break;
	        		}
	        	}
			}
		}else{
		
			// The tapped tab gets its first image, the others their second.
			int []background = {R.drawable.browse_photo1,R.drawable.browse_music1,R.drawable.browse_video1,R.drawable.browse_unread1};
			int []backgroundBackup = {R.drawable.browse_photo2,R.drawable.browse_music2,R.drawable.browse_video2,R.drawable.browse_unread2};
			
			

			for(int i = 0; i < 4 ; i++){
				ImageButton button = (ImageButton)findViewById(buttonIds[i]);
				if(v == button)
					button.setImageResource(background[i]);
				else
					button.setImageResource(backgroundBackup[i]);
			}
	        
			currentEntries.clear();
			String title = getString(R.string.browse_caption);
			if(directory != null){

				if (pathStack.size() == 0)
					title += " /";
				else {
					Iterator<String> dirIt = pathStack.iterator();
					while (dirIt.hasNext()) {
						title += " /"+dirIt.next();
					}						
				}	
			}
	        // Unlike updateView, switching tabs adds no empty-folder tag or toast.
	        switch(v.getId()){
	        	
	        	case (R.id.button_photo):{
	        		currentEntries.addAll(photoEntries);
	        		title += " ["+getString(R.string.browse_photo)+"]";
	        		page = PAGE_PHOTO;
	        		break;
	        	}
	        	case (R.id.button_video):{
	        		currentEntries.addAll(videoEntries);
	        		title += " ["+getString(R.string.browse_video)+"]";
	        		page = PAGE_VIDEO;
	        		break;
	        	}
	        	case (R.id.button_music): {
	        		
	        		currentEntries.addAll(musicEntries);
	        		title += " ["+getString(R.string.browse_music)+"]";
	        		page = PAGE_MUSIC;
	
	        		break;
	        	}
	        	case (R.id.button_others):{
	        		currentEntries.addAll(miscEntries);
	        		title += " ["+getString(R.string.browse_misc)+"]";
	        		page = PAGE_MISC;
	        		break;
	        	}
	        }
	
			setTitle(title);
			ListView fileListView = (ListView) findViewById(R.id.fileListView);
			// The same object as the adapter field set in onCreate.
			FileListViewAdapter adapter = (FileListViewAdapter) fileListView.getAdapter();
			adapter.updatePage(page);
			adapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Opens a top-level DCIM holding any visible entry, with the root pushed as its parent so Back
	 * returns there, or else shows the root; if the root is not ready yet, nothing changes and the
	 * progress views stay visible.
	 */
	void setupFirstPageToDCIM() {

		final FsDirectory rootDirectory = KTCWiFiSD.sdCard.getRootDirectory();

		if (rootDirectory != null) {		
			Iterator<FsDirectoryEntry> rootIt = rootDirectory.iterator();
			while (rootIt.hasNext()) {
				// This local hides the static directoryEntry, which is left untouched here.
				final FsDirectoryEntry directoryEntry = rootIt.next();
				if (directoryEntry.isDirectory()&&(directoryEntry.getName().equalsIgnoreCase("DCIM"))) {
					// Enter DCIM in the background if it holds anything visible
			        Thread dcim = new Thread() {
				        public void run() {
				            try {
								// getDirectory can throw IOException, so it reads from the card;
								// hence the worker thread.
								final FsDirectory dir = directoryEntry.getDirectory();
								if (!isEmpty(dir)) {
									directoryStack.push(rootDirectory);
						            directory = directoryEntry.getDirectory();
									pathStack.push(directoryEntry.getName());
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
			        };
			        dcim.start();
			        // the root fallback below must not run before it
			        try {
			        	dcim.join();
			        } catch (InterruptedException e) {
			        }
			        // Only the first folder named DCIM, case ignored, is tried.
			        break;
				}
			}
		
			// Covers no DCIM, an empty DCIM or a read failure.
			if (directory == null) {
				directory = rootDirectory;
			}
		}
		
		if(directory != null){

			((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(ProgressBar.INVISIBLE);
			((TextView)findViewById(R.id.textProgressIndicator)).setVisibility(TextView.INVISIBLE);
			updateFileList();	
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (directoryStack.isEmpty()) {	
				// At the top level Back clears the same static state as menu exit and finishes.
				myMediaPlayer.release();
				
				pathStack.clear();
				directoryStack.clear();
				directoryEntry = null;
				directory = null;
				KTCWiFiSD.sdCard.removeFileHandler(mediaHandler);
				KTCWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);

				finish();
			} else {
				if(isMusicPlaying)
					stopMusic();
				// Both stacks are popped together so they keep the same depth.
				directory = directoryStack.pop();
				// Clearing it drops any pending load result and lets the same folder be requested
				// again.
				directoryEntry = null;
				pathStack.pop();

				updateFileList();
				updateView();			

			}
			// Back is consumed in both branches.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Two passes so folders come first in each list and files after, each in directory order, with
	 * dot-names skipped; a file matching several types goes to the first test, images before music
	 * and video. Example: [a.jpg, sub, b.mp3, .h] gives photo [sub, a.jpg], music [sub, b.mp3],
	 * video [sub], misc [sub]. Needs directory to be set.
	 */
	private static void updateFileList() {
		System.out.println("KTC: updateFileList");
		photoEntries.clear();
		musicEntries.clear();
		videoEntries.clear();
		miscEntries.clear();
		Iterator<FsDirectoryEntry> dirIt = directory.iterator();
		while (dirIt.hasNext()) {
			FsDirectoryEntry f = dirIt.next();
			if (f.isDirectory()&&!f.getName().startsWith(".")) {
				photoEntries.add(f);
				musicEntries.add(f);
				videoEntries.add(f);
				miscEntries.add(f);
			}
		}
		
		dirIt = directory.iterator();
		while (dirIt.hasNext()) {
			FsDirectoryEntry f = dirIt.next();
			if(f.isFile()&&!f.getName().startsWith(".")) {
				if (KTCWiFiSD.isSupportedImageType(f.getName())) {
					photoEntries.add(f);
				} else if (KTCWiFiSD.isSupportedMusicType(f.getName())) {
                    musicEntries.add(f);
				} else if (KTCWiFiSD.isSupportedVideoType(f.getName())) {
					videoEntries.add(f);
				} else {
					miscEntries.add(f);
				}
			}
		}
	}
	
	/**
	 * Returns at the first entry that counts; a directory with no entries at all is empty.
	 */
	private boolean isEmpty(FsDirectory dir) {
		Iterator<FsDirectoryEntry> dirIt = dir.iterator();
		FsDirectoryEntry f;
		while (dirIt.hasNext()) {
			f = dirIt.next();
			if (f.isDirectory()) {
				if (!f.getName().startsWith(".")) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copies the current page's list into currentEntries, rebuilds the title and tells the adapter
	 * the page; isEmpty below needs directory to be set.
	 */
	private void updateView() {
		System.out.println("KTC: updateView");
		String title = getString(R.string.browse_caption);
		if(directory != null){			
			if (pathStack.size() == 0)
				title += " /";
			else {
				Iterator<String> dirIt = pathStack.iterator();
				while (dirIt.hasNext()) {
					title += " /"+dirIt.next();
				}						
			}
		}
		currentEntries.clear();
		if (page==PAGE_PHOTO) {
			currentEntries.addAll(photoEntries);
			title += " ["+getString(R.string.browse_photo)+"]";
		} else if (page==PAGE_MUSIC) {
			currentEntries.addAll(musicEntries);
			title += " ["+getString(R.string.browse_music)+"]";
		} else if (page==PAGE_VIDEO) {
			currentEntries.addAll(videoEntries);
			title += " ["+getString(R.string.browse_video)+"]";
		} else if (page==PAGE_MISC) {
			currentEntries.addAll(miscEntries);
			title += " ["+getString(R.string.browse_misc)+"]";
		} 
		// isEmpty counts hidden files too, so a folder holding only ".x" shows no rows but is not
		// marked empty; "." and ".." do not count.
		if (isEmpty(directory)) {
			title += " ["+getString(R.string.browse_empty)+"]";
			Toast.makeText(this, getString(R.string.empty_folder), 
					Toast.LENGTH_LONG).show();
		}
		setTitle(title);
		ListView fileListView = (ListView) findViewById(R.id.fileListView);
		FileListViewAdapter adapter = (FileListViewAdapter) fileListView.getAdapter();
		adapter.updatePage(page);
		adapter.notifyDataSetChanged();
	}
	
    /**
     * Points the stream handler at the entry, as for music, and hands the local URL to any app
     * that views video.
     */
    void playVideo(FsDirectoryEntry clickedItem){
        
    	KTCWiFiSD.sdCard.cancelFileLoading(null);
    	ProgressiveStreamHandler.processingFile = clickedItem;
    	ProgressiveStreamHandler.processingHandler = mediaHandler;
		String path = "http://localhost:8080/"+clickedItem.getName();
		
		
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.parse(path), "video/*");

		startActivity(intent);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only logged; nothing depends on the result of the local player.
		System.out.println("KTC: onActivityResult:requestCode="+requestCode+",resultCode="+resultCode);

	}


	/**
	 * Only the entry last opened in VideoPlayer, compared by identity, is looked for in the
	 * download folder, taken from the "localPath" preference under external storage. A copy whose
	 * length equals the card file's is opened; a copy of 4,200,000 bytes for a 5,000,000-byte file
	 * is deleted and the download prompt follows.
	 */
	private void prepareVideoFileForPlay(FsDirectoryEntry clickedItem) {
		
		if(clickedItem == VideoPlayer.processingFile){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SDBrowser.this);
			String dir = pref.getString("localPath", "WiFi@SD");
			String root = Environment.getExternalStorageDirectory().toString() + "/" + dir;

			File file = new File(root + "/" + clickedItem.getName());
			boolean exists = false;
			try{
				if (file.exists()) {
					if(file.length() == clickedItem.getFile().getLength() ){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The authority must match the one the FileProvider is declared with; the
						// grant lets the viewer read the file.
						intent.setDataAndType(FileProvider.getUriForFile(SDBrowser.this, getPackageName() + ".fileprovider", file), "video/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivityForResult(intent,0);
						exists = true;
					}else{
						file.delete();
					}
				}

			}catch (Exception e) {

				e.printStackTrace();
			}
			// Also reached when getFile or the file checks throw.
			if(exists == false){
				promptDownload(clickedItem);
			}
		} 
		else{
			promptDownload(clickedItem);
		}
	}
	/**
	 * Download starts VideoPlayer for the entry through its static field, the value
	 * prepareVideoFileForPlay later compares against; cancel just closes.
	 */
	private void promptDownload(final FsDirectoryEntry entry){
		String message = getString(R.string.prompt_download);
		Dialog alertDialog = new AlertDialog.Builder(SDBrowser.this)
				.setTitle(R.string.video_play)
				.setMessage(message)
				.setPositiveButton(R.string.download,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{	
									Intent intent = new Intent();
									intent.putExtra("type", 0);
									intent.putExtra("filename", entry.getName());
									VideoPlayer.processingFile = entry;
									intent.setClass(SDBrowser.this, VideoPlayer.class);   
									startActivity(intent);
									
								}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{
								}
						})
				.create();
		
			alertDialog.show();
	}
	
	private static void changePhoto(int index){
		// Out-of-range steps are ignored, so navigation stops at the first or last photo.
		if(index < 0 || index >= photoEntries.size()) return;
		if(isChangePhoto) return;
		// Stays set until changePhotoHandler receives message 3.
		isChangePhoto = true;

		FsDirectoryEntry	fileEntry = photoEntries.get(index);

		// Folders head photoEntries, so stepping back from the first photo reaches one and
		// releases the guard with no change.
		if(fileEntry.isDirectory()) { isChangePhoto = false; return; }
		if(fileEntry.isFile()){
			photoIndex = index;
	    	PhotoViewer.processingFile = fileEntry;
			try {
				// Appended to the shared image list, as when a photo is first opened.
				KTCWiFiSD.images.add(fileEntry.getFile());
			} catch (IOException e) {
				e.printStackTrace();
			}	  

			PhotoViewer.ChangePhoto(fileEntry.getName());
		}   
	}
	
	
	/**
	 * Message 1 steps to the previous photo, 2 to the next, 3 releases the guard; other values are
	 * ignored.
	 */
	static class  changePhotoHandler extends Handler {
	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					changePhoto(photoIndex-1);
					break;
				case 2:
					changePhoto(photoIndex+1);
					break;
				case 3:
					isChangePhoto = false;
					break;
			}
		}
	}
	
	static class  DirectoryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {  
			case KTCWiFiSD.DIRECTORY_MSG_READY:
				try {
					FsDirectoryEntry entry = (FsDirectoryEntry)msg.obj;
					if (entry.isDirectory()) {
						// Only the result for the most recently clicked directory is accepted;
						// loads for earlier clicks are ignored. The current directory is pushed
						// before being replaced, which keeps both stacks one level deep per
						// descent. Music stops, as on Back, because musicEntries is rebuilt.
						if ((directoryEntry != null)&&directoryEntry.getName().equals(entry.getName())) {
							if(workingActivity.isMusicPlaying)
								workingActivity.stopMusic();
							directoryStack.push(directory);
				            pathStack.push(directoryEntry.getName());
				            directory = entry.getDirectory();
							updateFileList();        
							workingActivity.updateView();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case KTCWiFiSD.DIRECTORY_MSG_THUMBNAIL:
				// msg.obj is one HashMap holding the entry under "file" and the bitmap under
				// "image", read through two unchecked casts.
				FsDirectoryEntry file = ((HashMap<String,FsDirectoryEntry>)msg.obj).get("file");
				Bitmap thumb = ((HashMap<String,Bitmap>)msg.obj).get("image");
				// Finds the row image tagged with this entry; it is null when the row is off
				// screen, and then nothing is drawn.
				ImageView imageView = (ImageView)((ListView)workingActivity.findViewById(R.id.fileListView)).findViewWithTag(file);
				
				if(imageView != null){
					System.out.println("Brian: file.getName:"+file.getName());
					// RAW files always get a fixed icon, and their thumbnail is not cached.
					if (ReadRAW.isSupportedRAWType(file.getName())) {
						imageView.setImageResource(R.drawable.browse_btn_raw);
					}else if(thumb != null) { 
						// The full bitmap is cached and a copy scaled to the thumb_width by
						// thumb_height resources, without filtering, is shown.
						workingActivity.adapter.putBitmap(file,thumb);
						imageView.setImageBitmap(Bitmap.createScaledBitmap(thumb,
								workingActivity.getResources().getInteger(R.integer.thumb_width),
								workingActivity.getResources().getInteger(R.integer.thumb_height),
								false));
	
					} else {
						imageView.setImageResource(R.drawable.browse_btn4);
					}
				}
				break;
			// The root became readable after the activity started, so DCIM or the root is opened
			// now.
			case KTCWiFiSD.DIRECTORY_MSG_ROOT_READY:
				workingActivity.setupFirstPageToDCIM();
				workingActivity.updateView();
				break;			
			}
		}
	}
	static class MediaEventHandler extends Handler {
		@Override
	    public void handleMessage(Message msg) {
			boolean streamability = false;
			switch(msg.what){
			case KTCWiFiSD.FILE_MSG_VIDEO_STREAMING_CAPABILITY:
				// arg1 of 1 means the card can stream the file.
				streamability = (msg.arg1 == 1)? true:false;
				FsDirectoryEntry file = (FsDirectoryEntry)msg.obj;				
				if(streamability)
					workingActivity.playVideo(file);
				else
					workingActivity.prepareVideoFileForPlay(file);
				break;
			case KTCWiFiSD.FILE_MSG_LOADING_ERROR:
				System.out.println(("KTC: error,code="+msg.arg1));
				// Errors and completion both mark the stream complete; the error code is only
				// logged.
				ProgressiveStreamHandler.complete = true;
				break;
			case KTCWiFiSD.FILE_MSG_LOADING_COMPLETE:
				ProgressiveStreamHandler.complete = true;
				break;
			}
		}
	}


}
