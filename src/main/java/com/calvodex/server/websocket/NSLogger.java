/*
 * Lazily creates one holder of the java.util.logging logger named after the package. NSInitializer
 * fetches that logger into a static field when its class initializes.
 */
package com.calvodex.server.websocket;

import java.util.logging.Logger;

/**
 * Gives the logger that the notification server's classes log to.
 */
public class NSLogger {
    private static NSLogger nsLogger = null;
    private final Logger logger = Logger.getLogger("com.calvodex.server.websocket");

    private NSLogger() {
    }

    public static synchronized NSLogger getInstance() {
        if (nsLogger == null) {
            nsLogger = new NSLogger();
        }
        return nsLogger;
    }

    public Logger getLogger() {
        return logger;
    }
}
