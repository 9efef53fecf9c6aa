// Stand-in for Google Play services' GoogleAuthUtil: hands out a token built from the account
// name and the scope, e.g. "stand-in-token:me@example.com:oauth2:+https://...", for
// GoogleAccountCredential; clearing a token does nothing.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account name given");
        }
        if (scope == null || scope.isEmpty()) {
            throw new GoogleAuthException("No scope given");
        }
        // Whitespace is turned into '+' so the token fits in an "Authorization: Bearer" header.
        return "stand-in-token:" + accountName + ":" + scope.trim().replaceAll("\\s+", "+");
    }

    public static void clearToken(Context context, String token)
            throws IOException, GoogleAuthException {
        // Tokens are not cached, so there is nothing to clear.
    }
}
