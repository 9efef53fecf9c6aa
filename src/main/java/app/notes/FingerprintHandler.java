package app.notes;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Fingerprint checks for devices below Android P, where BiometricManager is not used.
 */
public abstract class FingerprintHandler {

    /** True when the device has fingerprint hardware and an enrolled fingerprint. */
    @SuppressWarnings("deprecation")
    public static boolean isFingerprintAvailable(Activity activity) {
        FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
