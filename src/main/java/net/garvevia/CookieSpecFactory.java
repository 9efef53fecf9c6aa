/*
 * Builds a new CookieSpec configured from the given HTTP parameters.
 */
package net.garvevia;

import params.HttpParams;

public interface CookieSpecFactory {
    CookieSpec newInstance(HttpParams params);
}
