/*
 * Callback with no arguments: implementers learn only that it fired.
 */
package com.galtalin.wifisd.api;

public interface NewDataInCardPacketListener {
	public void receiveNewDataInCardPacket();
}
