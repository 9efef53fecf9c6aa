/*
 * Handles one cookie attribute: parses its value into a SetCookie, validates against the origin,
 * and tests matching.
 */
package net.garvevia;

public interface CookieAttributeHandler {
    void parse(SetCookie cookie, String value) throws CookieException;

    void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException;

    boolean match(Cookie cookie, CookieOrigin origin);
}
