// Stand-in for Google Play services' Scope: an OAuth scope uri; toString returns the uri.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException("A scope needs a uri");
        }
        this.uri = uri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && uri.equals(((Scope) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
