package com.me.opmanager.itomee.fw;

import java.util.HashMap;

/**
 * Stand-in for the central product's EEWSNotifier: prints the data a client sent.
 */
public class EEWSNotifier {
    private static EEWSNotifier notifier = null;

    public static synchronized EEWSNotifier getInstance() {
        if (notifier == null) {
            notifier = new EEWSNotifier();
        }
        return notifier;
    }

    public void sendClientData(HashMap<String, String> data) {
        System.out.println("Client data: " + data);
    }
}
