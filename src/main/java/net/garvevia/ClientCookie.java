/*
 * Cookie that also exposes its raw attributes, looked up by attribute name.
 */
package net.garvevia;

public interface ClientCookie extends Cookie {
    String getAttribute(String name);

    boolean containsAttribute(String name);
}
