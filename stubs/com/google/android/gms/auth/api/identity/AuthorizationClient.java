// Stand-in for Google Play services' AuthorizationClient: every request with scopes is
// granted at once, without a resolution.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthorizationClient {
    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (request == null || request.requestedScopes().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("No scopes requested"));
        }
        return Tasks.forResult(new AuthorizationResult());
    }
}
