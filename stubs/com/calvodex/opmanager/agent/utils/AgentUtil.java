package com.calvodex.opmanager.agent.utils;

import java.util.Arrays;

/**
 * Stand-in for the central product's AgentUtil: the agent device ids are the comma-separated
 * list of the setting ns.agentDevices.
 */
public class AgentUtil {

    public static boolean isAgentDevice(String deviceID) {
        return Arrays.asList(System.getProperty("ns.agentDevices", "").split(",")).contains(deviceID);
    }
}
