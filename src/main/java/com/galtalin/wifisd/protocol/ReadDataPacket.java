/*
 * Builds and updates the 52-byte read request. Start block sits at 8 (4 bytes), sector count at 12
 * (2 bytes) and transfer ID at 48 (4 bytes); each setter updates its field and immediately
 * rewrites those bytes. setMaxLBA must come before setLBA or setSectors, since the limit starts at
 * 0.
 */
package com.galtalin.wifisd.protocol;

public class ReadDataPacket implements KTCPacket {

	private static final int PACKET_LENGTH = 52;
	private static final int START_LBA_OFFSET = 8; 
	private static final int TOTAL_XFER_COUNT_OFFSET = 12; 
	private static final int TRANSFER_ID_OFFSET = 48; 
	private int transferID = 1;

	private byte[] mData = null;

	private int lba = 0;
	private long max_lba = 0;
	private int sectors = 1;

	private boolean isFragmentMode = false;

	public ReadDataPacket(boolean isFragmentMode) {
		this.isFragmentMode =  isFragmentMode;
		mData = new byte[PACKET_LENGTH];

		KTCProtocolAbstraction.prepareSendPacket(this);
		KTCProtocolAbstraction.setCommandCode(this, KTCProtocolAbstraction.CMD_READ_DATA);
		resetLBAFields();
		resetSectorsFields();
		resetTransferIDFields();
	}

	/**
	 * Pulls the three fields back out of the new buffer without the max_lba checks the setters
	 * apply.
	 */
	public void setByteArray(byte[] data, int byteCount) {
		mData = data;
		lba = Utility.byteArrayToInt_4(mData, START_LBA_OFFSET);
		sectors = Utility.byteArrayToInt_2(mData, TOTAL_XFER_COUNT_OFFSET);
		transferID = Utility.byteArrayToInt_4(mData, TRANSFER_ID_OFFSET);
	}
	

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return mData.length ;
	}
	
	public void setLBA(int lba) {
		// A value above the limit is ignored and the previous block address is kept; with the
		// default limit of 0, any positive address is ignored.
		if(lba > max_lba){
			System.out.println("Alex: lba="+lba);
			return ;
		}
		this.lba = lba;
		resetLBAFields();
	}
	
	public void setMaxLBA(long max_lba){
		this.max_lba = max_lba;
	}

	public void resetLBAFields() {
		Utility.intToByteArray_4(lba, mData, START_LBA_OFFSET);
	}

	public void setSectors(int sectors) {
		// Clamps the count to the blocks left, e.g. max_lba 1000, lba 990 and sectors 20 give 1010
		// > 1000, so sectors becomes 11.
		if(lba  + sectors > max_lba){
			System.out.println("Alex: lba="+lba);
			System.out.println("Alex: sectors="+sectors);
			System.out.println("Alex: max_lba="+max_lba);
			sectors = (int) (max_lba - lba + 1);
		}
		this.sectors = sectors;
		resetSectorsFields();
	}
	

	public void resetSectorsFields() {
		Utility.intToByteArray_2(sectors, mData, TOTAL_XFER_COUNT_OFFSET);
	}
	
	public int getSectors() {
		return sectors;
	}
	
	public void setTransferID(int transferID) {
		this.transferID = transferID;
		resetTransferIDFields();
	}

	private void resetTransferIDFields() {
		Utility.intToByteArray_4(transferID, mData, TRANSFER_ID_OFFSET);
	}

	public void incrementTransferID() {
		// Wraps within 16 bits: 0xFFFF becomes 0x10000, and the modulo brings it back to 0. The
		// result is still written as 4 bytes.
		transferID++;
		transferID %= 0x10000;
		resetTransferIDFields();
	}

	public int getLBA() {
		return lba;
	}
	public int getTransferID() {
		return transferID;
	}
	
	public synchronized void printPacket(boolean verbose) {
		if (verbose) {
			System.out.println("KTC: ReadDataPacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + getLength());
			System.out.println("KTC:\tLBA:" + lba);
			System.out.println("KTC:\tCount:" + sectors);
			System.out.println("KTC:\tTransferID:" + getTransferID());
			System.out.println("KTC: *********************");
		}

	}

	public void setTag(String tag) {

	}

}
