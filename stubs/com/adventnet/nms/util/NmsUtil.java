package com.adventnet.nms.util;

/**
 * Stand-in for the central product's NmsUtil: only the edition flag, from the setting ns.mspEdition.
 */
public class NmsUtil {
    public static boolean isMSPEdition = Boolean.getBoolean("ns.mspEdition");
}
