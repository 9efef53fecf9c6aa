/*
 * Attribute handler that also reports which cookie attribute name it handles.
 */
package net.garvevia;

public interface NamedAttributeHandler extends CookieAttributeHandler {
    String getAttributeName();
}
