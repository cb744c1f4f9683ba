/*
 * Each callback receives the Session the event belongs to; the test's single Listener implements
 * this and NSDataListener, so both signatures must stay identical.
 */
package com.calvodex.server.websocket;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Receives what NCProvider's connection sees, when the caller hands one in with setDataListener.
 */
public interface NCDataListener {

    void onOpen(Session session);

    void onMessage(String message, Session session);

    void onClose(Session session, CloseReason closeReason);

    void onError(Session session, Throwable t);
}
