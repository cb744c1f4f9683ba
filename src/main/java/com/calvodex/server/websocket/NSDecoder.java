/*
 * Turns each incoming text frame into Properties with Properties.load, undoing NSEncoder's store.
 * willDecode accepts any non-null text, so malformed input surfaces as a DecodeException from
 * decode instead.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

/**
 * Reads the text that NSEncoder writes back into the same Properties.
 */
public class NSDecoder implements Decoder.Text<Properties> {

    @Override
    public Properties decode(String text) throws DecodeException {
        Properties message = new Properties();
        try {
            message.load(new StringReader(text));
        } catch (IOException | IllegalArgumentException ex) {
            throw new DecodeException(text, "Unable to decode the message", ex);
        }
        return message;
    }

    @Override
    public boolean willDecode(String text) {
        return text != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
