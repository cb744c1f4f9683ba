package com.calvodex.server.websocket;

import javax.websocket.server.ServerEndpointConfig;

/**
 * Configurator of the NSEndPoint sessions; the container's default behaviour serves.
 */
public class NSSessionConfigurator extends ServerEndpointConfig.Configurator {
}
