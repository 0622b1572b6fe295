package com.belnono.ssh.status;

/**
 * The tunnel's connection levels, as reported through VpnManager.
 */
public enum ConnectionLevel {
    LEVEL_CONNECTED,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    UNKNOWN_LEVEL
}
