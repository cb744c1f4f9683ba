package com.me.opmanager.itomee.fw;

/**
 * Stand-in for the central product's EEFrameworkUtil: the unified console view is on when the
 * setting ns.unifiedConsoleView is true.
 */
public class EEFrameworkUtil {

    public static boolean isUnifiedConsoleViewEnabledCentral() {
        return Boolean.getBoolean("ns.unifiedConsoleView");
    }
}
