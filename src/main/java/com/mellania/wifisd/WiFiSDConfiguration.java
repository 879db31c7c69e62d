package com.mellania.wifisd;

/**
 * Marks the classes that take part in the card's configuration. It declares nothing.
 */
public interface WiFiSDConfiguration {
}
