/*
 * Holds a received op-mode-changed packet as its byte array and length without decoding any
 * fields; isValid needs KTCProtocolAbstraction.isValid to pass and a length of at least 14 bytes.
 */
package com.galtalin.wifisd.protocol;

public class WiFiOPModeChangedPacket implements KTCPacket{
    private byte[] mData = null;
    private int length;

    /*
  defined in order to guard against invalid data.
   */
    private static final int MINIMUM_PACKET_LENGTH = 14;

    /**
     * Stores the array reference only; nothing is parsed or checked until isValid runs.
     */
    public WiFiOPModeChangedPacket(byte[] data, int length){
        mData = data;
        this.length = length;
    }

    @Override
    public void setTag(String tag){
        //TODO: add implementation
    }

    @Override
    public void setByteArray(byte[] data, int length) {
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
        // Compares the stored length, which can be smaller than the array.
        return length >= MINIMUM_PACKET_LENGTH;
    }
    @Override
    public void printPacket(boolean verbose){
        if(verbose){
            System.out.println("KTC: WiFiOPModeChangedPacket:");
            System.out.println("KTC: *********************");
            System.out.println("KTC:\tLength:" + length );
            System.out.println("KTC: *********************");
        }
        else{
            System.out.println("KTC: WiFiOPModeChangedPacket");
        }
    }
}
