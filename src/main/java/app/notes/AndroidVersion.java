package app.notes;

import android.os.Build;

/**
 * Utility class that helps check Android version number.
 *
 */
public abstract class AndroidVersion {
    /** True if the device runs Android Q or later. */
    public static boolean isQOrLater() {
        // Compares against the SDK level of the running device, not the build target.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
