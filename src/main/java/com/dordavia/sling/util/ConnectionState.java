package com.dordavia.sling.util;

/**
 * The device's network state as last seen by CommunicationController.
 */
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECONNECTED
}
