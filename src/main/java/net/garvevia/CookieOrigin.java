/*
 * Describes where a request goes, which cookie specs use to validate and match cookies. The
 * constructor rejects a blank host, a negative port or a null path, lowercases the host and turns
 * a blank path into "/". Fields are final, so an instance never changes after construction.
 */
package net.garvevia;

import util.Args;
import util.TextUtils;

import java.util.Locale;

public final class CookieOrigin {
    private final String host;
    private final int port;
    private final String path;
    private final boolean secure;

    public CookieOrigin(String host, int port, String path, boolean secure) {
        Args.notBlank(host, "Host");
        Args.notNegative(port, "Port");
        Args.notNull(path, "Path");
        // Locale.ROOT keeps lowercasing independent of the device language.
        this.host = host.toLowerCase(Locale.ROOT);
        this.port = port;
        // A blank path such as "  " is replaced by "/", while null was already rejected.
        if (!TextUtils.isBlank(path)) {
            this.path = path;
        } else {
            this.path = "/";
        }

        this.secure = secure;
    }

    public String getHost() {
        return this.host;
    }

    public String getPath() {
        return this.path;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isSecure() {
        return this.secure;
    }

    /**
     * For a secure origin with host "Example.com", port 443 and path "/a", this gives
     * "[(secure)example.com:443/a]".
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        if (this.secure) {
            buffer.append("(secure)");
        }

        buffer.append(this.host);
        buffer.append(':');
        buffer.append(Integer.toString(this.port));
        buffer.append(this.path);
        buffer.append(']');
        return buffer.toString();
    }
}
