/*
 * Builds the card-information request, whose payload is only the bytes of a tag string. It is
 * "KTC" by default and can be replaced through setTag; there is no FC1307 header.
 */
package com.galtalin.wifisd.protocol;

public class GetCardInfoPacket implements KTCPacket {
	private static final String KTC_TAG = "KTC";
	private byte[] mData = null;


	public GetCardInfoPacket() {
		mData = KTC_TAG.getBytes();
	
	}
	public final void setTag(String tag) {
		// Encodes with the platform default charset; getLength then follows the new array size.
		mData = tag.getBytes();
	}
	public final void setByteArray(byte[] data, int byteCount) {
		mData = data;
	}

	public final byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return mData.length;
	}

	public void printPacket(boolean verbose) {
		System.out.println("KTC:GetCardInfoPacket:");
		System.out.println("KTC:*********************");
		System.out.println("KTC:\tLength:" + mData.length);
		System.out.println("KTC:*********************");
	}
}
