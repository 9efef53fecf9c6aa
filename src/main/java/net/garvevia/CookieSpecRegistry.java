/*
 * Maps cookie spec names to factories, ignoring case, and builds specs on request. register stores
 * a factory and getCookieSpec builds a spec from it with the given parameters. lookup adapts the
 * registry to the Lookup interface by returning a provider that defers the name lookup until
 * create is called.
 */
package net.garvevia;

import config.Lookup;
import http.HttpRequest;
import params.HttpParams;
import protocol.HttpContext;
import util.Args;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class CookieSpecRegistry implements Lookup {
    /**
     * Concurrent map, so registration and lookup can run on different threads.
     */
    private final ConcurrentHashMap cookieSpecs = new ConcurrentHashMap();

    public void register(String name, CookieSpecFactory factory) {
        Args.notNull(name, "Name");
        Args.notNull(factory, "Cookie spec factory");
        // Names are lowercased, so "Standard" and "standard" share one entry, and a second
        // registration replaces the first.
        this.cookieSpecs.put(name.toLowerCase(Locale.ENGLISH), factory);
    }

    public CookieSpec getCookieSpec(String name, HttpParams params) {
        Args.notNull(name, "Name");
        CookieSpecFactory factory = (CookieSpecFactory)this.cookieSpecs.get(name.toLowerCase(Locale.ENGLISH));
        // An unregistered name throws IllegalStateException instead of returning null.
        if (factory == null) {
            throw new IllegalStateException("Unsupported cookie spec: " + name);
        } else {
            return factory.newInstance(params);
        }
    }

    @Override
    public CookieSpecProvider lookup(final String name) {
        // The name is resolved only when create runs, so an unknown name fails there, not in
        // lookup.
        return new CookieSpecProvider() {
            @Override
            public CookieSpec create(HttpContext context) {
                // The context must hold the current request under "http.request"; its parameters
                // configure the new spec.
                HttpRequest request = (HttpRequest)context.getAttribute("http.request");
                return CookieSpecRegistry.this.getCookieSpec(name, request.getParams());
            }
        };
    }
}
