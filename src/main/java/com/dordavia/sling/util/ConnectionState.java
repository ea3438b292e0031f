package com.dordavia.sling.util;

/**
 * The device's network state as last seen by CommunicationController.
 */
public enum ConnectionState {
    CONNECTED,
    DISCONNECTED,
    RECONNECTED
}
