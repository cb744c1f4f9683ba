/*
 * Serializes each outgoing Properties with Properties.store, escaping keys and values so that
 * NSDecoder's load recovers them exactly, as the round-trip test checks.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

/**
 * Writes a Properties message as text, in the format that NSDecoder reads back.
 */
public class NSEncoder implements Encoder.Text<Properties> {

    @Override
    public String encode(Properties message) throws EncodeException {
        StringWriter writer = new StringWriter();
        try {
            // With a null comment, store writes only a timestamp comment line before the entries.
            // load skips comment lines, so the timestamp never reaches the decoded map.
            message.store(writer, null);
        } catch (IOException ex) {
            throw new EncodeException(message, "Unable to encode the message", ex);
        }
        return writer.toString();
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
