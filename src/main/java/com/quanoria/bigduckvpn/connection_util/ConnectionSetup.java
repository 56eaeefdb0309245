/*
 * Constructing one folds the last session's traffic into the saved totals and zeroes the session
 * counts.
 */
package com.quanoria.bigduckvpn.connection_util;

/** Made once a connection, before the VPN starts: it starts a new traffic session. */
public class ConnectionSetup {

    public ConnectionSetup() {
        TrafficFormats.startSession();
    }
}
