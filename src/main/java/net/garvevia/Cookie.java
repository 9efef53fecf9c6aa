/*
 * Read-only view of a cookie: name, value, version, scope by domain, path and ports, and expiry.
 */
package net.garvevia;

import java.util.Date;

public interface Cookie {
    String getName();

    String getValue();

    int getVersion();

    String getDomain();

    String getPath();

    int[] getPorts();

    Date getExpiryDate();

    boolean isPersistent();

    boolean isExpired(Date date);
}
