package com.calvodex.standin;

import com.calvodex.server.websocket.NCDataListener;
import com.calvodex.server.websocket.NCProvider;
import com.calvodex.server.websocket.NSInitializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Stand-in for a probe: connects NCProvider with the client id of its argument, prints what
 * arrives and sends each typed line of key=value pairs as one message.
 */
public class Probe {

    public static void main(String[] args) throws Exception {
        Central.useTrustStore();
        NCProvider provider = NCProvider.getInstance();
        provider.setHost(NSInitializer.getInstance().getHost());
        provider.setPort(NSInitializer.getInstance().getPort());
        provider.setClientID(args[0]);
        provider.setDataListener(new NCDataListener() {
            public void onOpen(Session session) {
                System.out.println("Open: " + session.getId());
            }

            public void onMessage(String message, Session session) {
                System.out.println("Received: " + message);
            }

            public void onClose(Session session, CloseReason closeReason) {
                System.out.println("Closed: " + closeReason);
            }

            public void onError(Session session, Throwable t) {
                System.out.println("Error: " + t);
            }
        });
        provider.connect();
        System.out.println("Probe " + args[0] + " connected: type key=value pairs");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            Properties message = new Properties();
            for (String pair : line.trim().split("\\s+")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    message.setProperty(keyValue[0], keyValue[1]);
                }
            }
            provider.sendMessage(message);
        }
        provider.close();
        System.exit(0);
    }
}
