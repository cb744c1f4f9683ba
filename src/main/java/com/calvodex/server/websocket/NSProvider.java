/*
 * Holds one WebSocket client connection opened by connect, which joins host, port, clientID and
 * the isServer flag into a wss URI on /NSHandler and registers this instance as the endpoint.
 * Open, text message, close and error callbacks go to the NSDataListener when one is set. Without
 * a listener, a close or error hands recovery to NSInitializer's initializeNotificationServer
 * rather than reconnecting here.
 */
package com.calvodex.server.websocket;

import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint(encoders = {NSEncoder.class}, decoders = {NSDecoder.class})
public class NSProvider {
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();

    private String host = null;
    private String clientID = null;
    private int port = 0;
    private boolean isSSL = false;
    private boolean isServer = false;
    private WebSocketContainer webSocketContainer = null;
    private Session clientSession = null;
    // Lazily created singleton; the constructor is private, so getInstance is the only way to
    // obtain it.
    private static NSProvider client = null;
    // The listener field is static while the connection settings are per instance, so the instance
    // setter below writes state that is shared by the class.
    private static NSDataListener datalistener = null;

    private NSProvider() {
        init();
    }

    public void init() {
        webSocketContainer = ContainerProvider.getWebSocketContainer();
    }

    // Synchronized so that concurrent first callers all get the same instance.
    public static synchronized NSProvider getInstance() {
        if (client == null) {
            client = new NSProvider();

        }
        return client;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public void setIsServer(boolean isServer) {
        this.isServer = isServer;
    }

    public void setDataListener(NSDataListener datalistener) {
        NSProvider.datalistener = datalistener;
    }

    public NSDataListener getDataListener() {
        return datalistener;
    }

    @OnOpen
    public void onOpen(Session session) {
        LOGGER.log(Level.INFO, "Connected ... {0}", session.getId());
        // The session is stored before the listener is told. onMessage relies on this, because it
        // drops frames while clientSession is null.
        clientSession = session;
        if (clientSession != null && datalistener != null) {
            datalistener.onOpen(session);
        }
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        // Text frames are passed on only when both a session and a listener exist; otherwise they
        // are discarded.
        if (clientSession != null && datalistener != null) {
            datalistener.onMessage(message, session);
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO,"Session {0} close because of {1}",new Object[]{session.getId(), closeReason});
        if (datalistener != null) {
            datalistener.onClose(session, closeReason);
        } else {
            LOGGER.log(Level.INFO, "NSProvider:: OnClose :: Session closed.");
            // Recovery is delegated: this class does not call connect itself after a close.
            NSInitializer.getInstance().initializeNotificationServer();
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        if (datalistener != null) {
            datalistener.onError(session, t);
        } else {
            LOGGER.log(Level.INFO, "NSProvider:: onError :: Exception occurred.");
            // An error without a listener takes the same recovery path as a close.
            NSInitializer.getInstance().initializeNotificationServer();
        }
    }

    // With no stored session, the message is silently dropped. Send failures are printed, not
    // rethrown.
    public void sendMessage(Properties message) {
        try {
            if (clientSession != null) {
                clientSession.getBasicRemote().sendObject(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void connect() throws Exception {
        try {
            String protocol = "wss";
            String server = this.isServer ? "true" : "false";
            URI myURI = new URI(protocol + "://" + this.host + ":" + this.port + "/NSHandler/" + clientID + "/" + server);
            LOGGER.log(Level.INFO, "NSProvider:: connect:: webSocketContainer " + this.webSocketContainer);
            // The returned session overwrites the one onOpen stored.
            this.clientSession = this.webSocketContainer.connectToServer(this, myURI);
        } catch (Exception ex) {
            // Every failure is wrapped with its cause and rethrown. No failure state is kept, so
            // the caller decides whether to retry.
            throw new Exception(ex);
        }
    }
}
