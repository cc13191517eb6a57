/*
 * A Kafka principal that also carries the bearer token it authenticated with, so the authorizer
 * can read the token's expiry and value.
 */
package com.mivorio.kafka.oauth.authorize;

import com.mivorio.kafka.oauth.common.OAuthBearerTokenImpl;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class OAuthKafkaPrincipal extends KafkaPrincipal {

    private final OAuthBearerTokenImpl jwt;

    public OAuthBearerTokenImpl getJwt() {
        return jwt;
    }

    public OAuthKafkaPrincipal(String principalType, String name, OAuthBearerTokenImpl jwt) {
        super(principalType, name);
        this.jwt = jwt;
    }

    /**
     * Leaves the token null.
     */
    public OAuthKafkaPrincipal(String principalType, String name) {
        this(principalType, name, null);
    }

}
