/*
 * Drives a Wi-Fi SD card over UDP. It broadcasts discovery requests until a card-info reply
 * arrives, then reads raw sectors by sending one shared read request and rebuilding the data
 * packets that come back. A FAT or exFAT file system view is built from those sectors. Caller
 * threads block on dataBuffer inside readData or readDataTo until dataReceiverThread, running
 * processDataPacket, has every packet of the current transfer ID and notifies them. A 20 ms
 * housekeeping timer runs the queued directory, file, thumbnail and refresh jobs one at a time,
 * gated by the shared getDataSending flag, and results reach listeners through callbacks.
 */
package com.galtalin.wifisd.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.galtalin.wifisd.protocol.AuthenticatePacket;
import com.galtalin.wifisd.protocol.CardInfoPacket;
import com.galtalin.wifisd.protocol.DataPacket;
import com.galtalin.wifisd.protocol.GetCardInfoPacket;
import com.galtalin.wifisd.protocol.KTCPacket;
import com.galtalin.wifisd.protocol.KTCProtocolAbstraction;
import com.galtalin.wifisd.protocol.PasswordTypePacket;
import com.galtalin.wifisd.protocol.QueryWiFiInfoPacket;
import com.galtalin.wifisd.protocol.ReadDataPacket;
import com.galtalin.wifisd.protocol.SetWiFiInfoPacket;
import com.galtalin.wifisd.protocol.SwapWiFiOPModePacket;
import com.galtalin.wifisd.protocol.Utility;
import com.galtalin.wifisd.protocol.WiFiInfo;
import com.galtalin.wifisd.protocol.WiFiInfoPacket;
import com.galtalin.wifisd.protocol.WiFiOPModeChangedPacket;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.exfat.ExFatFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WiFiSDManager
implements InfoPacketListener, DataPacketListener, NewDataInCardPacketListener, 
UDPReceiver.WiFiInfoPacketListener, UDPReceiver.PasswordTypePacketListener, UDPReceiver.WiFiOPModeChangedPacketListener {
	/**
	 * The main receiver binds this local port, and receiveCardInfoPacket opens extra receivers on
	 * the ports just above it; every request goes to UDP_SERVER_PORT on the card.
	 */
	public static final int UDP_CLIENT_PORT = 24388;	
	private static final int UDP_SERVER_PORT = 24387;	
	/**
	 * DEFAULT_TIMEOUT is the time, in milliseconds, that each read waits on dataBuffer before it
	 * resends. DEFAULT_RETRY sets how many resends one chunk may get.
	 */
	private static final int DEFAULT_TIMEOUT = 1500;
	private static final int DEFAULT_RETRY = 5;
	/**
	 * Sectors per request in readDataTo; readData uses chunks of 8 instead.
	 */
	public static final int MAX_TRANSFER_SECTORS = 256;
	/**
	 * isSupportedImageType compares these extensions case-insensitively.
	 */
	private static String[] SUPPORTED_IMAGE_TYPE = {"JPG", "BMP", "PNG", "RAW"};
	
	/**
	 * Bytes of the current file already delivered, used for the progress percentage; writeFileTo
	 * resets it to 0 and doLoadFiles starts it at the requested start position.
	 */
	private static long fileOutputIndex;
	
	private static int maxRetry = DEFAULT_RETRY;
	private static int timeout = DEFAULT_TIMEOUT;
	/**
	 * Counted in housekeeping runs of 20 ms each, so 200 runs is about 4 s of no completed
	 * transfer before the busy flags are forcibly cleared.
	 */
	private static int transmitTimeout = 200;
	
	/**
	 * True only while readDataTo is inside a write to the caller's stream.
	 */
	static boolean monitoring;
	
	/**
	 * The flags below are shared between caller threads, dataReceiverThread and the timer;
	 * getDataSending is the single busy flag for all queued jobs, and fileLoadingAborted is
	 * checked between chunks.
	 */
	private static AtomicInteger retryCount = new AtomicInteger(0);	
	private static AtomicBoolean dataSending = new AtomicBoolean(false);
	private static AtomicInteger readDataTimerTick = new AtomicInteger(0);
	private static AtomicBoolean newDataInSDCard = new AtomicBoolean(false);
	/**
	 * Set by processDataPacket once every slot of receivedPackets is filled for the current
	 * transfer ID; the readers clear it before each request.
	 */
	private static AtomicBoolean dataCollected = new AtomicBoolean();
	private static AtomicBoolean getDataSending = new AtomicBoolean(false);	
	private static AtomicBoolean gettingImage = new AtomicBoolean(false);
	private static AtomicBoolean fileLoadingAborted = new AtomicBoolean(false);
	
	/**
	 * When non-null, readData also copies every received chunk here; cancelFileLoading and any
	 * write failure set it back to null.
	 */
	public static OutputStream outputStream;
	private static FileOutputStream fileOutputStream;
	
	
	/**
	 * Holds one slot per packet expected for the current request. It is reallocated on each send,
	 * so a retry starts collecting from empty.
	 */
	private static DataPacket[] receivedPackets;
	/**
	 * The buffer of the reader now blocked; it is also the monitor that processDataPacket
	 * notifies. While it is null, arriving packets feed the boot-sector steps instead.
	 */
	private static ByteBuffer dataBuffer;
	/**
	 * Single request object reused for every read; its transfer ID is what processDataPacket
	 * matches to drop late packets.
	 */
	private static ReadDataPacket readDataPacket;
	private static FsDirectoryEntry loadingFile;
	
	/**
	 * Cache of whole-sector buffers keyed by the start sector of each readData call. It is filled
	 * only before a FAT file system exists or on exFAT, and cleared on refresh and at each file
	 * download.
	 */
	private static HashMap<Integer, ByteBuffer> dataMap = new HashMap<Integer, ByteBuffer>();
	
	private ArrayList<UDPReceiver> receivers = new ArrayList<UDPReceiver>();
	private ArrayList<WiFiSDEventListener> eventListeners = new ArrayList<WiFiSDEventListener>();
	private ArrayList<WiFiSDFileEventListener> fileEventListeners = new ArrayList<WiFiSDFileEventListener>();
	/**
	 * Queue of file requests stored as maps with the keys "file", "width", "height" and, from
	 * loadFile, "startPosition"; doLoadFiles consumes the head.
	 */
	private ArrayList<HashMap<String, Object>> waitingFiles = new ArrayList<HashMap<String, Object>>();
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	private ArrayList<FsDirectoryEntry> waitingThumbnails = new ArrayList<FsDirectoryEntry>();
	/**
	 * Packets handed from the UDP receiver callbacks to dataReceiverThread in arrival order.
	 */
	private ArrayList<DataPacket> dataQueue = new ArrayList<DataPacket>();

	/**
	 * True from queryWifiInfo until its first reply, which is then passed to listeners.
	 * Housekeeping queries leave it false, so their replies only set wifiInfoReceived.
	 */
	private boolean wifiInfoQuerying;
	private boolean wifiInfoReceived;
	private String folder;
	
	
	/**
	 * Boot-sector discovery states used by processDataPacket; STATUS_WAITING_DATA follows once the
	 * file system has been parsed.
	 */
	public static final int STATUS_SEARCHING_BOOT_SECTOR = 0;
	public static final int STATUS_WAITING_BOOT_SECTOR = 1;
	public static final int STATUS_WAITING_DATA = 5;
	
	private int status;
	private int currentCluster;
	private Timer timer;
	private UDPReceiver receiver;
    private DatagramSocket sender;
    private byte[] fatLink;
    private boolean fatLinkOutBoundary;
    
    private Thread dataReceiverThread;
    
	/**
	 * Null until the first card-info packet arrives. It is set back to null when an exFAT read
	 * fails, which makes housekeeping resume discovery broadcasts.
	 */
	public WiFiSDDevice device;
	private static long tick;	
	/**
	 * Set by the background walk in getRoot; once true, later getRoot calls return without
	 * polling.
	 */
	private static boolean exFatRootDone;
	public static Context androidContext;
	/**
	 * The one shared instance; closeDevice clears it so the next defaultWiFiSDManager call builds
	 * a new one.
	 */
	private static WiFiSDManager wifiSDManager;

	private ArrayList<VideoFileListener> videoFileListeners = new ArrayList<VideoFileListener>();
	/**
	 * Image names with the file length appended, recorded by invokeShootAndViewFeature as the
	 * baseline that lookForNewImage compares against.
	 */
	private ArrayList<String> oldImages = new ArrayList<String>();

	public void addVideoFileListener(VideoFileListener listener) {
		videoFileListeners.add(listener);
	}
	
	public void removeVideoFileListener(VideoFileListener listener) {
		videoFileListeners.remove(listener);
	}
	
	/**
	 * Called by checkVideoStreamability with true when "moov" appears in the file's first two
	 * sectors, and with false otherwise or when the read fails.
	 */
	public interface VideoFileListener {
		public void onStreamingModeCallback(FsDirectoryEntry videoEntry, boolean streamable);
	}
	

	/**
	 * Fills byteBuffer.remaining() bytes from byte position startPosition, counted from bpbLBA,
	 * and blocks until done. It sends requests of up to 8 sectors, waits on dataBuffer for
	 * processDataPacket, and resends before throwing IOException. The method is static
	 * synchronized, so only one readData runs at a time. It returns true, also when an abort stops
	 * it partway.
	 */
	public static synchronized boolean readData(final long startPosition, ByteBuffer byteBuffer) throws IOException {
		boolean rtn = true;
		WiFiSDDevice device = wifiSDManager.device;
		int totalLength = byteBuffer.remaining();
		
		// Example: with a sector size of 512 and startPosition 1300, reading starts at relative
		// sector 2 and skips offset 276 bytes.
		int sectors = (int) (startPosition / device.getSectorSize());
		int offset = (int) (startPosition % device.getSectorSize());
		
		// A cache hit needs the whole request inside one earlier buffer; the copy indexes the
		// backing array directly, so only the cached buffer's limit matters.
		if ((device.fs == null) || (device.isExFat)) {
			//search previous buffer;
			Set<Integer> keys = dataMap.keySet();
			for(int key: keys){
				long previousOffset = ((long)key * device.getSectorSize());
				ByteBuffer buffer = dataMap.get(key);
				buffer.rewind();
				long limit = previousOffset + buffer.limit();
				if ((startPosition >= previousOffset) && (startPosition + byteBuffer.remaining() <= limit)) {
					byteBuffer.put(buffer.array(), (int) (startPosition - previousOffset), byteBuffer.remaining());
					return true;
				}
			}
		}
		
		// Counts the sectors the range touches. Example: size 512, offset 276, length 1000 gives
		// ceil((1000-236)/512) + 1 = 3, i.e. sectors 2 to 4. A length that fits in the first
		// sector gives a negative fraction, which ceils to 0, so one sector.
		int sectionsToRead = (int) Math.ceil((double)(totalLength - (device.getSectorSize() - offset)) / device.getSectorSize()) + 1;
		// Collects the whole sectors, not just the requested bytes, so the result can be stored in
		// dataMap under the start sector.
		ByteBuffer cacheBuffer = ByteBuffer.allocate(sectionsToRead * device.getSectorSize());
		// Publishing the caller's buffer makes processDataPacket notify this thread instead of
		// running the boot-sector steps.
		dataBuffer = byteBuffer;
		synchronized (dataBuffer) {
			retryCount.set(0);
			while (sectionsToRead > 0) {
				if (fileLoadingAborted.get() == true) break;
				try {
					dataCollected.set(false);
					retryCount.set(0);
					int leadingSectionSize = 8;
					if (sectionsToRead <= 8) {
						leadingSectionSize = sectionsToRead;
					}
					
					sectionsToRead -= leadingSectionSize;
					
					// The card takes absolute LBAs, so the relative sector is offset by the boot
					// sector's LBA.
					readDataPacket.setLBA(device.bpbLBA + sectors);
					sectors += leadingSectionSize;
					readDataPacket.setSectors(leadingSectionSize);
					// A new transfer ID makes processDataPacket ignore any late packet from the
					// previous request.
					readDataPacket.incrementTransferID();
					doSendReadDataPacket();
					
					// This waits while holding the monitor; processDataPacket sets dataCollected
					// and notifies under the same monitor, so the flag is checked after waking,
					// not the wake itself.
					dataBuffer.wait(DEFAULT_TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Each resend keeps the transfer ID but reallocates the slots. With maxRetry 5,
				// getAndIncrement allows counts 0 to 5, so six resends, then breaks at 6 and
				// throws below.
				while (dataCollected.get() == false){
					System.out.println("KTC: timeout receiving data:");
					if (retryCount.getAndIncrement() > maxRetry) break;
					doSendReadDataPacket();
					
					try {
						synchronized(dataBuffer) {
							dataBuffer.wait(DEFAULT_TIMEOUT);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				
				if (dataCollected.get() == false) {
					throw new IOException("retry count > maxTry=" + maxRetry);
				}
				
				// Packets are copied in slot order; only the first packet of the first chunk skips
				// offset bytes, because offset is set to 0 after each chunk.
				for (int i = 0; i < receivedPackets.length; i++) {
					if ((device.fs == null) || (device.isExFat)) {
						cacheBuffer.put(receivedPackets[i].getByteArray(), receivedPackets[i].getDataOffset(), receivedPackets[i].getDataLength());
					}
					// Clamping to remaining() means the last packet may be copied only in part.
					int dataLength = Math.min(receivedPackets[i].getDataLength(), byteBuffer.remaining());
					if ((i == 0) && (offset > 0)){
						dataLength = Math.min((receivedPackets[i].getDataLength() - offset), byteBuffer.remaining());
						byteBuffer.put(receivedPackets[i].getByteArray(), receivedPackets[i].getDataOffset() + offset, dataLength);
					} else {
						byteBuffer.put(receivedPackets[i].getByteArray(), receivedPackets[i].getDataOffset(), dataLength);
					}

	      		    if (fileOutputStream != null){
	     		      try {
	     		    	fileOutputStream.write(receivedPackets[i].getByteArray(), receivedPackets[i].getDataOffset(), dataLength);
	     		    	fileOutputStream.flush();
	     		      } catch (Exception e){
	     		    	  e.printStackTrace();
	     		      }		      
	      		    }
				      
					// A failed mirror write drops the stream, raises the abort flag and ends this
					// read with an IOException.
					if (outputStream != null) {		
						synchronized (outputStream) {
							try {
								outputStream.write(receivedPackets[i].getByteArray(), receivedPackets[i].getDataOffset(), dataLength);
								outputStream.flush();
								System.out.println("KTC outputstream written");
							} catch (IOException e2) {
								e2.printStackTrace();
								outputStream = null;
								fileLoadingAborted.set(true);
								throw e2;
							} catch (Exception e) {
								e.printStackTrace();
								outputStream = null;
								fileLoadingAborted.set(true);								
								throw new IOException("outputStream");
							}							
						}
					}
					
					// Once the caller's buffer is full, the whole-sector copy is cached and the
					// rest of this chunk's packets are skipped.
					if (byteBuffer.remaining() == 0) {
						if ((device.fs == null) || (device.isExFat)) {
							dataMap.put((int) (startPosition / device.getSectorSize()), cacheBuffer);
						}
						break;
					}
				}
				
				offset = 0;
				
				// Progress counts bytes from earlier calls plus this buffer's fill. Example:
				// fileOutputIndex 1048576 plus position 524288 in a 3145728-byte file gives 0.5.
				if (gettingImage.get()) {
					for (WiFiSDFileEventListener listener: wifiSDManager.fileEventListeners) {
						float percentage = 0f;
						try {
							percentage = (float) (fileOutputIndex + byteBuffer.position()) / loadingFile.getFile().getLength();
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.onFileLoading(loadingFile, (int) (fileOutputIndex + byteBuffer.position()), percentage);
					}
				}
			}
		}
		
		// Clearing dataBuffer sends later stray packets back to the boot-sector handling in
		// processDataPacket.
		dataBuffer = null;
		
		return rtn;
	}
	
	/**
	 * Streams totalLength bytes from startPosition into outputStream in requests of up to 256
	 * sectors. A 1-byte buffer serves only as the wait monitor and the marker that a reader is
	 * blocked. Unlike readData, it is not synchronized and throws as soon as the retries for a
	 * chunk run out. count holds the bytes still owed and fileOutputIndex advances for progress.
	 */
	public static void readDataTo(WiFiSDDevice device, OutputStream outputStream, long startPosition, long totalLength) throws IOException {
		dataBuffer = ByteBuffer.allocate(1);
		int count = (int) totalLength;

		int sectors = (int) (startPosition / device.getSectorSize());
		int offset = (int) (startPosition % device.getSectorSize());

		int sectionsToRead = (int) Math.ceil((double)(totalLength - (device.getSectorSize() - offset)) / device.getSectorSize()) + 1;
		synchronized (dataBuffer) {
			retryCount.set(0);
			while (sectionsToRead > 0) {
				if (fileLoadingAborted.get() == true) break;
				try {
					dataCollected.set(false);
					retryCount.set(0);
					int leadingSectionSize = MAX_TRANSFER_SECTORS;
					if (sectionsToRead <= MAX_TRANSFER_SECTORS) {
						leadingSectionSize = sectionsToRead;
					}
					
					sectionsToRead -= leadingSectionSize;
					
					readDataPacket.setLBA(device.bpbLBA + sectors);
					sectors += leadingSectionSize;
					readDataPacket.setSectors(leadingSectionSize);
					readDataPacket.incrementTransferID();
					doSendReadDataPacket();
					
					synchronized(dataBuffer) {
						dataBuffer.wait(DEFAULT_TIMEOUT);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				while (dataCollected.get() == false){
					System.out.println("KTC: timeout receiving data:");
					// The IOException is thrown from inside the retry loop, once retryCount has
					// passed maxRetry.
					if (retryCount.getAndIncrement() > maxRetry) {
						throw new IOException("retry count > maxTry=" + maxRetry);
					}
					doSendReadDataPacket();
					
					try {
						synchronized(dataBuffer) {
							dataBuffer.wait(DEFAULT_TIMEOUT);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				
				if (dataCollected.get() == false) {
					System.out.println("KTC: readDataTo aborted!");				
					throw new IOException("retry count > maxTry=" + maxRetry);
				}				
					
				for (int i = 0; i < receivedPackets.length; i++) {
					int dataLength = Math.min(receivedPackets[i].getDataLength(), count);
				      
					monitoring = true;
					
					// The first packet starts at the in-sector offset and is written in pieces of
					// 1024 bytes or less. Example: offset 100 and a 512-byte packet with plenty
					// owed gives one 412-byte write.
					if ((i == 0) && (offset > 0)){
						dataLength = Math.min((receivedPackets[i].getDataLength() - offset), count);
						
						int totalOffset = receivedPackets[i].getDataOffset() + offset;
						int toWrite = dataLength;
						
						try {
							while (toWrite > 0) {
								int actualLength = Math.min(toWrite, 1024);
								outputStream.write(receivedPackets[i].getByteArray(), totalOffset, actualLength);
								toWrite -= actualLength;
								totalOffset += actualLength;
							}							
						} catch (Exception e2) {
							e2.printStackTrace();
							System.out.println("KTC: readDataTo aborted!");
							monitoring = false;
							throw new IOException("connection reset by peer");
						}
					} else {
						try {
							int totalOffset = receivedPackets[i].getDataOffset();
							int toWrite = dataLength;
							while(toWrite > 0) {
								// actualLength is the whole dataLength, so this loop body runs
								// once per packet.
								int actualLength = dataLength;
								outputStream.write(receivedPackets[i].getByteArray(), totalOffset, actualLength);
								totalOffset += actualLength;
								toWrite -= actualLength;
							}
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("KTC: readDataTo aborted!");								
							monitoring = false;	
							throw new IOException("connection reset by peer");
						}
					}
					outputStream.flush();
					monitoring = false;
					
					count -= dataLength;
					fileOutputIndex += dataLength;
					// Stops inside the chunk once count reaches 0, so bytes past totalLength in
					// the last sector are not written.
					if (count == 0) {						
						break;
					}
				}
				
				offset = 0;
				
				if (gettingImage.get()) {
					for (WiFiSDFileEventListener listener: wifiSDManager.fileEventListeners) {
						float percentage = 0f;
						try {
							percentage = (float) fileOutputIndex / loadingFile.getFile().getLength();
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.onFileLoading(loadingFile, (int) fileOutputIndex, percentage);
					}
				}
			}
		}
		
		dataBuffer = null;
	}	
	
	/**
	 * Binds the main receiver and reuses its socket for sending, with broadcast enabled for
	 * getCardInfo. If binding throws, receiver stays null and the housekeeping timer tries again;
	 * the worker thread and timer start either way.
	 */
	private WiFiSDManager() {
		try {
			receiver = new UDPReceiver(UDP_CLIENT_PORT);
			receiver.addInfoPacketListener(this);

			sender = receiver.getSocket();
		    sender.setBroadcast(true);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		initialize();
	}
	
	/**
	 * Stores the Android context statically, then returns the same shared instance as the
	 * no-argument form.
	 */
	public static WiFiSDManager defaultWiFiSDManager(final Context context){
		androidContext = context;
		return defaultWiFiSDManager();
	}

	/**
	 * Builds the instance on first use; later calls return it until closeDevice clears it.
	 */
	public static WiFiSDManager defaultWiFiSDManager(){
		if (wifiSDManager == null) {
			wifiSDManager = new WiFiSDManager();
		}
		
		return wifiSDManager;
	}
	
	/**
	 * dataReceiverThread drains dataQueue in FIFO order and then waits for receiveDataPacket's
	 * notify; an interrupt from closeDevice makes wait throw, and the thread returns. The timer
	 * runs HouseKeepTimer every 20 ms from time zero.
	 */
	private void initialize() {
		dataReceiverThread = new Thread(){
			public void run(){
				while (true) {
					synchronized (dataQueue) {
						while (dataQueue.size() > 0) {
							DataPacket packet = dataQueue.get(0);
							dataQueue.remove(0);
							processDataPacket(packet);
						}

						try {
							dataQueue.wait();
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
				}
			}
		};
		
		dataReceiverThread.start();

		timer = new Timer("HouseKeepTimer");
		timer.schedule(new HouseKeepTimer(), 0, 20);
	}
	
	/**
	 * Needs a discovered device. It stores the credentials through KTCProtocolAbstraction, then
	 * starts the boot-sector search on a new thread and polls for device.fs for up to 1199 × 100
	 * ms. If no file system appears, it reports DEVICE_UNFORMATTED_ERROR.
	 */
	public void start(final String username, final String password, final String targetFolderName) throws IOException{
		if (device == null) {
			throw new IOException("No WiFiSD device found");
		}
		folder = targetFolderName;
		
		try {
			KTCProtocolAbstraction.setUsername (username);
			KTCProtocolAbstraction.setPassword(password);
		} catch (IOException e) {
			throw e;
		}		
		
		new Thread() {
			@Override
			public void run() {
				constructSDFileSystem();
				int count = 1200;
				while (((device == null) || (device.fs == null)) && --count > 0) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
				if ((device == null) || (device.fs == null)) {
					for (WiFiSDEventListener l: eventListeners) {
						l.onDeviceError(WiFiSDDevice.DEVICE_UNFORMATTED_ERROR, "unformated SD card");
					}
				}
			}			
		}.start();
	}
	
	public void updateFolder(final String targetFolderName) {
		folder = targetFolderName;
	}
	
	/**
	 * Sends the credentials on a background thread; the answer comes back through
	 * receivePasswordTypePacket as onAuthenticateResult.
	 */
	public void authenticate(final String username, final String password) {
		new Thread() {
			public void run() {
				//Authentication
				AuthenticatePacket packet = new AuthenticatePacket(username, password);
				sendPacket(packet);
			}
		}.start();
	}
	
	/**
	 * Only queues the entry; doGetDirectories on a later housekeeping run reads it and fires
	 * onDirectoryReady.
	 */
	public void getDirectory(FsDirectoryEntry directory){
		synchronized (waitingEntries) {
			waitingEntries.add(directory);
		}
	}
	
	public void cancelDirectoryReading(FsDirectoryEntry directory) {
		synchronized (waitingEntries) {
			waitingEntries.remove(directory);
		}
	}
	
	/**
	 * Only queues the entry; doGetThumbnails picks it up on a later housekeeping run.
	 */
	public void loadThumbnail(FsDirectoryEntry fileEntry) {
		synchronized (waitingThumbnails) {
			waitingThumbnails.add(fileEntry);
		}
	}	

	@Override
	public void receiveCardInfoPacket(CardInfoPacket packet) {
		if (device != null) return;
		device = new WiFiSDDevice();
		device.setIP(packet.getSDCardIP());
		device.setMacAddress(packet.getSDCardMacAddress());
		device.setDeviceInterface(packet.getSDCardInterface());
		device.setCapacity(packet.getSDCardCapacity());
		device.setFirmwareVersion(packet.getWifiFirmwareVersion());
		device.setSubVersion(packet.getSubVersion());
		device.setAPMode(packet.getAPMode());
		device.setFragmentMode(packet.isFragmentMode());
		device.setMajorVersion(packet.getMajorVersion());
		
		for (WiFiSDEventListener listener: eventListeners) {
			listener.onDeviceFound(device);
		}
		
		this.receiver.removeInfoPacketListener(this);
		
		this.receiver.addDataPacketListener(this);
		this.receiver.addWiFiInfoPacketListener(this);
		this.receiver.addPasswordTypePacketListener(this);
		int currentPort = UDP_CLIENT_PORT + 1;
		int maxPort = UDP_CLIENT_PORT + 22;
		if (device.getMajorVersion() > 3) maxPort = UDP_CLIENT_PORT + 19;
		
		while (currentPort < maxPort) {
			try {
				UDPReceiver receiver = new UDPReceiver(currentPort);
				receiver.addDataPacketListener(this);
				receivers.add(receiver);
				currentPort++;
			} catch (SocketException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	@Override
	public void receiveDataPacket(DataPacket packet) {
		synchronized (dataQueue) {
			dataQueue.add(packet);
			try {
				dataQueue.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void receiveNewDataInCardPacket() {
		System.out.println("KTC: receiveNewDataInCardPacket");
		newDataInSDCard.set(true);
	}
	
	@Override
	public void receiveWiFiInfoPacket(WiFiInfoPacket packet) {
		WiFiInfo info = packet.getWifiInfo();
		wifiInfoReceived = true;
		if (wifiInfoQuerying) {
			for (WiFiSDEventListener listener: eventListeners) {
				listener.onWiFiInfoReceived(info);
			}
			wifiInfoQuerying = false;
		} 
	}
	
	/**
	 * Same credential update as start, but a failure is only logged.
	 */
	public void setUserAccount(final String username, final String password) {
		try {
			KTCProtocolAbstraction.setUsername(username);
			KTCProtocolAbstraction.setPassword(password);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on dataReceiverThread. It drops packets whose transfer ID is stale or whose declared
	 * data overruns the packet, puts each packet in its slot, and acts only when all slots are
	 * filled. Then it either wakes the blocked reader or, with none, steps the boot-sector
	 * discovery state machine.
	 */
	private void processDataPacket(DataPacket packet) {
		packet.printPacket(false);
		if (packet.getTransferID() != readDataPacket.getTransferID()) {
			System.out.println("KTC: the received packet is out of sequence");
			System.out.println("KTC: packet.getTransferID()=" + packet.getTransferID());
			System.out.println("KTC: readDataPacket.getTransferID()=" + readDataPacket.getTransferID());
			return;
		}
		
		int offset = packet.getDataOffset();
		int size = packet.getDataLength();
		// getLength is the whole packet size, so data offset plus data length must fit inside it.
		if (packet.getLength() < offset + size) {
			System.out.println("KTC: the received packet is malformed");
			return;
		}

		// With no slot array, or an empty one, each packet counts as a complete transfer on its
		// own.
		if ((receivedPackets != null) && (receivedPackets.length > 0)) {
			// The slot comes from the packet's count divided by the section size; e.g. section
			// size 4 and count 8 give slot 2. A duplicate packet overwrites its slot.
			int packetIndex = packet.getCount() / device.getSectionSize();
			if (packetIndex >= receivedPackets.length){
				System.out.println("KTC: the CARD_TOTAL_XFER_COUNT is out of range");
				return;					
			}

			receivedPackets[packetIndex] = packet;
			
			boolean isAllCollected = true;
			for (int i = 0; i < receivedPackets.length; i++) {
				if (receivedPackets[i] == null) {
					isAllCollected = false;
					break;
				}
			}
			
			if (!isAllCollected) {
				return;
			}
		}

		// Marks the transfer done; zeroing readDataTimerTick keeps the housekeeping watchdog from
		// clearing the busy flags during a long transfer that keeps progressing.
		dataSending.set(false);
		readDataTimerTick.set(0);
		
		// The reader copies the data from receivedPackets itself; this thread only signals that
		// the slots are complete.
		if (dataBuffer != null) {
			synchronized (dataBuffer) {
				dataCollected.set(true);
				try {
					dataBuffer.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return;
		}
		
		byte[] buffer;
		if (status == STATUS_SEARCHING_BOOT_SECTOR) {
			buffer = packet.getByteArray();
			// If the first byte is 0xEB or the third is 0x90, the sector is parsed as a boot
			// sector now; otherwise the else branch treats it as a table that holds the boot
			// sector's LBA.
			if (((buffer[offset] & 0xFF) == 0xEB) || 
				((buffer[offset + 2] & 0xFF) == 0x90)){
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					outputStream.write(packet.getByteArray(), offset, size);
					device.fileSystem = WiFiSDFileSystem.createWithBPB(outputStream.toByteArray());
					// exFAT reading runs on its own thread, so this thread stays free to process
					// the packets those reads bring back.
					if (device.fileSystem == null) {
						// No FAT BPB found, try reading the card as exFAT
						new Thread(){
							@Override
							public void run() {
								try {
									long start = System.currentTimeMillis();
									device.fs = ExFatFileSystem.read(device, true);
									if (device.fs == null) {
										// Dropping the device makes housekeeping go back to
										// discovery broadcasts.
										device = null;
										for (WiFiSDEventListener listener: eventListeners) {
											listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, "unformated SD card");
										}										
										return;
									}
									device.isExFat = true;
									System.out.println("KTC: time spent for construc exFat:" + (System.currentTimeMillis() - start));
									for (WiFiSDEventListener listener : eventListeners){
										try {
											FsDirectory root = device.fs.getRoot();
											listener.onRootDirectoryReady(root);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}									
								} catch (Exception e1) {
									e1.printStackTrace();
									for (WiFiSDEventListener listener : eventListeners){								
										listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e1.getLocalizedMessage());
									}									
								}
							}
						}.start();
						return;
					}
					
					device.fileSystem.printFileSystem(true);
					// FAT starts after the reserved sectors, and data starts after two FATs.
					// Example: bpbLBA 8192, 32 reserved sectors and 1000 sectors per FAT give
					// fatLBA 8224 and dataLBA 10224.
					device.fileSystem.fatLBA = device.bpbLBA + device.fileSystem.reservedSectors;
					device.fileSystem.dataLBA = device.fileSystem.fatLBA + device.fileSystem.sectorsPerFAT * 2;
					status = STATUS_WAITING_DATA;
					// New-data notices are accepted only once a FAT layout is known;
					// doUpdateFileSystem then reacts to them.
					receiver.addNewDataPacketListener(this);
					status = STATUS_WAITING_DATA;
					// Building the tree issues more reads, so it runs off this thread; the cache
					// is cleared afterwards because its entries were keyed before the FAT layout
					// existed.
					new Thread(){
						@Override
						public void run(){
							try {
								device.constructFileSystem();
								for (WiFiSDEventListener listener : eventListeners){
									try {
										FsDirectory root = device.fs.getRoot();
										listener.onRootDirectoryReady(root);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}									
								dataMap.clear();
							} catch (Exception e) {
								e.printStackTrace();
								for (WiFiSDEventListener listener: eventListeners) {
									listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e.getLocalizedMessage());
								}
							}
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
					for (WiFiSDEventListener listener: eventListeners) {
						listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e.getLocalizedMessage());
					}
				}
			}else {
				// The 4-byte little-endian LBA at 0x01C6 must lie inside the received data.
				if (size < 0x01C6 + 4) {
					System.out.println("KTC: the received packet is too short to read BPB_LBA");
					return;
				}
				
				// Keeps the raw first sector on the device.
				device.bpb.put(buffer, offset, size);
				
				device.bpbLBA = Utility.byteArrayToInt_4_LittleEndian(buffer, offset + 0x01C6); //assign bpbLBA first, this is the boot sector
				System.out.println("KTC: BPB_LBA=" + device.bpbLBA);
				// Moves on to waiting for the boot sector and requests that LBA under a new
				// transfer ID.
				status = STATUS_WAITING_BOOT_SECTOR;
				readDataPacket.setLBA(device.bpbLBA);
				readDataPacket.incrementTransferID();
				sendPacket(readDataPacket);
			}
		} else if (status == STATUS_WAITING_BOOT_SECTOR) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(packet.getByteArray(), offset, size);
				device.fileSystem = WiFiSDFileSystem.createWithBPB(outputStream.toByteArray());
				if (device.fileSystem == null) {
					// No FAT BPB found, try reading the card as exFAT
					new Thread(){
						@Override
						public void run() {
							try {
								device.fs = ExFatFileSystem.read(device, true);
								if (device.fs == null) {
									device = null;
									for (WiFiSDEventListener listener: eventListeners) {
										listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, "unformated SD card");
									}	
									return;
								}
								device.isExFat = true;
								for (WiFiSDEventListener listener : eventListeners){
									try {
										FsDirectory root = device.fs.getRoot();
										listener.onRootDirectoryReady(root);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}									
							} catch (Exception e1) {
								e1.printStackTrace();
								for (WiFiSDEventListener listener : eventListeners){								
									listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e1.getLocalizedMessage());
								}									
							}						
						}
					}.start();
					return;
				}
				
				device.fileSystem.printFileSystem(true);
				device.fileSystem.fatLBA = device.bpbLBA + device.fileSystem.reservedSectors;
				device.fileSystem.dataLBA = device.fileSystem.fatLBA + device.fileSystem.sectorsPerFAT * 2;
				status = STATUS_WAITING_DATA;
				receiver.addNewDataPacketListener(this);
				status = STATUS_WAITING_DATA;
				
				new Thread(){
					@Override
					public void run(){
						try {
							device.constructFileSystem();
							for (WiFiSDEventListener listener : eventListeners){
								try {
									FsDirectory root = device.fs.getRoot();
									listener.onRootDirectoryReady(root);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}									
							dataMap.clear();
						} catch (Exception e) {									
							for (WiFiSDEventListener listener: eventListeners) {
								listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e.getLocalizedMessage());
							}									
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
				for (WiFiSDEventListener listener : eventListeners){								
					listener.onDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, e.getLocalizedMessage());
				}									
			}
		}
	}
	
	public WiFiSDDevice getDevice(){
		return device;
	}

	public void addEventListener(WiFiSDEventListener listener){
		this.eventListeners.add(listener);
	}

	public void removeEventListener(WiFiSDEventListener listener){
		this.eventListeners.remove(listener);
	}

	public void addFileEventListener(WiFiSDFileEventListener listener){
		this.fileEventListeners.add(listener);
	}
	
	public void removeFileEventListener(WiFiSDFileEventListener listener) {
		this.fileEventListeners.remove(listener);
	}
	
	/**
	 * Creates the shared request once, using the card's fragment mode and its capacity as the
	 * maximum LBA. It then enters STATUS_SEARCHING_BOOT_SECTOR and sends the first request with
	 * the packet's starting LBA and sector count.
	 */
	private void constructSDFileSystem() {
		if (device == null) return;
		if (readDataPacket == null) {
			readDataPacket = new ReadDataPacket(device.isFragmentMode());
			readDataPacket.setMaxLBA(device.getCapacity());
		}
		
		status = STATUS_SEARCHING_BOOT_SECTOR;
		sendReadDataPacket();
	}
	
	/**
	 * Called on every housekeeping run. When nothing is busy and an entry is queued, it claims
	 * getDataSending and reads the head entry's directory on a worker thread. The entry is removed
	 * and the flag released on success or failure alike.
	 */
	private void doGetDirectories() {
		if (getDataSending.get()) return;
		synchronized (waitingEntries) {
			if (waitingEntries.size() > 0) {
				getDataSending.set(true);
				// Clears any earlier cancel so it cannot cut this directory read short.
				fileLoadingAborted.set(false);
				new Thread(){
					public void run() {
						FsDirectoryEntry entry = null;
						try {
							synchronized (waitingEntries) {
								entry = waitingEntries.get(0);
							}
							entry.getDirectory();
							for (WiFiSDEventListener listener: eventListeners) {
								listener.onDirectoryReady(entry);
							}
							synchronized (waitingEntries) {
								waitingEntries.remove(entry);
							}
							getDataSending.set(false);
						} catch (Exception e) {
							e.printStackTrace();
							synchronized (waitingEntries) {
								waitingEntries.remove(entry);
							}
							getDataSending.set(false);						
							System.out.println("KTC: doGetDirectories,getDataSending.set(false), exception");
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * When idle with a queued entry, a worker reads the file from its start in growing chunks and
	 * tries to cut a thumbnail after each one. It stops at a bitmap, end of file, 512 KB or an
	 * abort, then reports the bitmap or null. Supported RAW names are dequeued with no callback.
	 */
	private void doGetThumbnails() {
		if (getDataSending.get()) return;
		synchronized (waitingThumbnails) {
			if (waitingThumbnails.size() > 0) {
				getDataSending.set(true);
				System.out.println("KTC: doGetThumbnails,getDataSending.set(true)");				
				new Thread(){
					public void run() {
						try {
							FsDirectoryEntry thumbnailEntry = waitingThumbnails.get(0);

							if (!ReadRAW.isSupportedRAWType(thumbnailEntry.getName())) {
								ByteArrayOutputStream thumbnailDataOutputStream = new ByteArrayOutputStream();
								// Counted in 512-byte sectors; e.g. a 1,000,000-byte file gives
								// ceil(1953.125) = 1954.
								int sectionsToRead = (int) Math.ceil((double)thumbnailEntry.getFile().getLength() / 512);
								boolean isFirstTime = true;
								Bitmap bitmap = null;
								int sectors = 0;
								// look for the thumbnail within the first 512 KB of the file
								while (sectionsToRead > 0 && sectors * 512 < 524288) {
									// The first chunk is 24 sectors on FAT and 64 otherwise; later
									// chunks are two clusters on FAT and 64 sectors otherwise,
									// each capped at the sectors left.
									int leadingSectionSize = 64;
									if (isFirstTime) {
										isFirstTime = false;
										if (device.fileSystem != null) {
											leadingSectionSize = 24;									
										}
										leadingSectionSize = Math.min(sectionsToRead, leadingSectionSize);
									} else {
										if (device.fileSystem != null) {
											leadingSectionSize = device.fileSystem.sectorsPerCluster * 2;															
										}
										leadingSectionSize = Math.min(sectionsToRead, leadingSectionSize);
									}

									int dataLength = leadingSectionSize * 512;
									ByteBuffer buffer = ByteBuffer.allocate(dataLength);
									thumbnailEntry.getFile().read(sectors * 512, buffer);
									buffer.rewind();
									thumbnailDataOutputStream.write(buffer.array());
									
									//build the thumbnail
									try {
										// Each attempt parses everything read so far, so an EXIF
										// structure split across chunks is found once its end
										// arrives; an exception just means "not yet".
										bitmap = buildThumbImage(thumbnailEntry, thumbnailDataOutputStream, 80, 80);
									} catch (Exception e) {}
									
									if (bitmap != null){
										break;
									} else {
										sectionsToRead -= (leadingSectionSize);
										sectors += leadingSectionSize;
									}

									// The abort is consumed here, so it does not also cancel the
									// next job.
									if (fileLoadingAborted.get() == true) {
										fileLoadingAborted.set(false);
										break;								
									}
								}
								
								System.out.println("KTC: doGetThumbnails:" + thumbnailEntry);
								for (WiFiSDFileEventListener listener: fileEventListeners) {
									listener.onThumbnailImageLoaded(thumbnailEntry, bitmap);
								}
							}

							waitingThumbnails.remove(0);
							getDataSending.set(false);
							System.out.println("KTC: doGetThumbnails,getDataSending.set(false)");
						} catch (Exception e) {
							e.printStackTrace();
							if (waitingThumbnails.size() > 0) {
								waitingThumbnails.remove(0);
							}
							getDataSending.set(false);
							System.out.println("KTC: doGetThumbnails,getDataSending.set(false),Exception");
						}
						// Wakes a writeFileTo that is waiting on this flag for the current job to
						// finish.
						synchronized (getDataSending) {
							getDataSending.notify();
						}
					}
				}.start();
			}
		}
	}

	public void loadFile(FsDirectoryEntry fileEntry) throws IOException {
		loadFile(fileEntry, 0L);
	}

	/**
	 * Runs on the caller's thread. If a job is busy, it asks it to abort and waits up to 3 s for a
	 * notify on getDataSending, and throws if still busy. It then claims the flag and streams
	 * either the byte range or, for a supported RAW name, the JPEG that ReadRAW locates.
	 * onFileLoaded fires with null arguments at the end.
	 */
	public void writeFileTo(OutputStream os, FsDirectoryEntry fileEntry , long offset, long length) throws IOException {
		if (getDataSending.get()) {
			fileLoadingAborted.set(true);
			synchronized(getDataSending) {
				try {
					getDataSending.wait(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (getDataSending.get()) {
				throw new IOException("busy, getDataSending = true");
			}
		}
		
		fileLoadingAborted.set(false);
		getDataSending.set(true);
		loadingFile = fileEntry;
		fileOutputIndex = 0;
		gettingImage.set(true);
		
		FsFile fsFile = fileEntry.getFile();
		try {
			System.out.println("KTC: writeFileTo:" + fileEntry.getName());
			if (ReadRAW.isSupportedRAWType(fileEntry.getName())) {
				System.out.println("Dev: RAW");

				// RAW path: the first 256 KB from offset go to ReadRAW. If it asks for more, a
				// second 256 KB at its ReadPosition is read and handed back. Only a found JPEG is
				// written (Size bytes at offset plus Offset), and the length argument is not used
				// here.
				ByteBuffer buffer = ByteBuffer.allocate(1024 * 256);
				// read head to check if both ciff and jpg exist
				fsFile.read(offset, buffer);
				ReadRAW reader = new ReadRAW(buffer, fsFile);
				if (reader.NeedReadData()) {
					long readOffset = reader.ReadPosition;
					buffer = ByteBuffer.allocate(1024 * 256);
					fsFile.read(offset+readOffset, buffer);
					reader.set_ciff_buffer(readOffset, buffer);
				}

				if (reader.IsFindJPG()) {
					System.out.println("Dev: Offset:" + reader.Offset + " Size:" + reader.Size);
					fsFile.readTo(os, offset+reader.Offset, reader.Size);
				}
			} else {
				fsFile.readTo(os, offset, length);
			}
		} catch (Exception e) {
			// On any error the shared loading state is reset before a generic IOException is
			// thrown, so the next job can start.
			e.printStackTrace();
			getDataSending.set(false);
			loadingFile = null;
			fileOutputIndex = 0;
			gettingImage.set(false);	
			System.out.println("KTC: writeFileTo abort!");
			throw new IOException("data error");
		}

		for (WiFiSDFileEventListener listener: fileEventListeners) {
			listener.onFileLoaded(loadingFile, null, null);
		}
		
		getDataSending.set(false);
		loadingFile = null;
		fileOutputIndex = 0;
		gettingImage.set(false);
	}

	/**
	 * Needs a built file system. It queues the request with a start position and width/height -1,
	 * and doLoadFiles saves it to external storage later.
	 */
	public void loadFile(FsDirectoryEntry fileEntry, long startPosition) throws IOException {
		if (device == null) throw new IOException("Device not found");
		if (device.fs == null) throw new IOException("Device not found");
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("file", fileEntry);
		param.put("width", -1);
		param.put("height", -1);
		param.put("startPosition", startPosition);
		
		synchronized (waitingFiles) {
			waitingFiles.add(param);
		}
	}

	/**
	 * The interrupt makes dataReceiverThread's wait throw so the thread exits. The timer stops
	 * further jobs, all sockets are closed, and the shared instance is cleared.
	 */
	public void closeDevice() {
		dataReceiverThread.interrupt();
		timer.cancel();
		timer.purge();
		if (device != null) {
			try {
				device.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try{
			this.receiver.close();
			for (UDPReceiver receiver: receivers) {
				receiver.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		wifiSDManager = null;
	}
	
	/**
	 * Waits up to 1199 × 100 ms for a file system, then, while holding device.fs, searches for the
	 * first image not in oldImages. It only reports the image through onFileLoading(entry, 0, 0f)
	 * and does not download it.
	 */
	public void loadNewShotImage(final int width, final int height) {
		System.out.println("KTC: loadNewShotImage");
		if (device == null) {
			return;
		}
		
		new Thread(){
			@Override
			public void run() {
				int count = 1200;
				while ((device != null) && (device.fs == null) && --count > 0) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if ((device == null) || (device.fs == null)) return;

				synchronized (device.fs) {
					try {
						FsDirectoryEntry newImage = lookForNewImage(device.fs.getRoot());
						if (newImage != null) {
							System.out.println("KTC: newImage found,onFileLoading");
							for (WiFiSDFileEventListener listener: fileEventListeners) {
								listener.onFileLoading(newImage, 0, 0f);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}   
	
	/**
	 * Waits up to 29 × 100 ms for the busy flag to clear, else gives up. It then holds the flag
	 * while recording every current image in oldImages as the baseline for lookForNewImage.
	 */
	public void invokeShootAndViewFeature() {
		new Thread() {
			@Override
			public void run(){
				int count = 30;
				while (getDataSending.get() && --count > 0) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (getDataSending.get()) {
					return;
				}
				getDataSending.set(true);

				oldImages.clear();
				try {
					searchAllImages(device.fs.getRoot());
				} catch (Exception e) {
					e.printStackTrace();
				}
				getDataSending.set(false);
			}
		}.start();  
	}
	
	/**
	 * Walks depth-first, skipping "." and "..". Each image is stored as name plus length; a
	 * subdirectory that fails to open is logged and skipped.
	 */
	private void searchAllImages(FsDirectory directory) {
		Iterator<FsDirectoryEntry> iterator = directory.iterator();
		while (iterator.hasNext()) {
			FsDirectoryEntry entry = iterator.next();
			String entryName = entry.getName();
			if (entry.isDirectory()) {
				if (!".".equals(entryName) && !"..".equals(entryName)) {
					System.out.println("KTC: searching directory:" + entry.getName());
					try {
						searchAllImages(entry.getDirectory());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (entry.isFile()){
				if (isSupportedImageType(entry.getName())){
					try {
						entryName += entry.getFile().getLength();
					} catch (Exception e) {
						e.printStackTrace();
					}
					oldImages.add(entryName);
				}
			}
		}
	}
	
	/**
	 * The key is name plus length, e.g. "IMG_0001.JPG" of 2048 bytes gives "IMG_0001.JPG2048", so
	 * a file rewritten with a new size counts as new. A new image in a subdirectory returns at
	 * once. Within one directory every new image is added to oldImages and the last one seen is
	 * returned.
	 */
	private FsDirectoryEntry lookForNewImage(FsDirectory directory) {
		System.out.println("KTC: lookForNewImage:");
		FsDirectoryEntry newImage = null;
		Iterator<FsDirectoryEntry> iterator = directory.iterator();
		while (iterator.hasNext()) {
			FsDirectoryEntry entry = iterator.next();
			String entryName = entry.getName();
			System.out.println("KTC: entry filename:" + entryName);
			if (entry.isDirectory()) {
				if (!".".equals(entryName) && !"..".equals(entryName)) {
					try {
						FsDirectoryEntry subImage = lookForNewImage(entry.getDirectory());
						if (subImage != null) {
							return subImage;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (entry.isFile()) {
				if (isSupportedImageType(entry.getName())) {
					try {
						entryName += entry.getFile().getLength();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (oldImages.contains(entryName)) continue;
					System.out.println("KTC: new image found!");
					oldImages.add(entryName);
					newImage = entry;
				}
			}
		}
		if (newImage == null) System.out.println("KTC: no new image found!");
		return newImage;
	}
	
	public void loadImage(final FsDirectoryEntry fileEntry) {
		loadImage(fileEntry, -1, -1);
	}

	/**
	 * Width or height 0 becomes -1. A request made before the file system exists is dropped
	 * without any callback. With no "startPosition" key, doLoadFiles starts at 0.
	 */
	public void loadImage(final FsDirectoryEntry fileEntry, int width, int height) {
		if (device == null) return;
		if (device.fs == null) return;
		
		if (width == 0) width = -1;
		if (height == 0) height = -1;
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("file", fileEntry);
		param.put("width", width);
		param.put("height", height);
		
		synchronized (waitingFiles) {
			waitingFiles.add(param);
		}
	}

	/**
	 * The flag is set before sending so that receiveWiFiInfoPacket forwards the reply to
	 * listeners.
	 */
	public void queryWifiInfo(){
		wifiInfoQuerying = true;
		new Thread() {
			@Override
			public void run() {
				QueryWiFiInfoPacket packet = new QueryWiFiInfoPacket();
				sendPacket(packet);
			}
		}.start();
	}


	public void updateWiFiInfo(final WiFiInfo wifiInfo) {
		new Thread() {
			@Override
			public void run() {
				SetWiFiInfoPacket packet = new SetWiFiInfoPacket();
				packet.setWiFiInfo(wifiInfo);
				sendPacket(packet);				
			}
		}.start();
	}	

	/**
	 * Sent on a background thread; a mode change is reported later through
	 * receiveWiFiOPModeChangedPacket.
	 */
	public void swapWiFiOPMode() {
		new Thread() {
			@Override
			public void run() {
				SwapWiFiOPModePacket packet = new SwapWiFiOPModePacket();
				sendPacket(packet);				
			}
		}.start();
	}
	
	/**
	 * Raises the abort flag only while a job holds getDataSending; it always drops the mirror
	 * stream and returns true.
	 */
	public boolean cancelFileLoading(FsDirectoryEntry fileEntry) {
		if (getDataSending.get()) {
			fileLoadingAborted.set(true);
		} 
		outputStream = null;
		
		return true;
	}
	
	/**
	 * When idle with a queued request, a worker saves the file as "_" plus its name under the
	 * target folder in external storage, reading 1 MB at a time from the start position. An abort
	 * deletes the partial file and fires onFileLoadingError(1001, "abort") and then onFileLoaded.
	 * The head request is removed once handled.
	 */
	private void doLoadFiles() {
		if (device == null) return;
		if (device.fs == null) return;
		if (getDataSending.get()) return;
		synchronized (waitingFiles) {
			if (waitingFiles.size() > 0) {
				getDataSending.set(true);
				System.out.println("KTC: doLoadFiles,getDataSending.set(true)");
				new Thread(){
					public void run() {
						try {
							HashMap<String, Object> param = waitingFiles.get(0);
							loadingFile = (FsDirectoryEntry) param.get("file");
							long startPosition = 0L;

							Long position = (Long) param.get("startPosition");
							if (position != null){
								try {
									startPosition = position;
								} catch (Exception e){
									e.printStackTrace();
								}
							}
							
							System.out.println("KTC: doLoadFsFile:" + loadingFile + ",start=" + startPosition);
							gettingImage.set(true);
							fileLoadingAborted.set(false);
							
							dataMap.clear();
							File file = null;
							FileOutputStream outputStream = null;
							try {
								String rootPath = Environment.getExternalStorageDirectory().toString() + "/" + folder;
								File rootFile = new File(rootPath);
								if (!rootFile.exists()) {
									rootFile.mkdirs();
								}
								fileOutputIndex = startPosition;
								FsFile fsFile = loadingFile.getFile();
								String filepath = "_" + loadingFile.getName();
								
								file = new File(rootFile, filepath);
								// Rejects names whose canonical path leaves the target folder,
								// e.g. "a/../../x" becomes "_a/../../x", which resolves above
								// rootFile.
								if (!isInsideFolder(rootFile, file)) {
									throw new IOException("invalid file name: " + loadingFile.getName());
								}
								if (file.exists()) file.delete();
								
								outputStream = new FileOutputStream(file);
								
								// Example: length 2,500,000 from position 0 reads 1048576, 1048576
								// and then 402848 bytes.
								long unReadLength = fsFile.getLength() - startPosition;
								while (unReadLength > 0) {
									System.out.println("KTC: loading 1 mega bytes data, length left=" + unReadLength);
									int readLength = 0;
									if (unReadLength > 1048576) {
										readLength = 1048576;
									} else {
										readLength = (int) unReadLength;
									}
									unReadLength -= readLength;
									ByteBuffer byteBuffer = ByteBuffer.allocate(readLength);						
									fsFile.read(fileOutputIndex,byteBuffer);
									// Advances by the bytes actually placed in the buffer, which
									// is readLength after a full read.
									fileOutputIndex += (byteBuffer.position());
									byteBuffer.rewind();
									outputStream.write(byteBuffer.array());
									byteBuffer.clear();
									if (fileLoadingAborted.get()){
										for (WiFiSDFileEventListener listener: fileEventListeners) {
											listener.onFileLoadingError(loadingFile, 1001, "abort");
										}
										break;
									}
								}
								
								outputStream.close();
								
								if (fileLoadingAborted.get() && file.exists()) {
									file.delete();
								}
								
								gettingImage.set(false);
								fileLoadingAborted.set(false);
								for (WiFiSDFileEventListener listener: fileEventListeners) {
									listener.onFileLoaded(loadingFile, null, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (outputStream != null) {
									try {
										outputStream.close();
									} catch (IOException e2) {
										e2.printStackTrace();
									}
									file.delete();
								}
								gettingImage.set(false);
								for (WiFiSDFileEventListener listener: fileEventListeners) {
									listener.onFileLoadingError(loadingFile, WiFiSDDevice.DEVICE_READ_DATA_ERROR, e.getLocalizedMessage());
								}
							}
							
							waitingFiles.remove(0);

							getDataSending.set(false);
							System.out.println("KTC: doLoadFiles,getDataSending.set(false)");
						} catch (Exception e) {
							e.printStackTrace();
							if (waitingFiles.size() > 0) {
								waitingFiles.remove(0);
							}
							getDataSending.set(false);
							System.out.println("KTC: doLoadFiles,getDataSending.set(false),Exception");							
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Adding the separator stops a sibling such as "/data/out2" from matching the base "/data/out"
	 * by prefix alone.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Reads the first two sectors into a direct buffer and scans them for "moov". Any read failure
	 * falls through to the "not streamable" callback.
	 */
	public void checkVideoStreamability(final FsDirectoryEntry videoEntry) {
		new Thread() {
			public void run() {
				fileLoadingAborted.set(false);
				final char[] MOOV = {'m', 'o', 'o', 'v'};
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(device.getSectorSize() * 2);
				try {
					videoEntry.getFile().read(0, byteBuffer);
					byteBuffer.rewind();
					
					// scan the file head for the "moov" atom
					int i = 0;
					while (byteBuffer.hasRemaining()) {
						char ch = (char) byteBuffer.get();
						if (ch == MOOV[i]) {
							i++;
							if (i == MOOV.length) {
								System.out.println("KTC: It's a streamable video");
								for (VideoFileListener listener: videoFileListeners) {
									listener.onStreamingModeCallback(videoEntry, true);
								}
								return;
							}
						} else {
							// On a mismatch, a new 'm' restarts the match at 1, so "mmoov" still
							// matches: m, m (restart), o, o, v.
							i = (ch == MOOV[0]) ? 1 : 0;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				System.out.println("KTC: It's not a streamable video");
				for (VideoFileListener listener: videoFileListeners) {
					listener.onStreamingModeCallback(videoEntry, false);
				}
			}
		}.start();
	}

	/**
	 * Sizes the slot array as ceil(sectors / section size); e.g. 8 sectors with section size 4
	 * give 2 slots, and 3 sectors give 1. It resends the shared request unchanged, transfer ID
	 * included.
	 */
	static void doSendReadDataPacket(){
		int sectors = readDataPacket.getSectors();
		int maxSectorTransferSize = wifiSDManager.device.getSectionSize();
		int packetCount = (int)Math.ceil((double)sectors / maxSectorTransferSize);

		if (receivedPackets != null) {
			synchronized (receivedPackets) {
				receivedPackets = new DataPacket[packetCount];
			}
		} else {
			receivedPackets = new DataPacket[packetCount];
		}

		dataSending.set(true);
		wifiSDManager.sendPacket(readDataPacket);
	}
	
	/**
	 * Instance form of the send above that also zeroes the watchdog tick and the retry count.
	 */
	void sendReadDataPacket(){
		dataSending.set(true);
		readDataTimerTick.set(0);
		int sectors = readDataPacket.getSectors();
		int maxSectorTransferSize = device.getSectionSize();
		int packetCount = (int)Math.ceil((double)sectors / maxSectorTransferSize);

		if (receivedPackets != null) {
			synchronized (receivedPackets) {
				receivedPackets = new DataPacket[packetCount];
			}
		} else {
			receivedPackets = new DataPacket[packetCount];
		}

		retryCount.set(0);
		sendPacket(readDataPacket);
	}
	
	/**
	 * Resends the request without reallocating the slots, so packets already collected for this
	 * transfer are kept.
	 */
	void resendReadDataPacket() {
		System.out.println("KTC: resendReadDataPacket: " + readDataPacket.getTransferID());
		readDataPacket.printPacket(true);
		dataSending.set(true);
		readDataTimerTick.set(0);
		
		sendPacket(readDataPacket);
	}
	
	/**
	 * Unicasts to the card's IP at the server port. Before discovery it does nothing, and send
	 * errors are only logged.
	 */
	void sendPacket(KTCPacket packet) {
		if (device == null) return;
		try {
			packet.printPacket(false);
			DatagramPacket sendpacket =
					new DatagramPacket(packet.getByteArray(), packet.getLength(), device.getIP(), UDP_SERVER_PORT);
			sender.send(sendpacket); 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	void getCardInfo() {
		try {
			// The target defaults to the limited broadcast address and can be overridden through
			// the "wifisd.broadcast" system property.
			InetAddress IPAddress = InetAddress.getByName(System.getProperty("wifisd.broadcast", "255.255.255.255"));
			GetCardInfoPacket packet = new GetCardInfoPacket();
			DatagramPacket sendPacket =
					new DatagramPacket(packet.getByteArray(), packet.getByteArray().length, IPAddress, UDP_SERVER_PORT);
			sender.send(sendPacket); 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	

	
	/**
	 * Runs every 20 ms on the timer thread and drives discovery, the job queues, the busy-flag
	 * watchdog and the Wi-Fi info check.
	 */
	class HouseKeepTimer extends TimerTask {

		@Override
		public void run() {
			// Retries binding the main receiver when the constructor could not.
			if (receiver == null) {
				try {
					receiver = new UDPReceiver(WiFiSDManager.UDP_CLIENT_PORT);
					receiver.addInfoPacketListener(WiFiSDManager.wifiSDManager);

					sender = receiver.getSocket();
				    sender.setBroadcast(true);
				} catch (SocketException e1) {
					e1.printStackTrace();
				}
			}
			
			if (receiver != null) {
				// Before discovery tick advances on each run, and tick % 10 == 9 broadcasts a
				// card-info request every 10th run, about every 200 ms; nothing else runs until a
				// device exists.
				if (device == null) {
					tick++;
					if ((tick % 10) == 9) {
						getCardInfo();
					}
					return;
				}
				
				// Each job starter returns while getDataSending is set and sets it before starting
				// its worker, so at most one of these starts per run, in this order.
				doGetDirectories();
				doLoadFiles();
				doGetThumbnails();
				doUpdateFileSystem();

				// Watchdog: while busy, each run counts up, and 200 runs (about 4 s) without a
				// completed transfer clears the busy flags so the queues can proceed.
				if (getDataSending.get() && (readDataTimerTick.incrementAndGet() >= transmitTimeout)) {
					dataSending.set(false);
					getDataSending.set(false);
					readDataTimerTick.set(0);
				}
			}
			
			// Unless a user query is pending, this sends a Wi-Fi info query and starts a watcher
			// that waits up to 99 × 100 ms for any reply. With none, listeners get
			// DEVICE_READ_DATA_ERROR.
			if ((WiFiSDManager.tick % 50) == 49) {
				if (!wifiInfoQuerying) {
					wifiInfoReceived = false;
					QueryWiFiInfoPacket packet = new QueryWiFiInfoPacket();
					sendPacket(packet);
					
					new Thread() {
						@Override
						public void run() {
							int count = 100;
							while (!wifiInfoReceived && --count > 0) {
								try {
									Thread.sleep(100);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (!wifiInfoReceived) {
								for (WiFiSDEventListener listener: eventListeners) {
									listener.onDeviceError(WiFiSDDevice.DEVICE_READ_DATA_ERROR, "error on reading SD data");
								}
							}
						}
					}.start();
				}
			}
			
		}
		
	}

	/**
	 * Returns null to ask the caller for more data. JFIF files decode as a whole only when they
	 * fit in 512 KB and their end marker lies in the last sector. Otherwise the EXIF TIFF header
	 * is followed to IFD1, whose offset and length tags give the embedded JPEG. The width and
	 * height arguments are not applied.
	 */
	private Bitmap buildThumbImage(FsDirectoryEntry fileEntry, ByteArrayOutputStream thumbnailDataOutputStream, int width, int height) throws IOException {
		byte[] thumbImage = thumbnailDataOutputStream.toByteArray();

		int JPG_heading = ImageHelper.searchFFD8(thumbImage, 2);

		if( JPG_heading < 0 ) {
			System.out.println("KTC: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
			return null;
		}

		//find ffd9

		int start = 0;
		int end = 0;
		int dataLength = thumbImage.length;
		ByteArrayOutputStream jpgOutputStream;
		Bitmap bmp = null;
		
		long actualFileLength = fileEntry.getFile().getLength();
		int initSectorsToRead = (int)Math.ceil(actualFileLength / (double)512);
		int totalLength = 0;

		//determine jfif first.
		if (ImageHelper.searchJFIF(thumbImage) > 0){
			// The end marker is searched only from the start of the file's last sector. Example:
			// 10,000 bytes is 20 sectors, so the search starts at 9728, and enough data must have
			// been read to reach it.
			totalLength = (initSectorsToRead - 1) * 512;
			
			//search the last byte of jpg data. sometimes jpeg data carry some extra bytes
			if (totalLength > 524288) {
				System.out.println("KTC: JFIF 無縮圖");
				return null;
			}

			start = 0;

			end = ImageHelper.searchFFD9(thumbImage, totalLength, thumbImage.length - 2);
			
			if (end > 0){
				// The end index is moved 2 bytes on so the copy includes the end marker itself.
				end += 2;		//file end position should plus 2 bytes
			} else {
				end = 0;
			}
			
			if (end != 0) {
				jpgOutputStream = new ByteArrayOutputStream();
				jpgOutputStream.write(thumbImage, start, end - start);
				bmp = BitmapFactory.decodeByteArray(jpgOutputStream.toByteArray(), 0, jpgOutputStream.size());
				return bmp;								
			} else {
				return null;
			}
		} else {
			int exifHeadIndex = ImageHelper.searchExif(thumbImage, dataLength);
			if (exifHeadIndex > 0) {
				int tiffHeadIndex = ImageHelper.searchTIFF(thumbImage, dataLength, exifHeadIndex);
				if (tiffHeadIndex <= 0) {
					tiffHeadIndex = ImageHelper.searchTIFF_M(thumbImage, dataLength, exifHeadIndex);
					if (tiffHeadIndex <= 0) {
						start = 0;
						end = 0;
					} else {
						// big-endian (Motorola) TIFF header
						int salIndex = tiffHeadIndex + 6;
						// Takes the low 16 bits of the 4-byte IFD0 offset stored 4 bytes after the
						// TIFF header, relative to that header.
						int IFDOffset = ((thumbImage[salIndex+0] & 0xFF) << 8) | (thumbImage[salIndex+1] & 0xFF);
						IFDOffset = IFDOffset + tiffHeadIndex;
						int dentrycnt = ((thumbImage[IFDOffset+0] & 0xFF) << 8) | (thumbImage[IFDOffset+1] & 0xFF);
						// Skips IFD0's 2-byte count and 12-byte entries to reach its 4-byte link
						// to the next IFD; e.g. IFD0 at 20 with 10 entries gives 20 + 2 + 120 =
						// 142.
						int thumbIFDsal = IFDOffset +2 +dentrycnt*12;
						if(thumbIFDsal+3 > dataLength) return null;

						int thumbnailsal = ((thumbImage[thumbIFDsal] & 0xFF) << 24) | ((thumbImage[thumbIFDsal+1] & 0xFF) << 16) | ((thumbImage[thumbIFDsal+2] & 0xFF) << 8) | ((thumbImage[thumbIFDsal+3] & 0xFF));  
						if(thumbnailsal == 0) return null;

						int tiffd1st = thumbnailsal+tiffHeadIndex;

						if((tiffd1st+1) > dataLength) return  null;

						dentrycnt = ((thumbImage[tiffd1st] & 0xFF) << 8) | (thumbImage[tiffd1st+1] & 0xFF);

						int entry = (tiffd1st +2);

						if(entry+12*dentrycnt > dataLength) return  null;

						int eachcnt = 0;
						while(entry < dataLength) {
							// In big-endian order, bytes 02 01 form tag 0x0201, which gives the
							// thumbnail offset, and 02 02 form 0x0202, its length; both values sit
							// in the entry's last 4 bytes.
							if(((thumbImage[entry+1] & 0xFF) == 0x01) && ((thumbImage[entry+0] & 0xFF) == 0x02)) {
								int offsetStart = ((thumbImage[entry+8] & 0xFF) << 24) | ((thumbImage[entry+9] & 0xFF) << 16) | ((thumbImage[entry+10] & 0xFF) << 8) | ((thumbImage[entry+11] & 0xFF));
								start = offsetStart + tiffHeadIndex;
							} else if(((thumbImage[entry+1] & 0xFF) == 0x02) && ((thumbImage[entry+0] & 0xFF) == 0x02)) {
								
								int jpegLength = ((thumbImage[entry+8] & 0xFF) << 24) | ((thumbImage[entry+9] & 0xFF) << 16) | ((thumbImage[entry+10] & 0xFF) << 8) | ((thumbImage[entry+11] & 0xFF));

								end = start + jpegLength;
								break;
							}
							entry += 12;

							eachcnt++;
							// Stops after IFD1's declared number of entries, even if neither tag
							// was found.
							if(eachcnt ==  dentrycnt) break;
						}
					}
				} else {
					// little-endian (Intel) TIFF header
					int salIndex = tiffHeadIndex + 4;
					// Little-endian mirror of the big-endian branch: low 16 bits of the IFD0
					// offset, read 4 bytes after the header.
					int IFDOffset = ((thumbImage[salIndex + 0] & 0xFF)) | ((thumbImage[salIndex + 1] & 0xFF) << 8);
					IFDOffset = IFDOffset + tiffHeadIndex;
					int dentrycnt = ((thumbImage[IFDOffset + 0] & 0xFF)) | ((thumbImage[IFDOffset + 1] & 0xFF) << 8);
					int thumbIFDsal = IFDOffset + 2 + dentrycnt * 12;
					
					int thumbnailsal = ((thumbImage[thumbIFDsal + 0] & 0xFF)) | ((thumbImage[thumbIFDsal + 1] & 0xFF) << 8) | ((thumbImage[thumbIFDsal + 2] & 0xFF) << 16) | ((thumbImage[thumbIFDsal + 3] & 0xFF) << 24);

					if (thumbnailsal == 0) return null;
					int tiffd1st = thumbnailsal + tiffHeadIndex;
					dentrycnt =((thumbImage[tiffd1st + 0] & 0xFF)) | ((thumbImage[tiffd1st + 1] & 0xFF) << 8);

					int entry = (tiffd1st + 2);
					
					if (entry + 12 * dentrycnt > dataLength) return null;

					int eachcnt = 0;

					while (entry < dataLength) {
						// In little-endian order tag 0x0201 is stored as 01 02 and 0x0202 as 02
						// 02.
						if (((thumbImage[entry + 0] & 0xFF) == 0x01) && ((thumbImage[entry + 1] & 0xFF) == 0x02)) {
							int offsetStart = ((thumbImage[entry + 8] & 0xFF)) | ((thumbImage[entry + 9] & 0xFF) << 8) | ((thumbImage[entry + 10] & 0xFF) << 16) | ((thumbImage[entry + 11] & 0xFF) << 24);
							start = offsetStart + tiffHeadIndex;
						} else if (((thumbImage[entry + 0] & 0xFF) == 0x02) && ((thumbImage[entry + 1] & 0xFF) == 0x02)) {
							int jpegLength = ((thumbImage[entry + 8] & 0xFF)) | ((thumbImage[entry + 9] & 0xFF) << 8) | ((thumbImage[entry + 10] & 0xFF) << 16) | ((thumbImage[entry + 11] & 0xFF) << 24);

							end = start + jpegLength;
							break;
						}
						entry += 12;

						eachcnt++;
						if (eachcnt == dentrycnt) break;

					}
				}

				jpgOutputStream = new ByteArrayOutputStream();

				// A thumbnail ending beyond the bytes read so far returns null, so doGetThumbnails
				// reads another chunk.
				if((start + (end  - start)) > thumbImage.length) return null;

				jpgOutputStream.write(thumbImage, start, end  - start);
				bmp = BitmapFactory.decodeByteArray(jpgOutputStream.toByteArray(),0, jpgOutputStream.size());
				return bmp;				
			} else {
				start = 0;
				end = 0;
			}
		}
		return null;						
	}
	
	public static boolean isSupportedImageType(String filename) {
		String extension;
		// Compares the text after the last dot; with no dot, lastIndexOf gives -1, so the whole
		// name is compared. Example: "photo.JpG" matches "JPG".
		extension = filename.substring(filename.lastIndexOf('.') + 1);
		for(int i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
			if (extension.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])){
				return true;
			}
		}
		return false;
	}		
	
	/**
	 * Runs after a new-data notice when idle, holding the busy flag. It clears the cache, rebuilds
	 * a FAT file system (exFAT keeps its own), reloads the root and fires onSDDataUpdated. Both
	 * flags are cleared even if this fails.
	 */
	public void doUpdateFileSystem() {
		if (getDataSending.get()) return;
		if (newDataInSDCard.get() == false) return;
		synchronized (newDataInSDCard) {
			getDataSending.set(true);
			try {
				dataMap.clear();
				if (device.isExFat == false) {
					device.resetFileSystem();
				}
				
				device.fs.getRoot();				
				for (WiFiSDEventListener listener: eventListeners) {
					listener.onSDDataUpdated();									
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			getDataSending.set(false);
			newDataInSDCard.set(false);			
		}
	}

	@Override
	public void receivePasswordTypePacket(PasswordTypePacket packet) {
		int result = packet.getPasswordType();
		for (WiFiSDEventListener listener: eventListeners) {
			listener.onAuthenticateResult(result);
		}		
	}
	
	@Override
	public void receiveWiFiOPModeChangedPacket(
			WiFiOPModeChangedPacket packet) {
		for (WiFiSDEventListener listener: eventListeners) {
			listener.onWiFiOPModeChanged();
		}		
	}	
	
	/**
	 * Returns null without a device or file system. On the first call a background walk lists the
	 * root and opens the DCIM directory, while the caller polls up to 999 × 100 ms for it to
	 * finish. The root is returned even when that wait times out.
	 */
	public FsDirectory getRoot() throws IOException {
		if (device == null) return null;
		if (device.fs != null) {
			new Thread(){
				public void run(){
					try {
						Iterator<FsDirectoryEntry> iterator = device.fs.getRoot().iterator();
						while (iterator.hasNext()) {
							FsDirectoryEntry entry = iterator.next();
							if (entry.isDirectory()) {
								if (entry.getName().equalsIgnoreCase("DCIM")) {
									try {
										entry.getDirectory();										
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								}
							}
						}
						exFatRootDone = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
			int count = 1000;
			while ((exFatRootDone == false) && (--count > 0)){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}							
			return device.fs.getRoot();
		} else if (device.fs != null) {
			return device.fs.getRoot();
		} else {
			return null;
		}
	}
}
