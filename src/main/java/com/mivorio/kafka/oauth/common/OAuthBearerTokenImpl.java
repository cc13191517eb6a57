/*
 * Holds a bearer token string together with the scope, expiry, issue time and principal name
 * decoded from its access token, in the form that Kafka's OAUTHBEARER support expects. Instances
 * come only from build, which converts the claims, and the accessors return the stored fields.
 */
package com.mivorio.kafka.oauth.common;

import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.keycloak.representations.AccessToken;

public class OAuthBearerTokenImpl implements OAuthBearerToken {

    private final String value;
    private final Set<String> scope;
    private final long lifetimeMs;
    private final String principalName;
    private final long startTimeMs;

    @Override
    public String value() {
        return value;
    }

    @Override
    public Set<String> scope() {
        return scope;
    }

    @Override
    public long lifetimeMs() {
        return lifetimeMs;
    }

    @Override
    public String principalName() {
        return principalName;
    }

    @Override
    public Long startTimeMs() {
        return startTimeMs;
    }

    public static OAuthBearerTokenImpl build(String value, AccessToken accessToken) {

        // Unpack the scope string
        Set<String> scope = new HashSet<>();
        if (accessToken.getScope() != null) {
            // Splitting on single spaces means that repeated spaces add an empty scope entry, and
            // duplicate scopes collapse in the set.
            for(String individualScope : accessToken.getScope().split(" ")) {
                scope.add(individualScope);
            }
        }

        // Claims are in seconds and are scaled to milliseconds; for example, exp 1600 gives
        // 1600000. An absent claim becomes 0.
        long issuedAt = accessToken.getIat() == null ? 0L : accessToken.getIat() * 1000L;
        long expiresAt = accessToken.getExp() == null ? 0L : accessToken.getExp() * 1000L;
        // Falls back to the subject when the token has no preferred username, so the name is null
        // only when both are missing.
        String principalName = accessToken.getPreferredUsername();
        if (principalName == null) {
            principalName = accessToken.getSubject();
        }

        // The expiry instant goes into lifetimeMs, which the authorizer compares with the current
        // time.
        return new OAuthBearerTokenImpl(value, scope, expiresAt, principalName, issuedAt);
    }

    private OAuthBearerTokenImpl(String value, Set<String> scope, long lifetimeMs, String principalName, long startTimeMs) {
        this.value = value;
        this.scope = scope;
        this.lifetimeMs = lifetimeMs;
        this.principalName = principalName;
        this.startTimeMs = startTimeMs;
    }


    @Override
    public String toString() {
        return "OAuthBearerTokenImpl ["
                    + (principalName != null ? "principalName=" + principalName + ", " : "")
                    + (scope != null ? "scope=" + scope + ", " : "") + "lifetimeMs=" + lifetimeMs
                    + ", startTimeMs=" + startTimeMs + "]";
    }
}
