/*
 * A stand-in for the Wi-Fi SD card device: it serves a disk image file over the card's UDP protocol
 * on 127.0.0.1:24387, as the packet classes in com.galtalin.wifisd.protocol, WiFiSDManager and
 * UDPReceiver give that protocol. Each request reads the image file afresh, and a change of the file
 * is told to the app with "new data in card".
 *
 * Firmware "Ver 4.0": a major version above 3 means fragment mode, 14 sectors a data packet (7168
 * data bytes + a 22-byte header, within the app's 8192-byte receive buffer), and the app's receiver
 * ports 24388..24406. Data packets go round-robin over those ports, so a 256-sector read is 19
 * packets, one a port.
 */
package cardstub;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CardStandIn implements Closeable {
	public static final int PORT = 24387;
	private static final int APP_PORT = 24388;
	private static final int APP_PORTS = 19; // 24388 and the 18 the app opens for a major version above 3
	private static final String FIRMWARE = "Ver 4.0";
	private static final String SUB_VERSION = "stand-in";
	private static final int SECTORS_PER_PACKET = 14;
	private static final int SECTOR = 512;
	private static final int DATA_OFFSET = 22; // right after the transfer id
	private static final int INFO_LENGTH = 464;
	private static final byte[] MAC = { 0x02, 0, 0, 0, 0, 0x01 };

	private final File image;
	private final byte[] info = new byte[INFO_LENGTH];
	private volatile boolean apMode = true;
	private DatagramSocket socket;
	private volatile Thread thread;
	private volatile InetAddress app;
	private long seenLength, seenModified;

	public CardStandIn(File image) {
		this.image = image;
		info[0] = 1; // Wi-Fi mode: AP
		put(2, 64, "card-ap"); // AP SSID
		put(6, 96, "12345678"); // AP key
		info[10] = 127;
		info[13] = 1; // IP 127.0.0.1
		info[16] = 6; // channel
		info[17] = 5; // max users
		System.arraycopy("KTC".getBytes(StandardCharsets.US_ASCII), 0, info, 19, 3);
		info[22] = 1; // structure version
		adminAccount("admin", "admin");
		put(23, 448, "guest");
		put(24, 456, "guest");
	}

	/** Sets the administrator account of the Wi-Fi info block; call before start. */
	public CardStandIn adminAccount(String user, String password) {
		Arrays.fill(info, 32, 64, (byte) 0);
		put(14, 32, user);
		put(15, 48, password);
		return this;
	}

	public CardStandIn start() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		socket.setSoTimeout(200);
		seenLength = image.length();
		seenModified = image.lastModified();
		thread = new Thread(this::serve, "card stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public boolean isAPMode() {
		return apMode;
	}

	/** A copy of the 464-byte Wi-Fi info block the card keeps. */
	public synchronized byte[] wifiInfo() {
		return info.clone();
	}

	public void close() {
		Thread t = thread;
		thread = null;
		if (socket != null)
			socket.close();
		if (t != null)
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (thread == Thread.currentThread()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				answer(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress(), p.getPort());
			} catch (SocketTimeoutException e) {
				// poll the image below
			} catch (IOException e) {
				if (thread != Thread.currentThread())
					return;
				e.printStackTrace();
			}
			try {
				watchImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void answer(byte[] req, InetAddress from, int port) throws IOException {
		if (req.length >= 3 && new String(req, 0, 3, StandardCharsets.US_ASCII).equals("KTC")) {
			app = from;
			send(cardInfo(), from, port);
			return;
		}
		if (req.length < 48 || !new String(req, 0, 6, StandardCharsets.US_ASCII).equals("FC1307") || req[6] != 1)
			return;
		app = from;
		switch (req[7]) {
		case 4: // read data
			readData(req, from);
			break;
		case 17: { // authenticate: 0 administrator, 1 guest, 2 refused
			byte[] a = reply(17, 16);
			a[14] = (byte) (matches(req, 14, 32, 15, 48) ? 0 : matches(req, 23, 448, 24, 456) ? 1 : 2);
			send(a, from, port);
			break;
		}
		case 11: { // query Wi-Fi info
			byte[] a = reply(11, 14 + INFO_LENGTH);
			System.arraycopy(wifiInfo(), 0, a, 14, INFO_LENGTH);
			send(a, from, port);
			break;
		}
		case 10: // set Wi-Fi info, block at 48
			if (req.length >= 48 + INFO_LENGTH)
				synchronized (this) {
					System.arraycopy(req, 48, info, 0, INFO_LENGTH);
				}
			break;
		case 15: // swap AP/STA mode
			apMode = !apMode;
			synchronized (this) {
				info[0] = (byte) (apMode ? 1 : 0);
			}
			send(reply(15, 14), from, port);
			break;
		}
	}

	private byte[] cardInfo() {
		byte[] sub = SUB_VERSION.getBytes(StandardCharsets.US_ASCII);
		byte[] a = reply(1, 43 + sub.length);
		a[14] = 127;
		a[17] = 1; // IP 127.0.0.1
		System.arraycopy(MAC, 0, a, 18, 6);
		a[24] = 'S';
		a[25] = 'D';
		byte[] fw = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(fw, 0, a, 26, fw.length); // NUL-ended: the array is zeroed
		int sectors = (int) (image.length() / SECTOR);
		for (int i = 0; i < 4; i++)
			a[37 + i] = (byte) (sectors >> (8 * i)); // little-endian
		a[41] = (byte) (apMode ? 0 : 1);
		a[42] = (byte) sub.length;
		System.arraycopy(sub, 0, a, 43, sub.length);
		return a;
	}

	private void readData(byte[] req, InetAddress to) throws IOException {
		long lba = be(req, 8, 4) & 0xFFFFFFFFL;
		int count = be(req, 12, 2) & 0xFFFF;
		int id = be(req, 48, 4);
		byte[] data = new byte[count * SECTOR];
		try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
			long pos = lba * SECTOR;
			if (pos < f.length()) {
				f.seek(pos);
				f.readFully(data, 0, (int) Math.min(data.length, f.length() - pos)); // past the end stays zero
			}
		}
		for (int k = 0; k * SECTORS_PER_PACKET < count; k++) {
			int first = k * SECTORS_PER_PACKET;
			int n = Math.min(SECTORS_PER_PACKET, count - first) * SECTOR;
			byte[] a = reply(4, DATA_OFFSET + n);
			putBE(a, 8, 4, (int) (lba + first));
			putBE(a, 12, 2, first); // sector index in the transfer
			putBE(a, 14, 2, DATA_OFFSET);
			putBE(a, 16, 2, n);
			putBE(a, 18, 4, id);
			System.arraycopy(data, first * SECTOR, a, DATA_OFFSET, n);
			send(a, to, APP_PORT + k % APP_PORTS);
		}
	}

	private void watchImage() throws IOException {
		long length = image.length(), modified = image.lastModified();
		if (length == seenLength && modified == seenModified)
			return;
		seenLength = length;
		seenModified = modified;
		if (app != null)
			send(reply(9, 14), app, APP_PORT); // new data in card
	}

	/** Whether the account sent (length bytes 14/15, text at 16/32) is the block's account. */
	private synchronized boolean matches(byte[] req, int userLen, int user, int passLen, int pass) {
		return field(req, 14, 16, 16).equals(field(info, userLen, user, 16))
				&& field(req, 15, 32, 16).equals(field(info, passLen, pass, pass == 456 ? 8 : 16));
	}

	private static String field(byte[] b, int lenAt, int at, int max) {
		int len = Math.max(0, Math.min(b[lenAt], max));
		return new String(b, at, len, StandardCharsets.US_ASCII);
	}

	private void put(int lenAt, int at, String text) {
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		info[lenAt] = (byte) t.length;
		System.arraycopy(t, 0, info, at, t.length);
	}

	private static byte[] reply(int command, int length) {
		byte[] a = new byte[length];
		System.arraycopy("FC1307".getBytes(StandardCharsets.US_ASCII), 0, a, 0, 6);
		a[6] = 2; // direction: from the card
		a[7] = (byte) command;
		return a;
	}

	private void send(byte[] a, InetAddress to, int port) throws IOException {
		socket.send(new DatagramPacket(a, a.length, to, port));
	}

	private static int be(byte[] b, int at, int n) {
		int v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | (b[at + i] & 0xFF);
		return v;
	}

	private static void putBE(byte[] b, int at, int n, int v) {
		for (int i = n - 1; i >= 0; i--, v >>= 8)
			b[at + i] = (byte) v;
	}
}
