/*
 * Parses the card-information reply from a received buffer. The firmware version text decides the
 * shared receive buffer size: major version above 3 selects 8192 bytes, otherwise 1250. So
 * constructing one of these changes KTCProtocolAbstraction.packetSize for every later receive.
 */
package com.galtalin.wifisd.protocol;

public class CardInfoPacket implements KTCPacket {

	private static final int INTERFACE_OFFSET = 24;
	private static final int MAC_OFFSET = 18;
	private static final int FIRMWARE_VERSION_OFFSET = 26;
	private static final int CAPACITY_OFFSET = 37;
	/**
	 * Offset of the one-byte length that precedes the sub-version text at SUBVERSION_OFFSET.
	 */
	private static final int SUBVERSION_OFFSET_LEN = 42;
	private static final int SUBVERSION_OFFSET = 43;
	private static final int APMODE_OFFSET = 41;

	private static final int IP_OFFSET = 14;

	/**
	 * Minimum received byte count for isValid.
	 */
	private static final int PACKET_LENGTH = 42;
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	private byte[] mData = null;

	private int length;

	private String version;

	private String subVersion;
	/**
	 * Defaults stand when the version text has fewer parts or a part fails to parse; major 3 keeps
	 * the non-fragment buffer size.
	 */
	private int majorVersion = 3;
	private int minorVersion = 0;
	private int minorMinorVersion = 0;

	public CardInfoPacket(byte[] data, int byteCount) {
		mData = data;
		length = byteCount;
		/* get version from packet */
		int pointer = 0;
		// Reads at most 12 bytes from offset 26, stopping at the first zero byte or the array end,
		// so the version text needs no terminator when it fills the field.
		while (pointer < 12 && pointer + FIRMWARE_VERSION_OFFSET < mData.length
				&& mData[pointer + FIRMWARE_VERSION_OFFSET] != 0) {
			pointer++;
		}
		version = new String(mData, FIRMWARE_VERSION_OFFSET, pointer);
		String str = version.toLowerCase();
		// Drops the first four characters whenever "ver " occurs anywhere, e.g. "Ver 4.1.2"
		// becomes "4.1.2", which gives major 4, minor 1 and minor-minor 2.
		if (str.indexOf("ver ") != -1) {
			str = str.substring("ver ".length());
		}
		String[] parts = str.trim().split("\\.");
		// parsing stops at the first part that is not a number
		try {
			if (parts.length > 0) {
				majorVersion = Integer.parseInt(parts[0]);
				if (parts.length > 1) {
					minorVersion = Integer.parseInt(parts[1]);
					if (parts.length > 2) {
						minorMinorVersion = Integer.parseInt(parts[2]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Bounds the sub-version by both the received count and the array. For example, length 50
		// and a length byte of 10 give available 7 and sublen 7; with 43 or fewer bytes the string
		// is empty.
		int available = Math.min(length, mData.length) - SUBVERSION_OFFSET;
		int sublen = 0;
		if (available > 0) {
			sublen = Math.min(mData[SUBVERSION_OFFSET_LEN] & 0xff, available);
		}
		subVersion = new String(mData, SUBVERSION_OFFSET, sublen);
		if(majorVersion > 3){
			KTCProtocolAbstraction.packetSize = KTCProtocolAbstraction.RECEIVE_PACKET_SIZE_IP_FRAGMENT_MODE;
		}else{
			KTCProtocolAbstraction.packetSize = KTCProtocolAbstraction.RECEIVE_PACKET_SIZE;
		}
	}

	public final void setByteArray(byte[] data, int byteCount) {
		mData = data;
		length = byteCount;
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return length;
	}

	public void printPacket(boolean verbose) {
		System.out.println("KTC:CardInfoPacket:");
		System.out.println("KTC:*********************");
		System.out.println("KTC:\tLength:" + length);
		System.out.println("KTC:\tIP:" + getSDCardIP());
		System.out.println("KTC:\tMac Address:" + getSDCardMacAddress());
		System.out.println("KTC:\tInterface:" + getSDCardInterface());
		System.out.println("KTC:\tFirmware Version:" + getWifiFirmwareVersion());
		System.out.println("KTC:\tSD Card Capacity:" + getSDCardCapacity());
		System.out.println("KTC:*********************");
	}

	/**
	 * Needs the common header checks on the array plus at least 42 received bytes; the getters
	 * still index fixed offsets regardless of this result.
	 */
	public boolean isValid() {

		if (!KTCProtocolAbstraction.isValid(this)) {
			return false;
		}

		if (length < PACKET_LENGTH) {
			return false;
		}

		return true;
	}

	public String getSDCardIP() {
		// Each of the four bytes is masked to 0..255, so 0xC0 prints as 192 instead of -64.
		String ret = String.valueOf(mData[IP_OFFSET] & 0xff);
		ret += ".";
		ret += String.valueOf(mData[IP_OFFSET + 1] & 0xff);
		ret += ".";
		ret += String.valueOf(mData[IP_OFFSET + 2] & 0xff);
		ret += ".";
		ret += String.valueOf(mData[IP_OFFSET + 3] & 0xff);
		return ret;
	}

	public String getSDCardMacAddress() {
	    // Six bytes give 6*2 hex digits plus 5 colons, 17 characters, e.g. "0A:1B:2C:3D:4E:5F".
	    char[] hexChars = new char[6 * 3 - 1];
	    int v;
	    int end = 6;
	    for ( int j = 0; j < end; j++ ) {
	        v = mData[j + MAC_OFFSET] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        if(j != end -1){
	        	hexChars[j * 3 + 2] = ':';
	        }
	    }
	    return new String(hexChars);
	}
	
	public String getSDCardInterface() {
		// Two raw bytes decoded with the platform default charset.
		return new String(mData, INTERFACE_OFFSET, 2);
	}

	public String getWifiFirmwareVersion() {
		return version;
	}

	public String getSubVersion() {
		return subVersion;
	}

	public boolean getAPMode() {
		// A zero byte at offset 41 means true; any other value means false.
		return mData[APMODE_OFFSET] == 0x00;
	}

	public long getSDCardCapacity() {
		return Utility.byteArrayToInt_4_LittleEndian(mData, CAPACITY_OFFSET);
	}

	public boolean isFragmentMode() {
		return majorVersion > 3;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setTag(String tag) {

	}

}
