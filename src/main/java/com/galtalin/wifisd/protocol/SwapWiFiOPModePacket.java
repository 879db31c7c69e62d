/*
 * Builds a 48-byte request with the common header and stored static credentials, carrying command
 * 15 to change the online Wi-Fi mode.
 */
package com.galtalin.wifisd.protocol;

public class SwapWiFiOPModePacket implements KTCPacket{

	private static final int PACKET_LENGTH = 48;

	private byte[] mData = null;

	public SwapWiFiOPModePacket() {
		mData = new byte[PACKET_LENGTH];

		KTCProtocolAbstraction.prepareSendPacket(this);
		KTCProtocolAbstraction.setCommandCode(this, KTCProtocolAbstraction.CMD_ONLINE_WIFI_MODE_CHANGE);
	}

	/**
	 * byteCount is ignored; getLength reports the full array length.
	 */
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
			System.out.println("KTC: SwapWiFiOPModePacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + getLength());
			System.out.println("KTC: *********************");
		} else {
			System.out.println("KTC: SwapWiFiOPModePacket");
		}

	}

	public void setTag(String tag) {

	}
}
