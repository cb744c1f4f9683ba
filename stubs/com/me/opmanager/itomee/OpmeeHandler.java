package com.me.opmanager.itomee;

import java.util.Arrays;

/**
 * Stand-in for the central product's OpmeeHandler: the valid region ids are the comma-separated
 * list of the setting ns.regions.
 */
public class OpmeeHandler {
    private static OpmeeHandler handler = null;

    public static synchronized OpmeeHandler getInstance() {
        if (handler == null) {
            handler = new OpmeeHandler();
        }
        return handler;
    }

    public boolean isValidRegion(String regionID) {
        return Arrays.asList(System.getProperty("ns.regions", "").split(",")).contains(regionID);
    }
}
