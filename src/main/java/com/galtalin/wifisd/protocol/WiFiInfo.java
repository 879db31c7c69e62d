/*
 * Wraps a fixed 464-byte WiFi settings block that sits at an offset inside a byte array, and keeps
 * decoded Java fields in step with the raw bytes. createNew allocates a zeroed block and stamps
 * the tag and version. createFromReceivedPacket wraps the caller's array without copying and
 * decodes it with parse. Each setter checks its input, updates its field, then writes the matching
 * length byte and content into the same array, so getData returns the encoded block. Text fields
 * are stored as a length byte in the header plus bytes in a fixed-size slot.
 */
package com.galtalin.wifisd.protocol;

import java.io.IOException;
import java.util.ArrayList;

public class WiFiInfo {
    public static final int WIFI_MODE_STA = 0x00;
    public static final int WIFI_MODE_AP = 0x01;

    /**
     * Buffer that holds the block; for received packets it is the caller's array, so the setters
     * write into that array.
     */
    private byte[] mData = null;
    /**
     * Start of the block inside mData; every field position below is added to it.
     */
    private int offset;

    private static final int MAX_KEY_LENGTH = 64;
    private static final int MAX_SSID_LENGTH = 32;
    private static final int MAX_PASSWORD_LENGTH = 16;
    private static final int MAX_USERNAME_LENGTH = 16;
    private static final int MAX_GUEST_LENGTH = 8;
    private static final int MAX_STA_SSIDS = 3;
    private static final String TAG_KTC = "KTC";

    // Byte offsets of the fields inside the WiFi info block
    private static final int WIFI_MODE = 0;
    private static final int STA_SSID_COUNT = 1;
    private static final int AP_SSID_LEN = 2;
    /**
     * First of three consecutive name-length bytes (3, 4, 5), one per STA slot; the key lengths
     * use 7, 8 and 9 from STA_KEY_LEN.
     */
    private static final int STA_SSID_LEN = 3;
    private static final int AP_KEY_LEN = 6;
    private static final int STA_KEY_LEN = 7;
    /**
     * Four bytes, 10 to 13, one per dotted IPv4 part.
     */
    private static final int IP_ADDRESS = 10;
    private static final int NEW_USER_NAME_LEN = 14;
    private static final int NEW_USER_PASSWORD_LEN = 15;
    private static final int CHANNEL = 16;
    private static final int MAX_USERS = 17;

    /**
     * Bytes 19 to 21 hold the tag written by prepareInitialData.
     */
    private static final int KTC_TAG = 19;

    private static final int STRUCT_VER = 22;

    private static final int GUEST_NAME_LEN = 23;
    private static final int GUEST_PASSWORD_LEN = 24;

    private static final int NEW_USER_NAME = 32;
    private static final int NEW_USER_PASSWORD = 48;

    private static final int AP_SSID = 64;
    private static final int AP_KEY = 96;
    /**
     * Each STA slot is a 32-byte name followed by a 64-byte key, so the slots start 96 bytes
     * apart: 160, 256, 352.
     */
    private static final int STA_SSID1 = 160;
    private static final int STA_KEY1 = 192;
    private static final int STA_SSID2 = 256;
    private static final int STA_KEY2 = 288;
    private static final int STA_SSID3 = 352;
    private static final int STA_KEY3 = 384;

    /**
     * The guest name and password get 8 bytes each, and the password slot ends exactly at
     * INFO_LENGTH.
     */
    private static final int GUEST_NAME = 448;
    private static final int GUEST_PASSWORD = 456;

    private static final int INFO_LENGTH = 464;

    private int wifiMode;
    /**
     * Decoded STA entries in slot order; its size is the index of the next slot that addStaSSID
     * fills.
     */
    private ArrayList<SSID> staSSIDs = new ArrayList<SSID>();
    private SSID apSSID;
    private String ip;
    /**
     * These defaults apply only to the Java fields; a new buffer holds zero for channel and max
     * users until the setters run.
     */
    private int channel = 6;
    private int maxUsers = 5;
    private String username;
    private String password;
    private String guestName;
    private String guestPassword;

    /*
     Creates a new WiFiInfo packet
    */
    static public WiFiInfo createNew()throws IOException{
        // A new array is all zeros, so every length byte and the STA count start at 0.
        byte[] infoByteArray = new byte[INFO_LENGTH];
        int offsetInByteArray =0;
        WiFiInfo wiFiInfo = null;
        try{
            wiFiInfo =  new WiFiInfo(infoByteArray, offsetInByteArray);
        }
        catch(IOException e){
            throw e;
        }
        wiFiInfo.prepareInitialData();
        return wiFiInfo;
    }

    /*
    creates WiFiInfo out of a received packet
    */
    static public WiFiInfo createFromReceivedPacket(byte[] data, int offset)throws IOException{
        WiFiInfo wiFiInfo = null;
        try{
            wiFiInfo = new WiFiInfo(data, offset);
        }catch(IOException e){
            throw e;
        }
        // parse runs only after the constructor's bounds check, so every offset plus position it
        // reads lies inside data.
        wiFiInfo.parse();
        return wiFiInfo;
    }

    public byte[] getData(){
        return mData;
    }

    private WiFiInfo(byte[] data, int offset)throws IOException{
        // Makes sure the whole block fits; with offset 14, data must hold at least 478 bytes.
        if(offset + INFO_LENGTH > data.length){
            throw new IOException("the data is too short to interpret WiFi Info");
        }
        mData = data;
        this.offset = offset;
    }

    private void prepareInitialData(){
        // getBytes uses the platform default charset; the three ASCII characters give three bytes.
        System.arraycopy(TAG_KTC.getBytes(), 0, mData, offset + KTC_TAG, TAG_KTC.length() );
        mData[offset + STRUCT_VER] = 0x01;//Version number
    }
    private void parse(){
        // Bytes are signed, so mode, count, channel and max users read as -128 to 127.
        wifiMode = mData[offset + WIFI_MODE];
        int length = mData[offset + STA_SSID_COUNT];
        // A count above 3 is cut to 3, and a negative count skips the loop.
        if(length > MAX_STA_SSIDS){
            length = MAX_STA_SSIDS;
        }
        int[] staSSIDOffsets = {STA_SSID1, STA_SSID2, STA_SSID3};
        int[] staKeyOffsets = {STA_KEY1, STA_KEY2, STA_KEY3};
        for(int i=0; i < length; i++){

            // Slot i keeps its name length at 3 + i and its key length at 7 + i.
            String staSSID = readField(i + STA_SSID_LEN, staSSIDOffsets[i], MAX_SSID_LENGTH);
            String staKey = readField(i + STA_KEY_LEN, staKeyOffsets[i], MAX_KEY_LENGTH);
            SSID ssid = new SSID(staSSID, staKey);
            staSSIDs.add(ssid);
        }

        String apSSID = readField(AP_SSID_LEN, AP_SSID, MAX_SSID_LENGTH);
        String  apKey = readField(AP_KEY_LEN, AP_KEY, MAX_KEY_LENGTH);

        this.apSSID = new SSID(apSSID, apKey);

        //parsing of IP
        ip = String.valueOf(mData[offset + IP_ADDRESS] & 0xFF);
        ip += "." + String.valueOf(mData[offset + IP_ADDRESS  + 1] & 0xFF);
        ip += "." + String.valueOf(mData[offset + IP_ADDRESS  + 2] & 0xFF);
        ip += "." + String.valueOf(mData[offset + IP_ADDRESS  + 3] & 0xFF);

        username = readField(NEW_USER_NAME_LEN, NEW_USER_NAME, MAX_USERNAME_LENGTH);

        password = readField(NEW_USER_PASSWORD_LEN, NEW_USER_PASSWORD, MAX_PASSWORD_LENGTH);

        guestName = readField(GUEST_NAME_LEN, GUEST_NAME, MAX_GUEST_LENGTH);

        // Math.min(16, 464 - 456) gives 8, so the read stays inside the block.
        guestPassword  = readField(GUEST_PASSWORD_LEN, GUEST_PASSWORD,
                Math.min(MAX_PASSWORD_LENGTH, INFO_LENGTH - GUEST_PASSWORD));


        channel = mData[offset + CHANNEL];
        maxUsers = mData[offset + MAX_USERS];
    }

    /**
     * Builds a string from the count in the length byte and the bytes at fieldPosition, decoded
     * with the platform default charset.
     */
    private String readField(int lengthPosition, int fieldPosition, int maxLength){
        int length = mData[offset + lengthPosition];
        // A length byte of 128 to 255 reads as negative and becomes 0, and a length past the slot
        // size is cut to it, so the read never leaves the slot.
        if(length < 0){
            length = 0;
        }
        if(length > maxLength){
            length = maxLength;
        }
        return new String(mData, offset + fieldPosition, length);
    }

    /**
     * WiFi mode setter
     * @param mode wifi mode
     */
    public void setWifiMode(int mode){
        wifiMode = mode;
        // Only the low 8 bits of mode reach the buffer.
        mData[offset + WIFI_MODE] = (byte)wifiMode;
    }

    public int getWifiMode(){
        return wifiMode;
    }

    /**
     * AP SSID setter
     * @param ssid the AP SSID
     */
    public void setApSSID(SSID ssid)throws IOException{
        // The name must be under 32 bytes and the key under 64. The length byte holds the byte
        // count, which is also the number of bytes copied.
        if(ssid.name == null || ssid.name.getBytes().length >= MAX_SSID_LENGTH){
            throw new IOException("The ssid is null or not under " + MAX_SSID_LENGTH + " bytes");
        }

        if(ssid.key == null || ssid.key.getBytes().length >= MAX_KEY_LENGTH){
            throw new IOException("The key is null or not under " + MAX_KEY_LENGTH + " bytes");
        }
        // Every check runs before any write, so a rejected SSID leaves both the field and the
        // buffer unchanged.
        apSSID = ssid;
        // Bytes past the new length keep older content; readers go by the length byte.
        mData[offset + AP_SSID_LEN] = (byte)apSSID.name.getBytes().length;
        System.arraycopy(apSSID.name.getBytes(), 0, mData, offset + AP_SSID, apSSID.name.getBytes().length);

        mData[offset + AP_KEY_LEN] = (byte)apSSID.key.getBytes().length;
        System.arraycopy(apSSID.key.getBytes(), 0, mData, offset + AP_KEY, apSSID.key.getBytes().length);
    }
    public SSID getApSSID(){
        return apSSID;
    }

    /**
     * Add STA SSID to packet
     * @param staSSID
     * @throws IOException
     */
    public void addStaSSID(SSID staSSID)throws IOException{
        // After parse, the list already holds the received entries, so new ones fill the slots
        // that follow them.
        if(staSSIDs.size() >= MAX_STA_SSIDS){
            throw new IOException("The number of STA SSIDs exceeds " + MAX_STA_SSIDS);
        }
        if(staSSID.name == null || staSSID.name.getBytes().length >= MAX_SSID_LENGTH){
            System.out.println("The ssid is null or not under " + MAX_SSID_LENGTH + " bytes");
            throw new IOException("The ssid is null or not under " + MAX_SSID_LENGTH + " bytes");
        }

        if(staSSID.key == null || staSSID.key.getBytes().length >= MAX_KEY_LENGTH){
            throw new IOException("The key is null or not under " + MAX_KEY_LENGTH + " bytes");
        }
        // nr is the slot index 0 to 2; it picks both the length bytes (3 + nr and 7 + nr) and the
        // slot positions.
        int nr = staSSIDs.size();

        mData[offset + STA_SSID_LEN + nr] = (byte)staSSID.name.getBytes().length;
        int[] staSSIDPositions ={STA_SSID1, STA_SSID2, STA_SSID3};
        System.arraycopy(staSSID.name.getBytes(), 0, mData, offset + staSSIDPositions[nr], staSSID.name.getBytes().length);

        mData[offset + STA_KEY_LEN + nr] = (byte)staSSID.key.getBytes().length;
        int[] staKeyPositions = {STA_KEY1, STA_KEY2, STA_KEY3};
        System.arraycopy(staSSID.key.getBytes(), 0, mData, offset + staKeyPositions[nr], staSSID.key.getBytes().length);

        // The count byte is written last, after the slot is filled.
        staSSIDs.add(staSSID);
        mData[offset + STA_SSID_COUNT] = (byte)staSSIDs.size();
    }

    /**
     * get nr of STA SSids
     * @return nr of STA SSIDs
     */
    public int getNrStaSSID(){
        return staSSIDs.size();
    }

    /**
     *
     * @param index the index of STA SSID
     * @return the STA SSID with the given index
     */
    public SSID getStaSSID(int index)throws IOException{
        if(index >= MAX_STA_SSIDS){
            throw new IOException("The index:" + index + " of STA SSID exceeds the SSIDs size:" + MAX_STA_SSIDS);
        }
        return staSSIDs.get(index);
    }

    public void setIP(String newIP)throws IOException{
        String[] ipComponents = newIP.split("\\.");
        if(ipComponents.length != 4){
            throw new IOException("wrong IPV4 format:" + newIP);
        }

        for(int i=0; i < 4; i++){
            // The cast keeps the low 8 bits, so a part such as 200 is stored as byte -56, and
            // parse reads it back as 200.
            mData[offset + IP_ADDRESS + i] = (byte)Integer.parseInt(ipComponents[i]) ;
        }
        // Stored after the format check, so getIP keeps the old value when this throws.
        this.ip = newIP;
    }
    public String getIP(){
        return ip;
    }

    public void setChannel(int channel){
        this.channel = channel;
        // Only the low 8 bits are stored; parse reads them back as a signed byte.
        mData[offset + CHANNEL] = (byte)channel;
    }

    public int getChannel(){
        return channel;
    }

    public void setMaxUsers(int maxUsers){
        this.maxUsers = maxUsers;
        mData[offset + MAX_USERS] = (byte)maxUsers;
    }

    public int getMaxUsers(){
        return maxUsers;
    }

    public void setUsername(String username)throws IOException{
        if(username == null ||  username.length() > MAX_USERNAME_LENGTH){
            throw new IOException("The username is null or exceeds MAX_USERNAME_LENGTH:" + MAX_USERNAME_LENGTH);
        }

        this.username = username;
        mData[offset + NEW_USER_NAME_LEN] = (byte)username.length();
        System.arraycopy(username.getBytes(), 0, mData, offset + NEW_USER_NAME, username.length());
    }

    public String getUsername(){
        return username;
    }
    public void setPassword(String password)throws IOException{
        if(password == null || password.length() > MAX_PASSWORD_LENGTH){
            throw new IOException("The password is null or exceeds MAX_PASSWORD_LENGTH:" + MAX_PASSWORD_LENGTH);
        }

        this.password = password;

        mData[offset + NEW_USER_PASSWORD_LEN] = (byte)password.length();
        System.arraycopy(password.getBytes(), 0, mData, offset + NEW_USER_PASSWORD, password.length());
    }
    public String getPassword(){
        return password;
    }
    public void setGuestName(String guestName)throws IOException{
        // The guest name limit is 8 bytes, the size of its slot.
        if(guestName == null || guestName.getBytes().length > MAX_GUEST_LENGTH){
            throw new IOException("The guest name is null or exceeds MAX_GUEST_LENGTH:" + MAX_GUEST_LENGTH);
        }
        this.guestName = guestName;

        mData[offset + GUEST_NAME_LEN] = (byte)guestName.getBytes().length;
        System.arraycopy(guestName.getBytes(), 0, mData, offset + GUEST_NAME, guestName.getBytes().length);
    }

    public String getGuestName(){
        return guestName;
    }

    public void setGuestPassword(String guestPassword)throws IOException{
        // Uses the 8-byte guest limit, which equals the room between GUEST_PASSWORD and
        // INFO_LENGTH.
        if(guestPassword == null || guestPassword.getBytes().length > MAX_GUEST_LENGTH){
            throw new IOException("The guest password is null or exceeds MAX_GUEST_LENGTH:" + MAX_GUEST_LENGTH);
        }
        this.guestPassword = guestPassword;
        mData[offset + GUEST_PASSWORD_LEN] = (byte)guestPassword.getBytes().length;
        System.arraycopy(guestPassword.getBytes(), 0, mData, offset + GUEST_PASSWORD, guestPassword.getBytes().length);
    }

    public String getGuestPassword(){
        return guestPassword;
    }


    /**
     * Prints only the buffer length and block offset, not the field values.
     */
    public synchronized void printWiFiInfo(boolean verbose){
        if(verbose){
            System.out.println("KTC: WiFiInfo:");
            System.out.println("KTC: *********************");
            System.out.println("KTC:\tLength:" + mData.length + ",offset=" + offset);
            System.out.println("KTC: *********************");
        }
        else{
            System.out.println("KTC: WiFiInfo");
        }
    }

    /**
     * Inner, non-static class, so creating one needs an enclosing instance, e.g. info.new
     * SSID(name, key); the setters read its package-private fields directly.
     */
    public class SSID{
        String name;
        String key;

        public SSID(String name, String key) {
            this.name = name;
            this.key = key;
        }
        /**
         * Leaves name and key null, which setApSSID and addStaSSID reject.
         */
        public SSID(){}

        public String getName(){
            return name;
        }

        public String getKey(){
            return key;
        }


    }

}
