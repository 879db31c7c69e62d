/*
 * Callback contract: each call hands the implementer one DataPacket.
 */
package com.galtalin.wifisd.api;

import com.galtalin.wifisd.protocol.DataPacket;

public interface DataPacketListener {
	public void receiveDataPacket(DataPacket packet);
}
