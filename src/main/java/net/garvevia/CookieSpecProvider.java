/*
 * Creates a CookieSpec for the given HTTP execution context.
 */
package net.garvevia;

import protocol.HttpContext;

public interface CookieSpecProvider {
    CookieSpec create(HttpContext context);
}
