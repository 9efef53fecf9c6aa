// Stand-in for Google Play services' GoogleSignIn: makes sign-in clients, reads the account
// name from a sign-in result intent (extra EXTRA_ACCOUNT_NAME), and remembers the signed-in
// account for the whole process.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Extra of a sign-in result intent that names the chosen account ("authAccount"). */
    public static final String EXTRA_ACCOUNT_NAME = AccountManager.KEY_ACCOUNT_NAME;

    static final String ACCOUNT_TYPE = "com.google";

    private static GoogleSignInAccount signedIn;
    private static GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /** The account gets the scopes of the client whose sign-in intent was last asked for. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new Exception("Sign-in result names no account"));
        }
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.class) {
            account = new GoogleSignInAccount(new Account(name, ACCOUNT_TYPE), pendingOptions.scopes());
        }
        setSignedIn(account);
        return Tasks.forResult(account);
    }

    static synchronized void setSignedIn(GoogleSignInAccount account) {
        signedIn = account;
    }

    static synchronized void setPendingOptions(GoogleSignInOptions options) {
        pendingOptions = options;
    }
}
