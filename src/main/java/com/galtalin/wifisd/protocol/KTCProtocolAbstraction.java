/*
 * Shared wire-format rules for the packet classes. Bytes 0-5 hold the FC1307 tag, byte 6 the
 * direction, byte 7 the command code, bytes 14 and 15 the username and password lengths, and
 * credentials start at 16 and 32. Request classes allocate a buffer, call a prepare method and
 * then setCommandCode; reply classes call isValid. The stored credentials and packetSize are
 * static, so they are shared by all packets.
 */
package com.galtalin.wifisd.protocol;

import java.io.IOException;
import java.net.DatagramPacket;

public class KTCProtocolAbstraction {
	/**
	 * Receive buffer size, overwritten by CardInfoPacket from the firmware major version.
	 */
	public static int packetSize = 1250;
	
	public static final int RECEIVE_PACKET_SIZE = 1250;
	public static final int RECEIVE_PACKET_SIZE_IP_FRAGMENT_MODE = 8192;
	
	
	/**
	 * With the 16-byte limits, the username fits in bytes 16-31 and the password in bytes 32-47,
	 * which ends exactly at a 48-byte request.
	 */
	private static final int MAX_USERNAME_LENGTH = 16 ;
	private static final int MAX_PASSWORD_LENGTH = 16 ;
	private static final int DIRECTION_OFFSET = 6;
	private static final int USERNAME_LENGTH_OFFSET = 14;
	private static final int USERNAME_OFFSET = 16;
	private static final int PASSWORD_LENGTH_OFFSET = 15;
	private static final int USERPASSWORD_OFFSET = 32;
	private static final int COMMAND_CODE_OFFSET = 7;
	
	private final static int DIRECTION_SEND = 1;
	private final static int DIRECTION_RECEIVE = 2;
	
	private final static int MINIMUM_PACKET_LENGTH = 8;
	
	public static final String FC1307_TAG = "FC1307";

	public static final int CMD_CARD_INFO = 1;
	public static final int CMD_READ_DATA = 4;
	public static final int CMD_NEW_DATA_IN_CARD = 9;
	
	public static final int CMD_SET_WIFI_INFO = 10;
	public static final int CMD_QUERY_WIFI_INFO = 11;
	public static final int CMD_SCAN_SSID = 16;
	public static final int CMD_ONLINE_WIFI_MODE_CHANGE = 15;
	
	public static final int CMD_GET_PASSWORD_TYPE = 17;
	
	private static String username = "admin";
	private static String password = "admin";
	
	/**
	 * The length check of 8 already covers offsets 6 and 7, so the -1 results below come only from
	 * stored bytes. Bytes are signed, so a stored 0xFF reads as -1 and fails.
	 */
	static boolean isValid(KTCPacket packet) {
		if(packet.getByteArray() == null){
			return false;
		}
		if(packet.getByteArray().length < MINIMUM_PACKET_LENGTH){
			return false;
		}
		if(!isValidTag(packet)){
			return false;
		}
		if(getCommandCode(packet) == -1){
			return false;
		}
		if(getDirection(packet) == -1){
			return false;
		}
		return true ;
	}
	
	static boolean isValidTag(KTCPacket packet) {
		if(packet.getByteArray() == null){
			return false;
		}
		if(packet.getByteArray().length < FC1307_TAG.length()){
			return false;
		}
		// Decodes the first six bytes with the platform default charset and compares them with
		// "FC1307".
		return FC1307_TAG.equals(new String(packet.getByteArray(), 0,FC1307_TAG.length()));
	}

	public static int getCommandCode(KTCPacket packet) {
		if(packet.getByteArray() == null){
			return -1;
		}
		if(packet.getByteArray().length < COMMAND_CODE_OFFSET + 1){
			return -1;
		}
		return packet.getByteArray()[COMMAND_CODE_OFFSET];
	}
	
	/**
	 * Reads index 7 of the backing buffer, ignoring the datagram's offset and received length.
	 */
	public static int getCommandCode(DatagramPacket packet) {
		if(packet.getData() == null){
			return -1;
		}
		if(packet.getData().length < COMMAND_CODE_OFFSET + 1){
			return -1;
		}
		return packet.getData()[COMMAND_CODE_OFFSET];
	}
	
	static void setCommandCode(KTCPacket packet, int command) {
		if(packet.getByteArray() == null){
			return ;
		}
		if(packet.getByteArray().length < COMMAND_CODE_OFFSET + 1){
			return ;
		}
		packet.getByteArray()[COMMAND_CODE_OFFSET] = (byte)command;
	}
	
	static int getDirection(KTCPacket packet) {
		if(packet.getByteArray() == null){
			return -1;
		}
		if(packet.getByteArray().length < DIRECTION_OFFSET + 1){
			return -1;
		}
		return packet.getByteArray()[DIRECTION_OFFSET];
	}
	
	static void prepareSendPacket(KTCPacket packet) {

		setFC1307Tag(packet);
		// Writes index 6 directly. Unlike the tag step, there is no null or length guard here, so
		// the buffer must already hold at least 48 bytes.
		packet.getByteArray()[DIRECTION_OFFSET] = DIRECTION_SEND ;
		
		// The length byte and the copy count both use the character count of the name, so the
		// encoded bytes must be at least that long.
		packet.getByteArray()[USERNAME_LENGTH_OFFSET] = (byte)(username.length());
		System.arraycopy( username.getBytes(), 0, packet.getByteArray(), USERNAME_OFFSET, username.length() );
		
		packet.getByteArray()[PASSWORD_LENGTH_OFFSET] = (byte)(password.length());
		System.arraycopy( password.getBytes(), 0, packet.getByteArray(), USERPASSWORD_OFFSET, password.length() );
	}
	
	
	/**
	 * Same layout as prepareSendPacket but uses the given credentials; these are not held to the
	 * 16-character limits that the setters enforce.
	 */
	static void prepareAuthenticatePacket(KTCPacket packet, String username, String password) {

		setFC1307Tag(packet);
		packet.getByteArray()[DIRECTION_OFFSET] = DIRECTION_SEND ;
		
		packet.getByteArray()[USERNAME_LENGTH_OFFSET] = (byte)(username.length());
		System.arraycopy( username.getBytes(), 0, packet.getByteArray(), USERNAME_OFFSET, username.length() );
		
		packet.getByteArray()[PASSWORD_LENGTH_OFFSET] = (byte)(password.length());
		System.arraycopy( password.getBytes(), 0, packet.getByteArray(), USERPASSWORD_OFFSET, password.length() );
	}

	private static void setFC1307Tag(KTCPacket packet) {
		
		// Silently leaves the buffer unchanged when it is missing or shorter than six bytes.
		if(packet.getByteArray() == null){
			return ;
		}
		if(packet.getByteArray().length < FC1307_TAG.length()){
			return ;
		}
		System.arraycopy( FC1307_TAG.getBytes(), 0, packet.getByteArray(), 0, FC1307_TAG.length() );
		
	}

	public static void setUsername(String username) throws IOException {

		// More than 16 characters is rejected before the shared value changes, so later requests
		// keep the old name.
		if(username.length() > MAX_USERNAME_LENGTH)
			throw new IOException("Invalid length of username, length="+username.length());
		KTCProtocolAbstraction.username = username;
	}

	public static void setPassword(String password) throws IOException {
		if(password.length() > MAX_PASSWORD_LENGTH)
			throw new IOException("Invalid length of password, length="+password.length());
		KTCProtocolAbstraction.password = password;
	}
}
