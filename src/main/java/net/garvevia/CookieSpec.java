/*
 * Contract for one cookie policy: parse a response header into cookies for an origin, validate and
 * match them, format a cookie list for sending, and report its version.
 */
package net.garvevia;

import http.Header;

import java.util.List;

public interface CookieSpec {
    int getVersion();

    List parse(Header header, CookieOrigin origin) throws CookieException;

    void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException;

    boolean match(Cookie cookie, CookieOrigin origin);

    List formatCookies(List cookies);

    Header getVersionHeader();
}
