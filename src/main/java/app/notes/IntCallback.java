/*
 * Receives one integer progress value per call.
 */
package app.notes;

public interface IntCallback {
    public void onProgress( int progress);
}
