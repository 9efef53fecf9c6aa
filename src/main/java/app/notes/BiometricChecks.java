package app.notes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public abstract class BiometricChecks {

    public static boolean canUseBiometric(Activity activity) {
        boolean ret;
        // All four checks must pass. The && chain stops at the first false, so BiometricManager is
        // only queried on Android P or later.
        ret = isSupportedDevice() && isPieOrLater() && hasUsableAuthenticator(activity) && hasStrongAuthenticator(activity);
        return ret;
    }

    public static boolean isSupportedDevice()
    {
        return true;
    }

    public static boolean isPieOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    public static boolean hasStrongAuthenticator(Context context) {
        // returns 0 when biometric authentication is available
        return androidx.biometric.BiometricManager.from(context).canAuthenticate() == 0;
    }

    public static boolean hasUsableAuthenticator(Context context) {
        androidx.biometric.BiometricManager bioMgr = androidx.biometric.BiometricManager.from(context);
        return (bioMgr.canAuthenticate() != 12 && bioMgr.canAuthenticate() != 1);
    }
}
