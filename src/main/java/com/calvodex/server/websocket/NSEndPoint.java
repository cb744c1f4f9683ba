/*
 * Accepts WebSocket connections on /NSHandler/{uniqueid}/{isServer} and relays data between one
 * server connection and many client connections. A server connection whose uniqueid passes
 * NSAuthKeyGenerator's check marks the endpoint as initialized. Until that happens, open rejects
 * every connection by throwing. Accepted clients whose id passes the agent or region checks are
 * stored in CLIENT_SESSIONS_MAP under their uniqueid. handleMessage uses that map to route server
 * messages to the addressed client and to accept client data only from the session registered for
 * its id.
 */
package com.calvodex.server.websocket;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

/**
 * Server endpoint for clients and the server. It identifies who is server and who is client
 * and configures the session based on it.
 */
@ServerEndpoint(value = "/NSHandler/{uniqueid}/{isServer}", configurator = NSSessionConfigurator.class, encoders = {NSEncoder.class}, decoders = {NSDecoder.class})
public class NSEndPoint {

    // Maps uniqueid to Session. A later open with the same id replaces the earlier session.
    private static final ConcurrentHashMap CLIENT_SESSIONS_MAP = new ConcurrentHashMap();
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private static AtomicLong reqCounter = new AtomicLong(0);
    // Once set to true, this flag stays true; close clears only serverSessionID.
    private static boolean isServerInitialized = false;
    private static String serverSessionID = null;

    @OnOpen
    public void open(Session session, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer, EndpointConfig config) throws Exception {
        if (isServer) {
            boolean checkServerKey = NSAuthKeyGenerator.getInstance().isValidAuthKey(uniqueid);
            if (checkServerKey) {
                isServerInitialized = true;
                serverSessionID = session.getId();
            }
        }
        // Any client connection before the first authorised server connection, and any server
        // connection whose key fails the check before then, is aborted here before registration.
        if (!isServerInitialized) {
            throw new Exception("Central Not Initialized. Hence dropping probe request.");
        }
        LOGGER.log(Level.FINEST, "SESSIONID**************************************{0}", session.getId());

        // A client is registered only if both parts of this check hold. The first part needs a
        // non-null id. The second needs either a non-MSP edition with an all-digit id that
        // AgentUtil accepts as an agent device (for example "12345"), or an id that OpmeeHandler
        // accepts as a region. Clients that fail this check stay connected but get no routed
        // messages, and their data is dropped.
        if (!isServer && uniqueid != null && ((!NmsUtil.isMSPEdition && uniqueid.matches("^[\\d]+$") && AgentUtil.isAgentDevice(uniqueid)) || OpmeeHandler.getInstance().isValidRegion(uniqueid))) {
            CLIENT_SESSIONS_MAP.put(uniqueid, session);
        }
    }

    @OnClose
    public void close(Session session, CloseReason closeReason, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer) {
        try {
            if (session == null) {
                return;
            }

            if (isServer) {
                serverSessionID = null;
            } else {
                // The two-argument remove deletes the entry only while it still maps to this
                // session, so closing a replaced session does not evict the newer one.
                CLIENT_SESSIONS_MAP.remove(uniqueid, session);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @OnError
    public void onError(Throwable error) {
        LOGGER.log(Level.INFO, "ServerEndpoint:: OnError ::", error);
    }

    /**
     * Handles a received message. Messages from the server are forwarded to the addressed client;
     * messages from registered clients are passed on only when the unified console view is enabled.
     */
    @OnMessage
    public void handleMessage(Properties message, @PathParam("uniqueid") String uniqueid, @PathParam("isServer") boolean isServer, Session session) {
        LOGGER.log(Level.INFO, "NS Received message is ....{0}", message);
        try {
            if (isServer) {
                // The key is checked again on every message, not just at open. The message must
                // carry both clientID and content, or it is ignored.
                if (!NSAuthKeyGenerator.getInstance().isValidAuthKey(uniqueid) || message == null || message.getProperty("clientID") == null || message.getProperty("content") == null) {
                    LOGGER.log(Level.INFO, "ServerEndpoint:: handleMessage:: Invalid parameters.");
                    return;
                }

                Session clientSession = getClientSession(message.getProperty("clientID"));
                if (clientSession != null) {
                    // Only the content property is sent to the client, as plain text. If no
                    // session is registered for that clientID, the message is silently dropped.
                    sendToClient(clientSession, message.getProperty("content"), message.getProperty("clientID"));
                }
            } else {
                // The sender must be the exact session currently mapped for its id. An older
                // session for the same id is therefore dropped even when the console view is
                // enabled.
                if (EEFrameworkUtil.isUnifiedConsoleViewEnabledCentral() && session.equals(getClientSession(uniqueid))) {
                    HashMap<String, String> receivedMap = new HashMap<>();
                    receivedMap.putAll((Map) message);
                    EEWSNotifier.getInstance().sendClientData(receivedMap);
                } else {
                    LOGGER.log(Level.INFO, "Data received from client, hence dropping the request.");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static ConcurrentHashMap getAllClientSessions() {
        return CLIENT_SESSIONS_MAP;
    }

    public static Session getClientSession(String clientID) {
        // Returns null when no client is registered under clientID.
        return (Session) CLIENT_SESSIONS_MAP.get(clientID);
    }

    public static void removeClientSession(String clientID) {
        CLIENT_SESSIONS_MAP.remove(clientID);
    }

    public static boolean isClientSessionAlive(String clientID) {
        // This reports only that an entry exists, not that the stored session is still open.
        return CLIENT_SESSIONS_MAP.containsKey(clientID);
    }

    public static void sendToClient(Session session, String message, String clientID) {
        try {
            if (session != null) {
                session.getBasicRemote().sendText(message);
            }
        } catch (IOException ex) {
            // An I/O failure drops the client from the map by id, whichever session is stored.
            // Other exceptions are only logged, and the entry is kept.
            removeClientSession(clientID);
            LOGGER.log(Level.INFO, "ServerEndpoint:: sendToClient:: ", ex);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ServerEndpoint:: sendToClient:: ", e);
        }
    }
}
