/*
 * Reads and validates the authorizer's settings: the authorize endpoint URI, the client id and the
 * authorization cache lifetime. Each one is looked up through the inherited getValue, so system
 * properties and environment variables override the supplied properties.
 */
package com.mivorio.kafka.oauth.authorize;

import com.mivorio.kafka.oauth.common.Config;

import java.net.URI;
import java.util.Properties;

public class AuthorizeConfig extends Config {

    public static final String OAUTH_AUTHORIZE_ENDPOINT = "oauth.authorize.endpoint";
    public static final String OAUTH_CLIENT_ID = "oauth.client.id";
    public static final String OAUTH_AUTHORIZATIONS_CACHE_TIME = "oauth.authorizations.cache.time";

    private final URI authorizeEndpoint;
    private final String clientId;
    private final int authorizationsCacheTime;

    public URI getAuthorizeEndpoint() {
        return authorizeEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public int getAuthorizationsCacheTime() {
        return authorizationsCacheTime;
    }

    public AuthorizeConfig(Properties properties) {
        super(properties);

        String uri = getValue(OAUTH_AUTHORIZE_ENDPOINT);
        // A missing endpoint makes the URI constructor throw as well, so both an absent and a
        // malformed value end up as IllegalArgumentException.
        try {
            this.authorizeEndpoint = new URI(uri);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid authorize endpoint uri: " + uri, e);
        }

        this.clientId = getValue(OAUTH_CLIENT_ID);
        if (clientId == null) {
            throw new IllegalArgumentException("Invalid client Id");
        }

        // Lifetime of cached authorizations in minutes, 10 by default
        this.authorizationsCacheTime = Integer.parseInt(getValue(OAUTH_AUTHORIZATIONS_CACHE_TIME, "10"));
    }

}
