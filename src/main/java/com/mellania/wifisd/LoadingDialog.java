/*
 * Copies a list of card directory entries one at a time into a local folder while a dialog shows
 * the current name, a thumbnail, an overall percentage and the Wi-Fi signal strength. onCreate
 * sums the file lengths on a background thread and posts message 100. The handler then sets the
 * bar maximum and calls loadNextFile, which starts one copy thread per file. Each completion
 * message arriving at the registered handler adds the finished length to accumulativeData and
 * starts the next entry. onDismiss unregisters the handler, stops the signal timer and deletes a
 * file still being written.
 */
package com.mellania.wifisd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtalin.wifisd.api.ReadRAW;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration {
	private List<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	private FileOutputStream fileOutputStream;
	private Context context;
	/**
	 * loadingIndex counts entries started, so the current one is files.get(loadingIndex - 1);
	 * accumulativeData is the byte total of finished files, and adding the current file's byte
	 * count gives overall progress.
	 */
	private int loadingIndex, accumulativeData = 0;
	private long loadingLength;
	private File loadingFile = null;
	private Handler fileHandler;
	/**
	 * Written on the UI thread and read by copy threads, so volatile; once true, a failing copy
	 * thread posts no completion message.
	 */
	private volatile boolean completed = false;
	private WifiManager wifiManager;
	private Timer wifiTimer = new Timer();
	
	/**
	 * Message codes: 0 means the current file ended; 1 is progress, with arg1 as bytes of the
	 * current file and arg2 passed on as rssi; 100 carries the total byte length; 900 carries
	 * the Wi-Fi strength text.
	 */
	static class FileEventHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what) {
			case KTCWiFiSD.FILE_MSG_LOADING_COMPLETE:
				// current file finished: count its length and continue with the next one
				workingDialog.accumulativeData += workingDialog.loadingLength;
				workingDialog.loadNextFile();
				break;
			case KTCWiFiSD.FILE_MSG_LOADING_PROGRESS:
				ProgressBar bar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
				// Example: two finished files totalling 3000 bytes and arg1 of 500 put the bar at
				// 3500.
				bar.setProgress(workingDialog.accumulativeData + msg.arg1);
				workingDialog.progressIndicator(workingDialog.accumulativeData + msg.arg1, bar.getMax(), msg.arg2);
				break;
			case 100:
				workingDialog.setTotalLength(msg.arg1);
				break;
			case 900:
				workingDialog.progressIndicator((String)msg.obj);
				break;
				
			}
		}
	}
	/**
	 * The static handler reaches the dialog only through this field, and each constructor
	 * overwrites it, so messages always go to the most recently built dialog.
	 */
	private static LoadingDialog workingDialog; 

	public LoadingDialog(final Context context, List<FsDirectoryEntry> fileList) {
		super(context);
		this.context = context;
		this.files.addAll(fileList);
		workingDialog = this;
		this.fileHandler = new FileEventHandler();
		// Registration here is paired with removeFileHandler in onDismiss; without that, a
		// dismissed dialog would keep receiving card events.
		KTCWiFiSD.sdCard.addFileHandler(fileHandler);
		this.setOnDismissListener(this);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(inflater.inflate(R.layout.dialog_loading, null));
		setTitle(R.string.download);
		this.setCanceledOnTouchOutside(false);
		// First signal reading after one second, then every second until onDismiss cancels the
		// timer.
		wifiTimer.schedule(new WifiMonitor(), 1000, 1000);
		
		TextView textView = (TextView) findViewById(R.id.textLoadingFile);
		// Needs a non-empty list; an empty one throws here.
		textView.setText(files.get(0).getName()+" (1/"+ files.size() + ")");
		// Lengths are summed off the UI thread. Message 100 then sets the bar and starts the first
		// file; a length that cannot be read ends the sum there.
		new Thread(){
			public void run() {
				int length = 0;
				try {
					for( FsDirectoryEntry file : files )
						length += file.getFile().getLength();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = fileHandler.obtainMessage(100, length, 0);
				fileHandler.sendMessage(msg);

			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns the path of the first volume whose removable flag equals is_removable. Returns null
	 * if no volume matches or any reflective call fails.
	 */
	public static String getStoragePath(Context mContext, boolean is_removable) {
		  StorageManager mStorageManager =
			(StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
		  Class<?> storageVolumeClazz = null;

			try {
				storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
				Method mGetVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
				Method getPath = storageVolumeClazz.getMethod("getPath");
				Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
				Object result = mGetVolumeList.invoke(mStorageManager);
				 for (int i = 0; i < Array.getLength(result); i++) {
					 Object storageVolumeElement = Array.get(result, i);
					 String path = (String) getPath.invoke(storageVolumeElement);
					 boolean removable = (boolean)isRemovable.invoke(storageVolumeElement);
					 if (is_removable == removable) {
						 return path;
					 }
				 }
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
		  return null;
	}
	/**
	 * Runs on the UI thread, first from setTotalLength with loadingIndex 0 and then after each
	 * completion message. The first block asks the media scanner to index the file just finished,
	 * if it exists; the rest either marks the download complete or starts the next copy.
	 */
	private void loadNextFile() {
		if( loadingIndex > 0 ) {
			FsDirectoryEntry entry = files.get(loadingIndex -1);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String prefDir = prefs.getString("localPath", "WiFi@SD"); 
			String fileDirStr;
			// Before API level M the folder sits under the EXTERNAL_STORAGE environment path; from
			// M on it sits under the first non-removable volume found by getStoragePath.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				fileDirStr = System.getenv("EXTERNAL_STORAGE") + "/" +  prefDir;
			} else {
				fileDirStr = getStoragePath(context, false) + "/" + prefDir;
			}
			File fileDir = new File(fileDirStr);
			if( !fileDir.exists() )
				fileDir.mkdirs();
			String name = entry.getName();
			// The same RAW-to-JPG renaming as the copy thread, so the scanned name matches the
			// name that was written.
			if (ReadRAW.isSupportedRAWType(name))
				name=ReadRAW.RAWtoJPG(name);
			File file = new File(fileDir, name);
			if( file.exists() ) {
			try {
				MediaScannerConnection.scanFile(context,
		                new String[] { file.toString() }, null,
		                new MediaScannerConnection.OnScanCompletedListener() {
		                    @Override
		                    public void onScanCompleted(String path, Uri uri) {
		                    }
		        });
			} catch(Exception e) {
				e.printStackTrace();
			}
			}
		}
		// An index equal to the list size means the last file has finished; the button text
		// changes, but its listener still dismisses.
		if( loadingIndex >= files.size() ) {
			completed = true;
			TextView textView = (TextView) findViewById(R.id.textLoadingFile);
			textView.setText(R.string.download_complete);
			Button buttonDismiss = (Button) findViewById(R.id.buttonDismiss);
			buttonDismiss.setText(R.string.confirm);
			return;
		}
		// Post-increment makes the shown counter 1-based: the first call copies index 0 and shows
		// "(1/3)" for three files.
		final FsDirectoryEntry entry = files.get(loadingIndex++);
		ImageView image = (ImageView) findViewById(R.id.thumb);
		if (FileListViewAdapter.fsToBmp.get(entry) != null )
			image.setImageBitmap(FileListViewAdapter.fsToBmp.get(entry));

		TextView textView = (TextView) findViewById(R.id.textLoadingFile);
		textView.setText(entry.getName()+" (" + loadingIndex + "/"+ files.size() + ")");

		try {
			// If getLength throws, the file counts 0 bytes when message 0 adds loadingLength.
			loadingLength = (int) entry.getFile().getLength();
		} catch (Exception e1) {
			e1.printStackTrace();
			loadingLength = 0;
		}
		new Thread(){
			public void run() {
				try {
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					String fileDirStr = prefs.getString("localPath", "WiFi@SD");
					String prefix;
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						prefix = System.getenv("EXTERNAL_STORAGE") + "/";
					} else {
						prefix = getStoragePath(context, false) + "/";
					}
					File fileDir = new File(prefix + fileDirStr);
					if( !fileDir.exists() )
						fileDir.mkdirs();
					String name = entry.getName();
					if ( ReadRAW.isSupportedRAWType(name) )
						name=ReadRAW.RAWtoJPG(name);
					loadingFile = new File(fileDir, name);
					
					System.out.println("KTC: loadNextFile:" + entry.getName());
					
					fileOutputStream = new FileOutputStream(loadingFile);
					// On success this thread posts nothing; the next file starts only when a
					// completion message reaches the handler.
					KTCWiFiSD.sdCard.writeFileTo(fileOutputStream, entry, 0, entry.getFile().getLength());
					
					// Shares the lock with onDismiss, so the dialog's close-and-delete cannot run
					// while this thread closes and clears the same stream.
					synchronized (LoadingDialog.this) {
					fileOutputStream.close();
					fileOutputStream = null;
					loadingFile = null;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// The target is deleted only when its size differs from the card entry's
						// length, so a fully written file survives a late error.
						if( loadingFile !=null && loadingFile.length() != entry.getFile().getLength()){
							loadingFile.delete();
							loadingFile = null;
						}
						fileOutputStream.close();
						fileOutputStream = null;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// After finishing or dismissal, no completion is posted, which ends the chain
					// of loadNextFile calls.
					if(completed)
						return;
					Message msg = fileHandler.obtainMessage(KTCWiFiSD.FILE_MSG_LOADING_COMPLETE);
					fileHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	private void progressIndicator(int progress,int length, int rssi) {
		TextView textView = (TextView) findViewById(R.id.textLoadingIndicator);
		// Example: progress 3500 of a 7000-byte maximum shows "50%".
		textView.setText( (int)(progress / (float)length * 100) + "%" );
	}
	private void progressIndicator(String wifi) {
		TextView textView = (TextView) findViewById(R.id.textLoadingIndicator);
		String text = textView.getText().toString();
		// Keeps only the text before the first space, the percentage, so each signal update
		// replaces the previous one: "50% wifi strength:-60" becomes "50%" plus the new text.
		int blank = text.indexOf(" ");
		if (blank!=-1)
			text=text.substring(0, blank);
		textView.setText(text + wifi);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Setting completed before closing the stream stops the copy thread's error path from
		// posting another completion once the stream fails.
		if( !completed ) {
			completed = true;
				try{
				synchronized (this) {
				if( fileOutputStream != null ){
					fileOutputStream.close();
					fileOutputStream = null;
					loadingFile.delete();
				}
				}
				}catch(Exception e){
					e.printStackTrace();
				}
		}
		wifiTimer.cancel();
		KTCWiFiSD.sdCard.removeFileHandler(fileHandler);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	/**
	 * Runs when message 100 arrives, so copying begins only after the bar maximum is set;
	 * loadingIndex is still 0, so loadNextFile skips its scan step.
	 */
	private void setTotalLength(int length) {
		ProgressBar bar = (ProgressBar) findViewById(R.id.total_progressing);
		bar.setMax(length);
		bar.setProgress(0);

		Button buttonDismiss = (Button) findViewById(R.id.buttonDismiss);
		buttonDismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		loadNextFile();
	}
	
	/**
	 * Posts the RSSI as message 900 because this runs on a timer thread, not the UI thread; there
	 * it goes after the text before the first space (the percentage shown then).
	 */
	class WifiMonitor extends TimerTask{
		@Override
		public void run() {
			String text=" wifi strength:"+Integer.toString(wifiManager.getConnectionInfo().getRssi());
			Message msg = fileHandler.obtainMessage(900, 0, 0, text);
			fileHandler.sendMessage(msg);
		}
	}
}
