/*
 * Receives one true or false outcome, such as the database export result.
 */
package app.notes;

public interface BooleanCallback {
    public void onResult(boolean result);
}
