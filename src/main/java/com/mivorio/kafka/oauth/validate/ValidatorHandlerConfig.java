/*
 * Reads broker-side validation settings from Properties through the inherited Config lookup. The
 * token endpoint and JWKS location are parsed as URIs, client id and secret are required, scope is
 * optional, and the key cache lifetime in minutes defaults to 30. A bad URI or missing credential
 * throws IllegalArgumentException during construction, so a built instance holds non-null values
 * for these.
 */
package com.mivorio.kafka.oauth.validate;

import com.mivorio.kafka.oauth.common.Config;

import java.net.URI;
import java.util.Properties;

public class ValidatorHandlerConfig extends Config {

    public static final String OAUTH_TOKEN_ENDPOINT = "oauth.token.endpoint";
    public static final String OAUTH_CLIENT_ID = "oauth.client.id";
    public static final String OAUTH_CLIENT_SECRET = "oauth.client.secret";
    public static final String OAUTH_SCOPE = "oauth.scope";

    public static final String OAUTH_JWKS_URI = "oauth.jwks.uri";
    public static final String OAUTH_CERTIFICATE_CACHE_TIME = "oauth.certificate.cache.time";

    /**
     * The validator uses only this URI's path, which the token's issuer path must prefix.
     */
    private final URI tokenEndpoint;
    private final String clientId;
    private final String clientSecret;
    private final String scope;

    private final URI jwksUri;
    private final int certificateCacheTime;

    public URI getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public URI getJwksUri() {
        return jwksUri;
    }

    public int getCertificateCacheTime() {
        return certificateCacheTime;
    }

    public ValidatorHandlerConfig(Properties properties) {
        super(properties);

        String url = getValue(OAUTH_TOKEN_ENDPOINT);
        try {
            tokenEndpoint = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid token endpoint uri: " + url, e);
        }

        // url is reused, so a failure message shows the JWKS value rather than the token endpoint.
        url = getValue(OAUTH_JWKS_URI);
        try {
            jwksUri = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid JWKS Uri: " + url, e);
        }

        clientId = getValue(OAUTH_CLIENT_ID);
        if (clientId == null) {
            throw new IllegalArgumentException("Invalid client Id");
        }
        clientSecret = getValue(OAUTH_CLIENT_SECRET);
        if (clientSecret == null) {
            throw new IllegalArgumentException("Invalid client secret");
        }

        scope = getValue(OAUTH_SCOPE);

        // A non-numeric value throws NumberFormatException, itself an IllegalArgumentException,
        // and the number is read as minutes by the validator's cache expiry check.
        certificateCacheTime = Integer.parseInt(getValue(OAUTH_CERTIFICATE_CACHE_TIME, "30"));
    }
}
