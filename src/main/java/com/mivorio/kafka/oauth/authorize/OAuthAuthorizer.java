/*
 * Decides Kafka access for principals that authenticated with an OAuth bearer token, and falls
 * back to the inherited ACL check for all other principals. configure must run first, because it
 * builds the AuthorizeConfig that every grant lookup reads. For an OAuth principal, authorize
 * first refuses an expired token. It then fetches the principal's permissions by posting the token
 * to the authorize endpoint as a UMA ticket request, and caches the result per principal name in a
 * concurrent map shared across calls. Access is granted if either a permission or an ACL allows
 * it.
 */
package com.mivorio.kafka.oauth.authorize;

import com.mivorio.kafka.oauth.common.CachedItem;
import com.mivorio.kafka.oauth.common.OAuthBearerTokenImpl;
import com.mivorio.kafka.oauth.http.HttpUtils;
import com.mivorio.kafka.oauth.login.AuthResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kafka.network.RequestChannel;
import kafka.security.auth.Operation;
import kafka.security.auth.Resource;
import kafka.security.auth.SimpleAclAuthorizer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.idm.authorization.Permission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthAuthorizer extends SimpleAclAuthorizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthAuthorizer.class);

    private AuthorizeConfig config;

    // Store the authorizations indexed by principal name
    private Map<String, CachedItem<AccessToken.Authorization>> cachedAuthorizations = new ConcurrentHashMap<String, CachedItem<AccessToken.Authorization>>();

    @Override
    public void configure(Map<String,?> javaConfigs) {
        super.configure(javaConfigs);

        // Pass this through our own creator to allow environment and system properties customisation, plus validation
        Properties p = new Properties();
        // The parent configure has already read the same map. Copying it into Properties lets
        // AuthorizeConfig apply its overrides and throw on a bad endpoint or a missing client id,
        // so configuration fails early.
        p.putAll(javaConfigs);
        this.config = new AuthorizeConfig(p);

        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Configured OAuthAuthorizer...")
              .append("\n    authorizeEndpoint: " + config.getAuthorizeEndpoint())
              .append("\n    clientId: " + config.getClientId())
              .append("\n    authorizationsCacheTime: " + config.getAuthorizationsCacheTime() + " mins");
            LOGGER.debug(sb.toString());
        }
    }

    @Override
    public boolean authorize(RequestChannel.Session session, Operation operation, Resource resource) {

        KafkaPrincipal principal = session.principal();

        if (!(principal instanceof OAuthKafkaPrincipal)) {
            // Not been authenticated by our OAuth LoginModule, so rely on the standard ACLs
            return super.authorize(session, operation, resource);
        }

        OAuthBearerTokenImpl token = ((OAuthKafkaPrincipal)principal).getJwt();
        // lifetimeMs holds the expiry instant in epoch milliseconds, so a token whose exp claim
        // was absent (stored as 0) is always refused here.
        if (token.lifetimeMs() < System.currentTimeMillis()) {
            LOGGER.info("Token for {} expired at {}",
                        principal.getName(),
                        LocalDateTime.ofEpochSecond(token.lifetimeMs() / 1000L, 0, ZoneOffset.UTC).format(DateTimeFormatter.ISO_DATE_TIME));
            return false;
        }

        AccessToken.Authorization authorization;
        try {
            authorization = getAuthorizationGrants(principal.getName(), token.value());
        }
        catch(Exception e) {
            LOGGER.error("Failed to retreive authorization grants for {} - {}", principal.getName(), e.getMessage(), e);
            return false;
        }

        // Builds the string that permission resource names are matched against; for example, a
        // topic named orders gives Topic:orders.
        String kafkaResource = resource.resourceType().name() + ":" + resource.name();

        boolean isAuthorized = false;
        for(Permission permission : authorization.getPermissions()) {
            // The permission's resource name is used as a regular expression over the whole
            // string, so Topic:.* matches every topic while Topic:orders matches only that one.
            // The first matching permission whose scopes contain the operation name or All grants
            // access.
            boolean matches = kafkaResource.matches(permission.getResourceName());
            LOGGER.trace("AUTHZ: resource {} matches {} - {}", permission.getResourceName(), kafkaResource, matches);
            if (matches) {
                if (permission.getScopes().contains(operation.name()) || permission.getScopes().contains("All")) {
                    isAuthorized = true;
                    break;
                }
            }
        }

        // ACLs are still evaluated after a permission has granted access, and an ACL allow grants
        // access even when no permission matched.
        isAuthorized |= super.authorize(session, operation, resource);

        if (isAuthorized) {
            LOGGER.debug("GRANT: {} on {} to {}", operation.name(), kafkaResource, principal.getName());
        }
        else
        {
            LOGGER.info("DENY: {} on {} to {}", operation.name(), kafkaResource, principal.getName());
        }

        return isAuthorized;
    }

    private AccessToken.Authorization getAuthorizationGrants(String principalName, String token) throws IOException {

        // Check the cache
        CachedItem<AccessToken.Authorization> cachedAuthorization = cachedAuthorizations.getOrDefault(principalName, null);
        if (cachedAuthorization != null
              && !cachedAuthorization.isExpired(Duration.ofMinutes(config.getAuthorizationsCacheTime()))) {
            // Currently valid cache
            return cachedAuthorization.getItem();
        }

        // The principal's own token authenticates the call. The form-encoded body asks for a UMA
        // ticket grant, with the configured client id as audience.
        String authorization = "Bearer " + token;
        StringBuilder payload = new StringBuilder();
        payload
            .append("audience=").append(HttpUtils.urlencode(config.getClientId()))
            .append("&grant_type=").append(HttpUtils.urlencode("urn:ietf:params:oauth:grant-type:uma-ticket"));

        // Call the authorization endpoint
        AuthResponse authResponse = HttpUtils.request(config.getAuthorizeEndpoint(),
                                                      config.getSslSocketFactory(),
                                                      config.getHostnameVerifier(),
                                                      authorization, "application/x-www-form-urlencoded", payload.toString(),
                                                      AuthResponse.class);

        // The returned access token carries the permissions in its authorization claim. A parse
        // failure becomes IllegalArgumentException, which authorize turns into a denial.
        JWSInput jws;
        try {
            jws = new JWSInput(authResponse.getAccessToken());
        }
        catch (JWSInputException e) {
            throw new IllegalArgumentException("Failed to parse access token", e);
        }

        try {
            // Extract the Authorization structure
            AccessToken decodedToken = jws.readJsonContent(AccessToken.class);

            // Cache it
            cachedAuthorizations.put(principalName, new CachedItem<>(decodedToken.getAuthorization()));

            // Return it
            return decodedToken.getAuthorization();
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Failed to extract AccessToken from JWT", e);
        }
    }
}
