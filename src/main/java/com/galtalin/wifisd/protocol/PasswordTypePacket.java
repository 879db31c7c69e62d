/*
 * Wraps the password-type reply. The type is taken from byte 14 once, during construction, and a
 * reply counts as valid with the common header checks and at least 16 received bytes.
 */
package com.galtalin.wifisd.protocol;

public class PasswordTypePacket implements KTCPacket {
	
	private static final int PASSWORD_TYPE_OFFSET = 14;
	
	private static final int MINIMUM_PACKET_LENGTH = 16;
	
	private byte[] mData = null;
	
	private int length;
	
	private int passwordType = -1;
	
	public PasswordTypePacket(byte[] data, int byteCount) {
		mData = data;
		length = byteCount;
		
		
		try {
			// Signed read, so 0x80 and above become negative. If the array is null or shorter than
			// 15 bytes, the exception is caught and the type stays -1.
			passwordType = mData[PASSWORD_TYPE_OFFSET];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Does not re-read passwordType, which still reflects the buffer given to the constructor.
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
			System.out.println("KTC: WiFiInfoPacket:");
			System.out.println("KTC: *********************");
			System.out.println("KTC:\tLength:" + length);
			System.out.println("KTC: *********************");
		}else{
			System.out.println("KTC: WiFiInfoPacket");
		}
		
		
	}

	public void setTag(String tag) {
		
	}

	public int getPasswordType() {
		return passwordType;
	}


}
