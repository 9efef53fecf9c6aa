// Stand-in for Google Play services' GoogleSignInClient: silent sign-in takes the device's
// first "com.google" account and fails when there is none; the interactive sign-in intent
// is a plain intent whose result GoogleSignIn.getSignedInAccountFromIntent reads.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the intent returned by getSignInIntent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
        if (accounts == null || accounts.length == 0) {
            return Tasks.forException(new Exception("No Google account on this device"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(accounts[0], options.scopes());
        GoogleSignIn.setSignedIn(account);
        return Tasks.forResult(account);
    }

    public Intent getSignInIntent() {
        GoogleSignIn.setPendingOptions(options);
        return new Intent(ACTION_SIGN_IN);
    }
}
