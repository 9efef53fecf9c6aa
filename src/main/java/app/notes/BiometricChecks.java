/*
 * Decides whether biometric login can be offered by chaining four checks that short-circuit left
 * to right, so the authenticator checks run only on Android Pie or later.
 */
package app.notes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

public abstract class BiometricChecks {

    public static boolean canUseBiometric(Activity activity) {
        return isSupportedDevice() && isPieOrLater() && hasUsableAuthenticator(activity) && hasStrongAuthenticator(activity);
    }

    public static boolean isSupportedDevice()
    {
        return true;
    }

    public static boolean isPieOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    /**
     * Only a status of BIOMETRIC_SUCCESS counts, so hardware with nothing enrolled fails here.
     */
    public static boolean hasStrongAuthenticator(Context context) {
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * True for any status other than missing or unavailable hardware, so a device with a sensor
     * but no enrolled biometric still passes.
     */
    public static boolean hasUsableAuthenticator(Context context) {
        BiometricManager bioMgr = BiometricManager.from(context);
        return (bioMgr.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && bioMgr.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
    }
}
