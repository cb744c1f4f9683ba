/*
 * Keeps one WebSocket client connection, configured through the setters and opened by connect,
 * which builds a wss URI from host, port, clientID and the isServer flag and registers this
 * instance as the endpoint. Open, text message, close and error callbacks go to the registered
 * NCDataListener; with no listener, a close or error calls connect again. sessionLock guards
 * clientSession across connect, the open and message callbacks, sendMessage and close.
 * wsConnectionFailed records whether the last connect failed or close was called, so that
 * close-driven reconnects stop.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * sendMessage passes a Properties object to sendObject, so it depends on the encoder registered
 * here to turn that object into a frame.
 */
@ClientEndpoint(encoders = {NSEncoder.class}, decoders = {NSDecoder.class})
public class NCProvider {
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
    private static NCProvider client = null;
    private NCDataListener datalistener = null;
    // Serialises every read and write of clientSession, so a send never runs against a session
    // that connect or onOpen is replacing.
    private final Object sessionLock = new Object();
    // Set to true by a failed connect and by close, and back to false only by a successful
    // connect. onClose reconnects only while it is false, but onError ignores it.
    private boolean wsConnectionFailed = false;

    private NCProvider() {
        init();
    }

    public void init() {
        webSocketContainer = ContainerProvider.getWebSocketContainer();
    }

    // Synchronized so that two threads calling this for the first time cannot each build their own
    // instance and container.
    public static synchronized NCProvider getInstance() {
        if (client == null) {
            client = new NCProvider();
        }
        return client;
    }

    public boolean isWSConnectionFailed() {
        return wsConnectionFailed;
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

    public void setDataListener(NCDataListener datalistener) {
        this.datalistener = datalistener;
    }

    public NCDataListener getDataListener() {
        return this.datalistener;
    }

    @OnOpen
    public void onOpen(Session session) {
        // The listener runs while the lock is held, so a sendMessage on another thread waits until
        // the listener's onOpen returns.
        synchronized (sessionLock) {
            LOGGER.log(Level.INFO, "Connected ... {0}", session.getId());
            clientSession = session;
            if (clientSession != null && datalistener != null) {
                datalistener.onOpen(session);
            }
        }
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        synchronized (sessionLock) {
            // Text frames are dropped while no session is stored or no listener is set.
            if (clientSession != null && datalistener != null) {
                datalistener.onMessage(message, session);
            }
        }
    }

    // Pong frames are only logged. Any failure while reading their payload, such as a buffer
    // without an accessible backing array, is caught, so a bad pong never reaches onError.
    @OnMessage
    public void onMessage(PongMessage pong) {
        try {
            // Put a breakpoint here to get the pong message
            String message = new String(pong.getApplicationData().array(), StandardCharsets.UTF_8);
            LOGGER.log(Level.FINE, "Received ping message: " + message);
        } catch (Exception ex){
            LOGGER.log(Level.INFO, "Exception occurred while receiving pong message");
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO,"Session {0} close because of {1}",new Object[]{session.getId(), closeReason});
        // The close code is published before the listener runs or a reconnect starts, so code
        // reading NCInitializer.closeCode sees the reason for this close.
        NCInitializer.closeCode = closeReason.getCloseCode().getCode();
        if (datalistener != null) {
            datalistener.onClose(session, closeReason);
        } else if (!wsConnectionFailed) {
            try {
                connect();
            } catch(Exception e) {
                //log the exception and handle
                LOGGER.log(Level.INFO, "NCProvider:: OnClose :: Exception occured while reconnecting.", e);
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        if (datalistener != null) {
            datalistener.onError(session, t);
        } else {
            try {
                // Unlike onClose, this path reconnects even when wsConnectionFailed is set.
                connect();
            } catch(Exception e) {
                //log the exception and handle
                LOGGER.log(Level.INFO, "NCProvider:: onError :: Exception occured while reconnecting.", e);
            }
        }
    }

    // If no session is stored yet, the message is silently dropped. Send failures are printed and
    // never reach the caller.
    public void sendMessage(Properties message) {
        try {
            synchronized (sessionLock) {
                if (clientSession != null) {
                    clientSession.getBasicRemote().sendObject(message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void connect() throws Exception {
        try {
            synchronized (sessionLock) {
                String protocol = "wss";
                String server = this.isServer ? "true" : "false";
                // Encode into a local so that reconnecting does not encode the id twice
                String encodedClientID = URLEncoder.encode(clientID, "UTF-8").replace("+", "%20");
                URI myURI = new URI(protocol + "://" + this.host + ":" + this.port + "/NSHandler/" + encodedClientID + "/" + server);
                LOGGER.log(Level.INFO, "NCProvider:: connect:: webSocketContainer " + this.webSocketContainer);
                // The returned session replaces whatever clientSession held, including one stored
                // by onOpen.
                this.clientSession = this.webSocketContainer.connectToServer(this, myURI);
                // 30000 ms: the container closes the session after 30 seconds without traffic,
                // which then runs onClose and its reconnect logic.
                this.clientSession.setMaxIdleTimeout(30000);
                wsConnectionFailed = false;
            }
        } catch (Exception ex) {
            // Any failure, including a URI syntax error or a failed handshake, marks the
            // connection failed, so onClose will not loop on reconnects. The original exception is
            // kept as the cause.
            wsConnectionFailed = true;
            throw new Exception(ex);
        }
    }

    public void close(){
        // The flag is set before the session is closed, so the onClose this triggers does not
        // reconnect when no listener is set.
        wsConnectionFailed = true;
        synchronized (sessionLock) {
            if (clientSession != null) {
                try {
                    clientSession.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the websocket session", ex);
                }
            }
        }
    }
}
