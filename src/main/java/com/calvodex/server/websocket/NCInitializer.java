package com.calvodex.server.websocket;

/**
 * Holds the state of a probe's or agent's connection.
 */
public class NCInitializer {
    /** Close code of NCProvider's last closed session. */
    public static int closeCode = 0;
}
