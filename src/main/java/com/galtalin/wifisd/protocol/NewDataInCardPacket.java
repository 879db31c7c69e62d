/*
 * Wraps a received "new data in card" notice and validates it with the common header checks plus a
 * 14-byte minimum received count.
 */
package com.galtalin.wifisd.protocol;

public class NewDataInCardPacket implements KTCPacket {
	
	private static final int MINIMUM_PACKET_LENGTH = 14;

	
	private byte[] mData = null;
	
	private int length;
	
	public NewDataInCardPacket(byte[] data, int byteCount) {
		mData = data;
		length = byteCount;
		
	}

	/**
	 * Replaces both buffer and count; isValid uses whatever was set last.
	 */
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

	public boolean isValid() {
		
		if(!KTCProtocolAbstraction.isValid(this)){
			return false;
		}
		
		if(length < MINIMUM_PACKET_LENGTH ){
			return false;
		}
		
		return true;
	}


	
	public void printPacket(boolean verbose) {
		if(verbose){
			System.out.println("KTC: NewDataPacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + length);
			System.out.println("KTC: *********************");
		}else{
			System.out.println("KTC: NewDataPacket");
		}
		
		
	}

	public void setTag(String tag) {
		
	}


}
