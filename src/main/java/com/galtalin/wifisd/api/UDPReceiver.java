/*
 * Listens on one UDP port on a background thread. Each received datagram is turned into a typed
 * protocol packet according to its command code, and that packet is handed to every listener
 * registered for its kind. Callers register and remove listeners through the add/remove pairs.
 * Each pair locks its own list, and the receiver thread takes the same lock while it delivers. The
 * constructor binds the socket and starts the thread, and close stops the loop by clearing the
 * thread reference and closing the socket.
 */
package com.galtalin.wifisd.api;

import com.galtalin.wifisd.protocol.CardInfoPacket;
import com.galtalin.wifisd.protocol.DataPacket;
import com.galtalin.wifisd.protocol.KTCProtocolAbstraction;
import com.galtalin.wifisd.protocol.PasswordTypePacket;
import com.galtalin.wifisd.protocol.WiFiInfoPacket;
import com.galtalin.wifisd.protocol.WiFiOPModeChangedPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * This class handles anything about the received UDP packets. User of this
 * class can use addxxxx function to register the packet handling object. The
 * received packets will be handled in this class and passed on to the
 * registered listeners.
 */
public class UDPReceiver implements Runnable {

	private int port;
	/**
	 * Bound once in the constructor and shared by the receiver thread, by getSocket callers and by
	 * close.
	 */
	private DatagramSocket socket;
	/**
	 * The receiver thread; run keeps looping only while the running thread is this one, so setting
	 * it to null in close ends the loop.
	 */
	private Thread task;
	/**
	 * Each listener list is also its own lock object: add, remove and dispatch all synchronize on
	 * it.
	 */
	private ArrayList<InfoPacketListener> infoListeners = new ArrayList<InfoPacketListener>();
	private ArrayList<DataPacketListener> dataListeners = new ArrayList<DataPacketListener>();
	private ArrayList<NewDataInCardPacketListener> newDataListeners = new ArrayList<NewDataInCardPacketListener>();
	private ArrayList<WiFiInfoPacketListener> wifiInfoListeners = new ArrayList<WiFiInfoPacketListener>();
	private ArrayList<PasswordTypePacketListener> passwordTypeListeners = new ArrayList<PasswordTypePacketListener>();
	private ArrayList<WiFiOPModeChangedPacketListener> wifiOPModeChangedListeners = new ArrayList<WiFiOPModeChangedPacketListener>();

	/**
	 * Binds the port before creating the thread, so a bind failure, such as the port already being
	 * in use, is printed and rethrown and no thread is started.
	 */
	public UDPReceiver(int port) throws SocketException {
		this.port = port;
		try {
			socket = new DatagramSocket(port);
			// The thread is assigned before start, so the identity test in run already matches on
			// its first check.
			task = new Thread(this);
			task.start();
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void run() {
		while (Thread.currentThread() == task) {
			// A fresh buffer is made on each pass, sized to the protocol's packet size, so the
			// array handed to a packet object is never reused by a later receive; DatagramPacket
			// discards any part of a longer datagram beyond this size.
			byte buf[] = new byte[KTCProtocolAbstraction.packetSize];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				// Blocks until a datagram arrives; once close shuts the socket this throws, the
				// exception is swallowed, and the loop condition then fails because task is null.
				socket.receive(packet);
				// Listeners run on this thread, so a slow callback delays the next receive.
				processReceivedPacket(packet);
			} catch (IOException e) {
				// ignore exception for receiving UDP
			}
		}
	}

	/**
	 * Duplicates are allowed: a listener added twice is called twice per packet, and remove drops
	 * only its first occurrence.
	 */
	public void addInfoPacketListener(InfoPacketListener l) {
		synchronized (infoListeners) {
			infoListeners.add(l);
		}
	}

	public void removeInfoPacketListener(InfoPacketListener l) {
		synchronized (infoListeners) {
			infoListeners.remove(l);
		}
	}

	public void addDataPacketListener(DataPacketListener l) {
		System.out.println("KTC: addDataPacketListener:" + l);
		synchronized (dataListeners) {
			dataListeners.add(l);
		}
	}

	public void removeDataPacketListener(DataPacketListener l) {
		System.out.println("KTC: removeDataPacketListener:" + l);
		synchronized (dataListeners) {
			dataListeners.remove(l);
		}
	}

	public void addNewDataPacketListener(NewDataInCardPacketListener l) {
		synchronized (newDataListeners) {
			newDataListeners.add(l);
		}
	}

	public void removeNewDataPacketListener(NewDataInCardPacketListener l) {
		synchronized (newDataListeners) {
			newDataListeners.remove(l);
		}
	}

	public void addWiFiInfoPacketListener(WiFiInfoPacketListener l) {
		synchronized (wifiInfoListeners) {
			wifiInfoListeners.add(l);
		}
	}

	public void removeWiFiInfoPacketListener(WiFiInfoPacketListener l) {
		synchronized (wifiInfoListeners) {
			wifiInfoListeners.remove(l);
		}
	}

	public void addPasswordTypePacketListener(PasswordTypePacketListener l) {
		synchronized (passwordTypeListeners) {
			passwordTypeListeners.add(l);
		}
	}

	public void removePasswordTypePacketListener(PasswordTypePacketListener l) {
		synchronized (passwordTypeListeners) {
			passwordTypeListeners.remove(l);
		}
	}

	public void addWiFiOPModeChangedPacketListener(
			WiFiOPModeChangedPacketListener l) {
		synchronized (wifiOPModeChangedListeners) {
			wifiOPModeChangedListeners.add(l);
		}
	}

	public void removeWiFiOPModeChangedPacketListener(
			WiFiOPModeChangedPacketListener l) {
		synchronized (wifiOPModeChangedListeners) {
			wifiOPModeChangedListeners.remove(l);
		}
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Clearing task first means that when the socket close breaks the blocking receive, the loop
	 * exits instead of receiving again.
	 */
	public void close() {
		task = null;
		try {
			socket.close();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Dispatches on the command code read from the datagram; codes that match no case are dropped
	 * without a log line.
	 */
	private void processReceivedPacket(DatagramPacket packet) {

		int commandCode = KTCProtocolAbstraction.getCommandCode(packet);

		switch (commandCode) {
		case KTCProtocolAbstraction.CMD_READ_DATA: // data
			// Data and card-info packets are checked with isValid before delivery; invalid ones
			// are only logged.
			DataPacket data = new DataPacket(packet.getData(),
					packet.getLength());
			if (data.isValid()) {
				data.printPacket(false);
				synchronized (dataListeners) {
					for (DataPacketListener dl : dataListeners) {
						dl.receiveDataPacket(data);
					}

				}
			} else {
				System.out.println("錯誤的Data資料");
			}
			break;
		case KTCProtocolAbstraction.CMD_CARD_INFO: // card info
			CardInfoPacket info = new CardInfoPacket(packet.getData(),
					packet.getLength());
			if (info.isValid()) {
				info.printPacket(true);
				synchronized (infoListeners) {
					// Iterates over a copy, so a card-info listener can add or remove card-info
					// listeners inside its callback without disturbing this loop; the other cases
					// iterate the live list.
					for (InfoPacketListener il : new ArrayList<InfoPacketListener>(infoListeners)) {
						il.receiveCardInfoPacket(info);
					}
				}
			} else {
				System.out.println("KTC: 錯誤的CardInfo資料");
			}
			break;
		// No packet object is built for this command; listeners get only the notification.
		case KTCProtocolAbstraction.CMD_NEW_DATA_IN_CARD: // new data in card
			System.out.println("KTC: received NewDataInCard message");
			synchronized (newDataListeners) {
				for (NewDataInCardPacketListener nl : newDataListeners) {
					nl.receiveNewDataInCardPacket();
				}
			}
			break;
		case KTCProtocolAbstraction.CMD_QUERY_WIFI_INFO: // WiFi info
			System.out.println("KTC: received WiFiInfo message");
			// WiFi info, password-type and mode-change packets are delivered without a validity
			// check.
			WiFiInfoPacket wiFiInfoPacket = new WiFiInfoPacket(
					packet.getData(), packet.getLength());
			synchronized (wifiInfoListeners) {
				for (WiFiInfoPacketListener nl : wifiInfoListeners) {
					nl.receiveWiFiInfoPacket(wiFiInfoPacket);
				}
			}
			break;
		case KTCProtocolAbstraction.CMD_GET_PASSWORD_TYPE: // password type
			System.out.println("KTC: received password type");
			PasswordTypePacket passwordTypePacket = new PasswordTypePacket(
					packet.getData(), packet.getLength());
			synchronized (passwordTypeListeners) {
				for (PasswordTypePacketListener nl : passwordTypeListeners) {
					nl.receivePasswordTypePacket(passwordTypePacket);
				}
			}
			break;
		case KTCProtocolAbstraction.CMD_ONLINE_WIFI_MODE_CHANGE: // WiFi operation mode changed
			System.out.println("KTC: received WiFiOPModeChangedPacket");
			WiFiOPModeChangedPacket wiFiOPModeChangedPacket = new WiFiOPModeChangedPacket(
					packet.getData(), packet.getLength());
			synchronized (wifiOPModeChangedListeners) {
				for (WiFiOPModeChangedPacketListener nl : wifiOPModeChangedListeners) {
					nl.receiveWiFiOPModeChangedPacket(wiFiOPModeChangedPacket);
				}
			}
			break;

		}
	}

	/**
	 * Called on the receiver thread while the WiFi info listener list is locked.
	 */
	public static interface WiFiInfoPacketListener {
		abstract public void receiveWiFiInfoPacket(
				WiFiInfoPacket wifiInfoPacket);
	}

	public static interface PasswordTypePacketListener {
		abstract public void receivePasswordTypePacket(PasswordTypePacket packet);
	}

	public static interface WiFiOPModeChangedPacketListener {
		abstract public void receiveWiFiOPModeChangedPacket(
				WiFiOPModeChangedPacket packet);
	}

}
