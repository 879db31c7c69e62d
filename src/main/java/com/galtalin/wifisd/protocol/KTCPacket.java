/*
 * Common contract for protocol packets: raw byte buffer access, length, debug printing and tag
 * setting.
 */
package com.galtalin.wifisd.protocol;

public interface KTCPacket {
	public void setTag(String tag);

	public void setByteArray(byte[] data, int byteCount);

	public byte[] getByteArray();

	public int getLength();

	public void printPacket(boolean verbose);

}
