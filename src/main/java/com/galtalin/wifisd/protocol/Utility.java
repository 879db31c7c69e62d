/*
 * Static helpers that read and write 2- and 4-byte integers at an offset in a byte array, in
 * big-endian (high byte first) or little-endian order; none checks bounds, so an offset too near
 * the end throws ArrayIndexOutOfBoundsException.
 */
package com.galtalin.wifisd.protocol;

public class Utility {
    /**
     * XOR joins the bytes like OR because each masked byte fills its own 8 bits; the sign bits of
     * the unmasked top byte are shifted out, e.g. FF 00 00 01 gives -16777215.
     */
    public static int byteArrayToInt_4(byte[] p, int offset){
        return p[offset++] << 24 ^ (p[offset++] & 0xFF) << 16 ^ (p[offset++] & 0xFF) << 8 ^ (p[offset] & 0xFF);
    }
    public static int byteArrayToInt_4_LittleEndian(byte[] p, int offset){
        return p[offset + 3] << 24 ^ (p[offset + 2] & 0xFF) << 16 ^ (p[offset + 1] & 0xFF) << 8 ^ (p[offset] & 0xFF);
    }
    /**
     * The high byte is not masked, so its sign carries into the result, e.g. FF 00 gives -256 and
     * 01 00 gives 256.
     */
    public static int byteArrayToInt_2(byte[] p, int offset){
        return p[offset++] << 8 ^ (p[offset] & 0xFF);
    }
    public static int byteArrayToInt_2_LittleEndian(byte[] p, int offset){
        return p[offset + 1] << 8 ^ (p[offset] & 0xFF);
    }
    public static void intToByteArray_4(int data, byte[] p, int offset){
        p[offset++] = (byte) (data >> 24);
        p[offset++] = (byte) (data >> 16);
        p[offset++] = (byte) (data >> 8);
        p[offset] = (byte) data;
    }
    public static void intToByteArray_4_LittleEndian(int data, byte[] p, int offset){
        p[offset++] = (byte) data;
        p[offset++] = (byte) (data >> 8);
        p[offset++] = (byte) (data >> 16);
        p[offset] = (byte) (data >> 24);
    }
    public static void intToByteArray_2(int data, byte[] p, int offset){
        p[offset++] = (byte) (data >> 8);
        p[offset] = (byte) data;
    }
    public static void intToByteArray_2_LittleEndian(int data, byte[] p, int offset){
        p[offset++] = (byte) data;
        p[offset] = (byte) (data >> 8) ;
    }
}
