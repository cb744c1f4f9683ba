/*
 * A lazy, synchronized singleton that fills in the NSProvider singleton's host, port, server flag
 * and client id, then calls connect. getHost and getPort read system properties on every call, so
 * a setting changed before initializeNotificationServer takes effect on the next join.
 */
package com.calvodex.server.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connects the central to the notification server as the server, with its NSAuthKeyGenerator key.
 * Host and port come from the settings ns.host (default localhost) and ns.port (default 8443).
 */
public class NSInitializer {
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private static NSInitializer initializer = null;

    private NSInitializer() {
    }

    public static synchronized NSInitializer getInstance() {
        if (initializer == null) {
            initializer = new NSInitializer();
        }
        return initializer;
    }

    public String getHost() {
        return System.getProperty("ns.host", "localhost");
    }

    public int getPort() {
        // Integer.getInteger falls back to 8443 when ns.port is missing or is not a valid integer.
        return Integer.getInteger("ns.port", 8443);
    }

    public void initializeNotificationServer() {
        try {
            NSProvider provider = NSProvider.getInstance();
            provider.setHost(getHost());
            provider.setPort(getPort());
            provider.setIsServer(true);
            // The client id is the per-process key. The test shows the endpoint refuses every
            // client until a connection with this key as server has joined.
            provider.setClientID(NSAuthKeyGenerator.getInstance().getAuthKey());
            provider.connect();
        } catch (Exception e) {
            // Any failure, including one from connect, is logged at INFO and swallowed, so callers
            // can't tell whether the central joined. The test calls this method again to rejoin
            // after a connect with a wrong key.
            LOGGER.log(Level.INFO, "NSInitializer:: initializeNotificationServer :: Unable to connect to the notification server.", e);
        }
    }
}
