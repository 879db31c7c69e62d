/*
 * Turns the WiFi SD card manager's callbacks into Android Handler messages for the app's screens,
 * and passes the app's commands to that manager through one static instance made by startSDCard.
 * Screens register handlers in four roles: any number of directory and file handlers, plus one
 * info handler and one login handler. Each callback picks a role and posts a Message whose what,
 * arg1, arg2 and obj carry the result. Loads started by loadImage or loadFile are tied to the
 * caller's handler in fileToHandler, so their progress, completion and error go to that handler
 * alone until completion or error removes the tie. Card facts such as capacity, FAT type and
 * addresses are read from the manager's current device, with empty or zero values when no card is
 * connected.
 */
package com.mellania.wifisd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.galtalin.wifisd.api.ReadRAW;
import com.galtalin.wifisd.api.WiFiSDDevice;
import com.galtalin.wifisd.api.WiFiSDEventListener;
import com.galtalin.wifisd.api.WiFiSDFileEventListener;
import com.galtalin.wifisd.api.WiFiSDFileSystem;
import com.galtalin.wifisd.api.WiFiSDManager;
import com.galtalin.wifisd.protocol.WiFiInfo;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.fat.FatFileSystem;
import de.zalteno.fs.fat.FatType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class KTCWiFiSD implements WiFiSDEventListener,WiFiSDFileEventListener,WiFiSDManager.VideoFileListener {
	
	/**
	 * Each list is matched case-insensitively against the text after the last dot of a file name
	 * by the matching isSupported method below.
	 */
	private static final String[] SUPPORTED_IMAGE_TYPE = {"JPG","BMP","PNG", "RAW"};
	private static final String[] SUPPORTED_MUSIC_TYPE = {"MP3","WAV"};
	private static final String[] SUPPORTED_VIDEO_TYPE = {"AVI","MOV","MP4","WMV", "M4V", "3GP", "3G2", "M2T", "MTS", "M2TS", "M2V"};
	private static final String[] SUPPORTED_STREAMING_VIDEO = {"MP4","M4V","3GP", "3G2", "M2T", "MTS" };
	
	/**
	 * Set by startSDCard and null before that, so every caller depends on startSDCard having run
	 * first.
	 */
	public static KTCWiFiSD sdCard; 
	public static ArrayList<FsFile> images = new ArrayList<FsFile>();
	public static HashMap<FsDirectoryEntry, ByteBuffer> dataMap = new HashMap<FsDirectoryEntry, ByteBuffer>();
	private ArrayList<Handler> directoryHandlers = new ArrayList<Handler>();
	private ArrayList<Handler> fileHandlers = new ArrayList<Handler>();
	private Handler infoHandler = null;
	private Handler loginHandler = null;
	/**
	 * Message codes for the login handler. Each handler group numbers its codes from 0, so the
	 * same what value means different things to a login, directory, file or info handler; a
	 * handler's messages must be read by the group it was registered in.
	 */
	public static final int LOGIN_RESULT = 0;
	public static final int DEVICE_FOUND = 1;
	public static final int DEVICE_ERROR = 2;
	public static final int UNFORMATTED_ERROR = 3;
	
	/**
	 * Ties an entry being loaded to the handler that asked for it. loadImage and loadFile fill it,
	 * and completion or error removes the entry's tie. Lookup relies on FsDirectoryEntry's equals
	 * and hashCode.
	 */
	private HashMap<FsDirectoryEntry, Handler> fileToHandler = new HashMap<FsDirectoryEntry, Handler>();
	
	public static final int DIRECTORY_MSG_READY = 0;
	public static final int DIRECTORY_MSG_THUMBNAIL = 1;
	public static final int DIRECTORY_MSG_ROOT_READY = 2;

	public static final int FILE_MSG_LOADING_COMPLETE = 0;
	public static final int FILE_MSG_LOADING_PROGRESS = 1;
	public static final int FILE_MSG_DATA_UPDATED = 2;
	public static final int FILE_MSG_LOADING_ERROR = 3;
	public static final int FILE_MSG_VIDEO_STREAMING_CAPABILITY = 4;

	public static final int INFO_MSG_READY = 0;
	public static final int OP_MODE_CHANGED = 1;
	private WiFiSDManager mgr;
	
	static void startSDCard(Context context)
	{
		sdCard = new KTCWiFiSD(context);
	}
	
	/**
	 * Registers this object for device, file and video callbacks, and is private so that only
	 * startSDCard creates instances.
	 */
	private KTCWiFiSD (Context context) {
		mgr = WiFiSDManager.defaultWiFiSDManager(context);
		mgr.addEventListener(this);
		mgr.addFileEventListener(this);
		mgr.addVideoFileListener(this);	
	}
	
	/**
	 * With no login handler set, the found device is not passed on.
	 */
	public void onDeviceFound(WiFiSDDevice device) {
		if(loginHandler != null) {
			Message msg = loginHandler.obtainMessage(DEVICE_FOUND, device);
			loginHandler.sendMessage(msg);
		}
	}

	public void onDirectoryReady(FsDirectoryEntry entry) {
		// Called when reading the directory entry is done; notifies every directory handler.
        for(Handler ha : directoryHandlers) {
        	ha.sendMessage(ha.obtainMessage(DIRECTORY_MSG_READY, entry));
        }
	}

	public void onRootDirectoryReady(FsDirectory rootDirectory) {
		for(Handler ha : directoryHandlers) {
			Message msg = ha.obtainMessage(DIRECTORY_MSG_ROOT_READY, rootDirectory);
        	ha.sendMessage(msg);
        }
	}

	/**
	 * Only the filesystem and unformatted codes are forwarded, as DEVICE_ERROR and
	 * UNFORMATTED_ERROR with the message as obj. Other codes, or a missing login handler, post
	 * nothing.
	 */
	public void onDeviceError(int errorCode, final String message) {
		if(loginHandler!=null) {
			if(errorCode == WiFiSDDevice.DEVICE_FILESYSTEM_ERROR) {
				Message msg = loginHandler.obtainMessage(DEVICE_ERROR, message);
				loginHandler.sendMessage(msg);
			} else if (errorCode == WiFiSDDevice.DEVICE_UNFORMATTED_ERROR) {
				Message msg = loginHandler.obtainMessage(UNFORMATTED_ERROR, message);
				loginHandler.sendMessage(msg);
			}
		}
	}

	public void onFileLoaded(FsDirectoryEntry entry, Bitmap image, ByteBuffer buffer) {
		System.out.println("KTC: 	onFileLoaded:"+entry.getName());
		// A tied handler gets the result alone and its tie is removed, so another load of the same
		// entry needs a new registration. With no tie, every file handler gets it. The bitmap
		// travels as obj with both args 0.
		Handler h = fileToHandler.get(entry);
		if (h != null) {
			System.out.println("KTC: 	handler:" + h);
			h.sendMessage(h.obtainMessage(FILE_MSG_LOADING_COMPLETE, 0, 0, image));
			fileToHandler.remove(entry);
		} else {
			 for(Handler ha : fileHandlers) {
				 System.out.println("KTC: 	handler:"+ha.toString());
				 ha.sendMessage(ha.obtainMessage(FILE_MSG_LOADING_COMPLETE, 0, 0, image));
			 }
		}
	}

	public void onFileLoading(FsDirectoryEntry entry, int msgType, float percent) {
		Handler h = fileToHandler.get(entry);
		if (h != null) {
			// arg1 carries the manager's msgType and arg2 the whole percent, truncated: 0.456
			// becomes 45. The tie stays, so later progress reaches the same handler.
			h.sendMessage(h.obtainMessage(FILE_MSG_LOADING_PROGRESS, msgType, (int)(percent*100), entry));
		} else {
			for(Handler ha : fileHandlers) {
				ha.sendMessage(ha.obtainMessage(FILE_MSG_LOADING_PROGRESS, msgType, (int)(percent*100), entry));
			}
		}
	}

	public void onFileLoadingError(FsDirectoryEntry entry, int errorType, String errMsg) {
		// Unlike completion, an error only reaches a tied handler and is dropped when there is
		// none. errorType goes in arg1 and the entry in obj; errMsg is not forwarded.
		Handler h = fileToHandler.get(entry);
		if (h != null) {
			h.sendMessage(h.obtainMessage(FILE_MSG_LOADING_ERROR, errorType, 0, entry));
			fileToHandler.remove(entry);
		}
	}

	public void onThumbnailImageLoaded(FsDirectoryEntry entry, Bitmap thumbnailImage) {
		      System.out.println("KTC: thumbNailImageReady: file=" + entry.getName());
	          // A null thumbnail is only logged, and no directory handler hears of it.
	          if (thumbnailImage == null)
	        	  System.out.println("KTC: 	thumbnailImage=" + null);
	          else {
	        	  System.out.println("KTC: 	thumbnailImage=(" + thumbnailImage.getWidth() + "x" + thumbnailImage.getHeight() + ")");
		          // One map with keys "file" and "image" is shared as obj by every directory
		          // handler's message.
		          HashMap<String,Object> map = new HashMap<String, Object>();
		          map.put("file", entry);
		          map.put("image", thumbnailImage);
		          for(Handler ha : directoryHandlers) {
					ha.sendMessage(ha.obtainMessage(DIRECTORY_MSG_THUMBNAIL, map));
		          }
	          }
	}

	public void onSDDataUpdated() {
		for(Handler ha : fileHandlers) {
			System.out.println("KTC: onSDDataUpdated, handler=" + ha);
			// Each send has its own try, so an exception for one handler does not stop the rest
			// from being told.
			try{
				ha.sendMessage(ha.obtainMessage(FILE_MSG_DATA_UPDATED));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onWiFiInfoReceived(WiFiInfo wifiInfo) {
		if(infoHandler == null) {
			//TODO: Error
		} else {
			Message msg = infoHandler.obtainMessage(INFO_MSG_READY, wifiInfo);
			infoHandler.sendMessage(msg);
		}
	}
	
	public void onAuthenticateResult(int code) {
		if(loginHandler == null) {
			//TODO: Error
		} else {
			// The authentication code goes in arg1.
			Message msg = loginHandler.obtainMessage(LOGIN_RESULT,code,0);
			loginHandler.sendMessage(msg);
		}
	}
	
	public void onWiFiOPModeChanged() {
		if(infoHandler == null) {
			//TODO: Error
		} else {
			Message msg = infoHandler.obtainMessage(OP_MODE_CHANGED);
			infoHandler.sendMessage(msg);
		}
	}
	
	void start(String userName, String password, String folder) {
		try {
			mgr.start(userName, password, folder);
		} catch (IOException e) {
			// An IOException is reported as a filesystem error, so the login handler gets
			// DEVICE_ERROR with the exception's message.
			e.printStackTrace();
			onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e.getLocalizedMessage());
		}
	}
	
	void updateFolder(String folder) {
		mgr.updateFolder(folder);
	}
	
	void authenticate(String userName, String password) {
		mgr.authenticate(userName, password);
	}

	FsDirectory getRootDirectory() {
		// Returns null when no device is connected or getRoot throws.
		if (mgr.device != null) {
			try {
				return mgr.getRoot();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void onFileSystemConstructed(WiFiSDFileSystem fs) {
	}


	void addDirectoryHandler(Handler hand) {
		directoryHandlers.add(hand);
	}

	void addFileHandler(Handler hand) {
		System.out.println("KTC: addFileHandler:"+hand);
		fileHandlers.add(hand);
	}

	void setInfoHandler(Handler hand) {
		infoHandler = hand;
	}
	
	void setLoginHandler(Handler hand) {
		loginHandler = hand;
	}

	void removeDirectoryHandler(Handler hand) {
		directoryHandlers.remove(hand);
	}

	void removeFileHandler(Handler hand) {
		System.out.println("KTC: removeFileHandler:"+hand);
		fileHandlers.remove(hand);
	}
	
	void removeInfoHandler(Handler hand) {
		// Clears the single info slot whatever handler is passed.
		infoHandler = null;
	}
	
	void getDirectory(FsDirectoryEntry entry) {
		mgr.getDirectory(entry);
	}

	void cancelDirectoryReading(FsDirectoryEntry entry) {
		mgr.cancelDirectoryReading(entry);
	}

	void loadThumb(FsDirectoryEntry entry) {
		mgr.loadThumbnail(entry);
	}

	public void loadImage(FsDirectoryEntry entry, Handler hand, int width, int height) {
		// The shared static dataMap is emptied first. The handler is registered before the manager
		// is asked to load, so callbacks for this entry already find their target.
		dataMap.clear();
		
		fileToHandler.put(entry, hand);
		mgr.loadImage(entry, width, height);
	}
	
	void cancelFileLoading(FsDirectoryEntry entry) {
		mgr.cancelFileLoading(entry);
	}

	public void loadFile(FsDirectoryEntry entry, Handler hand, long maxLength) {
		try{
			// Registration comes first for the same reason as in loadImage. Any exception from the
			// manager is printed and told to the handler as a loading error.
			fileToHandler.put(entry, hand);
			mgr.loadFile(entry, maxLength);
		} catch(Exception e) {
			e.printStackTrace();
			onFileLoadingError(entry, WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e.getLocalizedMessage());
		}
	}
	
	public void loadNewShotImage(int width, int height) {
		System.out.println("KTC: KTCWiFiSD:loadNewShotImage");
		mgr.loadNewShotImage(width, height);
	}
	
	public void swapWiFiOPMode() {
		mgr.swapWiFiOPMode();
	}

	static boolean isSupportedImageType(String fileName) {
		// With no dot, lastIndexOf gives -1 and the whole name is compared; "photo.tar.jpg" yields
		// "jpg", which matches JPG.
		int extPointer = fileName.lastIndexOf('.');
		String ext = fileName.substring(extPointer+1);
		int len = SUPPORTED_IMAGE_TYPE.length;
        for(int i=0; i<len; i++) {
        	if (ext.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
        		return true;
        	}
        }
        // When no listed extension matches, the answer is left to ReadRAW's check.
        return isSupportedRAWType(fileName);
	}
	
	static boolean isSupportedRAWType(String fileName) {
		return ReadRAW.isSupportedRAWType(fileName);
	}
	
	static boolean isSupportedMusicType(String fileName) {
		int extPointer = fileName.lastIndexOf('.');
		String ext = fileName.substring(extPointer+1);
		int len = SUPPORTED_MUSIC_TYPE.length;
        for(int i=0; i<len; i++) {
        	if (ext.equalsIgnoreCase(SUPPORTED_MUSIC_TYPE[i])) {
        		return true;
        	}
        }
        return false;
	}
	
	static boolean isSupportedVideoType(String fileName) {
		int extPointer = fileName.lastIndexOf('.');
		String ext = fileName.substring(extPointer+1);
		int len = SUPPORTED_VIDEO_TYPE.length;
        for(int i=0; i<len; i++) {
        	if (ext.equalsIgnoreCase(SUPPORTED_VIDEO_TYPE[i])) {
        		return true;
        	}
        }
        return false;
	}
	
	static boolean isSupportedStreamingVideo(String fileName) {
		int extPointer = fileName.lastIndexOf('.');
		String ext = fileName.substring(extPointer+1);
		int len = SUPPORTED_STREAMING_VIDEO.length;
        for(int i=0; i<len; i++) {
        	if (ext.equalsIgnoreCase(SUPPORTED_STREAMING_VIDEO[i])) {
        		return true;
        	}
        }
        return false;
	}
	
	String getVolumeLabel() {
		if (mgr.device == null) return "";
		String res = "";
        try {
	    	// A failed cast or any other exception leaves the result as "".
	    	FatFileSystem fatFs = (FatFileSystem) mgr.device.fs;
	    	res =  fatFs.getVolumeLabel();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return res;
	}
	
    String getFatType() {
		if (mgr.device == null) return "";
    	String res = "";
        try {
        	// exFAT is checked before the cast to FatFileSystem. A FatType other than the three
        	// listed, or an exception, returns "".
        	if (mgr.device.isExFat)
        		res = "exFAT";
        	else {
		    	FatFileSystem fatFs = (FatFileSystem) mgr.device.fs;
		    	FatType t =  fatFs.getFatType();
		    	if (t == FatType.FAT12)
		    		res = "FAT12";
		    	else if (t == FatType.FAT16)
		    		res = "FAT16";
		    	else if (t == FatType.FAT32)
		    		res = "FAT32";
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return res;
    }
    
    long getCapacity() {
        long  res = 0;
        // Returns 0 when no device is connected or reading the size throws.
        if (mgr.device == null) return 0;
        try {
			res = mgr.device.getSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return res;
    }
    
    String getMacAddress() {
		// This and the next three getters return "" without a device and otherwise return the
		// device's value directly.
		if (mgr.device == null) return "";
        return mgr.device.getMacAddress();
    }
    
    String getIP() {
		if (mgr.device == null) return "";
        return mgr.device.getIPString();
    }
    
    String getFirmwareVersion() {
		if (mgr.device == null) return "";
        return mgr.device.getFirmwareVersion();
    }
    
    String getSubVersion() {
		if (mgr.device == null) return "";
        return mgr.device.getSubVersion();
    }
    
    void getWifiInfo() {
    	mgr.queryWifiInfo();
    }
    
    void updateWiFiInfo(WiFiInfo wifiInfo) {
    	mgr.updateWiFiInfo(wifiInfo);
    }
    
    void checkVideoStreamability(FsDirectoryEntry entry) {
    	mgr.checkVideoStreamability(entry);
    }
    
	@Override
	public void onStreamingModeCallback(FsDirectoryEntry entry, boolean res) {
		for (Handler hand : fileHandlers) {
			// The result goes in arg1 as 1 for true and 0 for false, with the entry as obj, to
			// every file handler.
			hand.sendMessage(hand.obtainMessage(FILE_MSG_VIDEO_STREAMING_CAPABILITY, res==false?0:1, 0, entry));
		}
	}
    
    boolean isCardConnected() {
    	return mgr.device != null;
    }
    
    boolean isFileSystemReady() {
    	// A connected card whose file system has not been built yet reports false here.
    	return (mgr.device != null && mgr.device.fs != null);
    }

	public void writeFileTo(OutputStream out, FsDirectoryEntry entry, long writeFrom, long writeLength) throws IOException {
		mgr.writeFileTo(out, entry, writeFrom, writeLength);
	}
	
	void closeDevice() { 
		mgr.closeDevice();
		// With mgr null, every later method that reaches mgr throws NullPointerException, until
		// startSDCard makes a new instance.
		mgr = null;
	}

	void setUserAccount(String userName, String password) {
		mgr.setUserAccount(userName, password);
	}
	
	boolean isAPMode() {
		// Reads the device without a null check, so it needs a connected card, as isCardConnected
		// reports.
		return mgr.device.getAPMode();
	}
	
	void startShootAndView() {
		mgr.invokeShootAndViewFeature();
	}
	
	void setMyIp(String myIp) { 
	}


}
