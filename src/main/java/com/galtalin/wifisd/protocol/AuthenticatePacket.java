/*
 * Builds the 48-byte outgoing request that carries a caller-supplied username and password. The
 * shared header helper fills in the tag, direction and credentials, and the command byte is then
 * set to CMD_GET_PASSWORD_TYPE (17).
 */
package com.galtalin.wifisd.protocol;

public class AuthenticatePacket implements KTCPacket{
	
	private static final int PACKET_LENGTH = 48;
	
	private byte[] mData = null;

	public AuthenticatePacket(String username, String password) {
		mData = new byte[PACKET_LENGTH];

		KTCProtocolAbstraction.prepareAuthenticatePacket(this, username, password);
		KTCProtocolAbstraction.setCommandCode(this, KTCProtocolAbstraction.CMD_GET_PASSWORD_TYPE);
	}

	/**
	 * byteCount is ignored, so getLength reports the whole array length rather than a received
	 * count.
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
			System.out.println("KTC: AuthenticatePacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + getLength());
			System.out.println("KTC: *********************");
		} else {
			System.out.println("KTC: AuthenticatePacket");
		}


	}

	public void setTag(String tag) {

	}
}
