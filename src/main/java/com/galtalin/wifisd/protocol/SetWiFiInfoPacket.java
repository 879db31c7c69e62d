/*
 * Builds the 512-byte Wi-Fi settings request. It has the common header, the stored static
 * credentials and command 10; setWiFiInfo then places the settings bytes starting at offset 48.
 */
package com.galtalin.wifisd.protocol;

public class SetWiFiInfoPacket implements KTCPacket {

	private static final int WIFI_INFO = 48;
	private static final int PACKET_LENGTH = 512;
	private byte[] mData = null;

	public SetWiFiInfoPacket() {
		mData = new byte[PACKET_LENGTH];

		KTCProtocolAbstraction.prepareSendPacket(this);
		KTCProtocolAbstraction.setCommandCode(this, KTCProtocolAbstraction.CMD_SET_WIFI_INFO);
	}

	public void setByteArray(byte[] data, int byteCount) {
		mData = data;
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return mData.length ;
	}

	public synchronized void printPacket(boolean verbose) {
		if (verbose) {
			System.out.println("KTC: SetWiFiInfoPacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + getLength());
			System.out.println("KTC: *********************");
		} else {
			System.out.println("KTC: SetWiFiInfoPacket");
		}

	}

	public void setTag(String tag) {

	}

	public void setWiFiInfo(WiFiInfo wiFiInfo) {
		// The settings data must fit in the 464 bytes after offset 48; otherwise arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(wiFiInfo.getData(), 0, mData, WIFI_INFO, wiFiInfo.getData().length);
		
	}

}
