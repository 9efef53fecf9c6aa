/*
 * Cookie error built on ProtocolException that carries only a message.
 */
package net.garvevia;

import http.ProtocolException;

public class CookieException extends ProtocolException {
    public CookieException(String message) {
        super(message);
    }
}
