// Stand-in for Google Play services' AuthorizationRequest: the scopes an app asks to use.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = Collections.unmodifiableList(new ArrayList<>(requestedScopes));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Package-private here and read only by the stub AuthorizationClient; Play services exposes
     * the scopes through a public getRequestedScopes().
     */
    List<Scope> requestedScopes() {
        return requestedScopes;
    }

    public static final class Builder {
        private List<Scope> requestedScopes = Collections.emptyList();

        private Builder() {
        }

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = requestedScopes;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes);
        }
    }
}
