/*
 * Declares one callback, receiveCardInfoPacket, through which an implementer is handed a
 * CardInfoPacket.
 */
package com.galtalin.wifisd.api;

import com.galtalin.wifisd.protocol.CardInfoPacket;

public interface InfoPacketListener {
	public void receiveCardInfoPacket(CardInfoPacket packet);
}
