// Stand-in for Google Play services' AuthorizationResult: the grant needs no further user
// consent, so there is never a resolution or pending intent.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class AuthorizationResult {
    AuthorizationResult() {
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getPendingIntent() {
        return null;
    }
}
