/*
 * Read-only view over a received data reply. It decodes block address, count, data offset, data
 * length and transfer ID from fixed offsets through Utility helpers.
 */
package com.galtalin.wifisd.protocol;

public class DataPacket implements KTCPacket {

	/**
	 * isValid needs at least 42 received bytes in addition to the common header checks.
	 */
	private static final int MINIMUM_PACKET_LENGTH = 42;



	private byte[] mData = null;

	private static final int LBA_OFFSET = 8;

	private static final int COUNT_OFFSET = 12;

	private static final int DATA_OFFSET_OFFSET = 14;

	private static final int DATA_LENGTH_OFFSET = 16;

	private static final int TRANSFER_ID_OFFSET = 18;

	private int length;

	public DataPacket(byte[] data, int byteCount) {
		mData = data;
		length = byteCount;

	}

	public void setByteArray(byte[] data, int byteCount) {
		mData = data;
		length = byteCount;
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The header check looks at the array, while the size test uses byteCount, so a large buffer
	 * with a short receive still fails here.
	 */
	public boolean isValid() {

		if (!KTCProtocolAbstraction.isValid(this)) {
			return false;
		}

		if (length < MINIMUM_PACKET_LENGTH) {
			return false;
		}

		return true;
	}

	public int getLBA() {
		return Utility.byteArrayToInt_4(mData, LBA_OFFSET);
	}

	public int getCount() {
		return Utility.byteArrayToInt_2(mData, COUNT_OFFSET);
	}

	public int getDataOffset() {
		return Utility.byteArrayToInt_2(mData, DATA_OFFSET_OFFSET);
	}

	public int getDataLength() {
		return Utility.byteArrayToInt_2(mData, DATA_LENGTH_OFFSET);
	}

	public int getTransferID() {
		return Utility.byteArrayToInt_4(mData, TRANSFER_ID_OFFSET);
	}

	/**
	 * Prints nothing at all when verbose is false.
	 */
	public void printPacket(boolean verbose) {
		if (verbose) {
			System.out.println("KTC: DataPacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + length);
			System.out.println("KTC:\tLBA:" + getLBA());
			System.out.println("KTC:\tCount:" + getCount());
			System.out.println("KTC:\tDataOffset:" + getDataOffset());
			System.out.println("KTC:\tDataLength:" + getDataLength());
			System.out.println("KTC:\tTransferID:" + getTransferID());
			System.out.println("KTC: *********************");

		}

	}

	public void setTag(String tag) {

	}

}
