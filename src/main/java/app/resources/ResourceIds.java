/*
 * Holds three fixed integer resource identifiers as public constants.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int idFirst = 2130968620;
    public static final int idSecond = 2130968742;
    public static final int idThird = 2130968776;
}
