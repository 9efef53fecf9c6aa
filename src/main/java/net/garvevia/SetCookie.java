/*
 * Mutable cookie that adds setters for value, version, domain, path, expiry date and the secure
 * flag.
 */
package net.garvevia;

import java.util.Date;

public interface SetCookie extends Cookie {
    void setValue(String value);

    void setVersion(int version);

    void setDomain(String domain);

    void setPath(String path);

    void setExpiryDate(Date expiryDate);

    void setSecure(boolean secure);
}
