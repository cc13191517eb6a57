/*
 * Reads the client-side OAuth settings from a Properties object through the inherited Config
 * lookup. It turns the token endpoint into a URI and throws at construction when the client id or
 * secret is missing, so a built instance has both credentials, while scope stays optional and may
 * be null.
 */
package com.mivorio.kafka.oauth.login;

import com.mivorio.kafka.oauth.common.Config;

import java.net.URI;
import java.util.Properties;

public class LoginHandlerConfig extends Config {

    public static final String OAUTH_TOKEN_ENDPOINT = "oauth.token.endpoint";
    public static final String OAUTH_CLIENT_ID = "oauth.client.id";
    public static final String OAUTH_CLIENT_SECRET = "oauth.client.secret";
    public static final String OAUTH_SCOPE = "oauth.scope";

    private final URI tokenEndpoint;
    private final String clientId;
    private final String clientSecret;
    private final String scope;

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

    public LoginHandlerConfig(Properties properties) {
        super(properties);

        String url = getValue(OAUTH_TOKEN_ENDPOINT);
        try {
            tokenEndpoint = new URI(url);
        } catch (Exception e) {
            // new URI(null) throws NullPointerException, and this catch turns that into
            // IllegalArgumentException too, so an absent endpoint fails the same way as a
            // malformed one.
            throw new IllegalArgumentException("Invalid token endpoint uri: " + url, e);
        }
        clientId = getValue(OAUTH_CLIENT_ID);
        if (clientId == null) {
            throw new IllegalArgumentException("Invalid client Id");
        }
        clientSecret = getValue(OAUTH_CLIENT_SECRET);
        if (clientSecret == null) {
            throw new IllegalArgumentException("Invalid client secret");
        }

        // Left unchecked: a null scope makes the login handler send the token request without a
        // scope parameter.
        scope = getValue(OAUTH_SCOPE);

    }
}
