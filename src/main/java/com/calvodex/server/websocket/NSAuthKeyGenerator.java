/*
 * Lazily creates one random hex key per JVM and compares candidate keys against it. getInstance is
 * synchronized, so concurrent first callers still share one key.
 */
package com.calvodex.server.websocket;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Makes the central's key, one per process, with which the central joins NSEndPoint as the server.
 */
public class NSAuthKeyGenerator {
    private static NSAuthKeyGenerator generator = null;
    private final String authKey;

    private NSAuthKeyGenerator() {
        // The 32 random bytes become a 64-character lowercase hex string.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        authKey = HexFormat.of().formatHex(bytes);
    }

    public static synchronized NSAuthKeyGenerator getInstance() {
        if (generator == null) {
            generator = new NSAuthKeyGenerator();
        }
        return generator;
    }

    public String getAuthKey() {
        return authKey;
    }

    /**
     * A null key gives false, because equals on a non-null String rejects null.
     */
    public boolean isValidAuthKey(String key) {
        return authKey.equals(key);
    }
}
