/*
 * Wraps a received WiFi info packet. The constructor decodes the WiFiInfo block that starts at
 * byte 14 of the array, and isValid checks the packet through KTCProtocolAbstraction and against a
 * minimum length.
 */
package com.galtalin.wifisd.protocol;

import java.io.IOException;

public class WiFiInfoPacket implements KTCPacket {
    private byte[] mData = null;
    private int length;

    /*
    defined in order to guard against invalid data.
     */
    private static final int MINIMUM_PACKET_LENGTH = 478;
    private static final int WIFI_INFO_OFFSET = 14;
    private WiFiInfo wifiInfo = null;

    public WiFiInfoPacket(byte[] data, int length){
        mData = data;
        this.length = length;
        try {
            // An array that is too short makes this throw; the exception is printed and wifiInfo
            // stays null, so getWifiInfo can return null.
            wifiInfo = WiFiInfo.createFromReceivedPacket(mData, WIFI_INFO_OFFSET);
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public void setTag(String tag){
        //TODO: add implementation
    }

    @Override
    public void setByteArray(byte[] data, int length) {
        // Replaces only the array and length; wifiInfo still refers to the array decoded in the
        // constructor.
        mData = data;
        this.length = length;
    }

    @Override
    public byte[] getByteArray() {
        return mData;
    }

    @Override
    public int getLength() {
        return length;
    }

    public boolean isValid(){
        if(!KTCProtocolAbstraction.isValid(this))
            return false;
        // Checks the length passed in, not the array size that the WiFiInfo bounds check used.
        return length >= MINIMUM_PACKET_LENGTH;
    }

    public WiFiInfo getWifiInfo(){
        return wifiInfo;
    }
    @Override
    public void printPacket(boolean verbose){
        if(verbose){
            System.out.println("KTC: WiFiInfoPacket:");
            System.out.println("KTC: *********************");
            System.out.println("KTC:\tLength:" + length );
            System.out.println("KTC: *********************");
        }
        else{
            System.out.println("KTC: WiFiInfoPacket");
        }
    }
}
