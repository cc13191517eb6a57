/*
 * Checks OAuth bearer tokens presented to a Kafka broker. configure must run first: it checks the
 * mechanism and the single JAAS entry, then builds a ValidatorHandlerConfig from that entry's
 * options. handle passes each validator callback's token string to validateToken, which attaches
 * the resulting token to the callback or makes handleCallback throw. Signing keys are shared state
 * in certificateCache. getCertificates reloads them from the JWKS endpoint when no cache exists or
 * the configured number of minutes has passed.
 */
package com.mivorio.kafka.oauth.validate;

import com.mivorio.kafka.oauth.common.CachedItem;
import com.mivorio.kafka.oauth.common.OAuthBearerTokenImpl;
import com.mivorio.kafka.oauth.http.HttpUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallback;
import org.keycloak.common.VerificationException;
import org.keycloak.exceptions.TokenSignatureInvalidException;
import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKParser;
import org.keycloak.jose.jws.AlgorithmType;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.jose.jws.crypto.RSAProvider;
import org.keycloak.representations.AccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broker-side handler. It checks each presented token's issuer, type, key id, algorithm and
 * signature against keys fetched from the JWKS endpoint, and refuses a token past its expiry.
 */
public class OAuthValidatorCallbackHandler implements AuthenticateCallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthValidatorCallbackHandler.class);

    /**
     * Compared exactly with the token's typ claim, so "bearer" in lower case is rejected.
     */
    private static final String EXPECTED_TOKEN_TYPE = "Bearer";

    private ValidatorHandlerConfig config = null;

    /**
     * Key id to public key map from the last successful JWKS fetch, null until getCertificates
     * first completes.
     */
    private CachedItem<Map<String, PublicKey>> certificateCache;

    public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
        if (!OAuthBearerLoginModule.OAUTHBEARER_MECHANISM.equals(saslMechanism))
            throw new IllegalArgumentException(String.format("Unexpected SASL mechanism: %s", saslMechanism));

        // The configs map is not consulted; every setting comes from this one JAAS entry's
        // options.
        if (Objects.requireNonNull(jaasConfigEntries).size() != 1 || jaasConfigEntries.get(0) == null)
            throw new IllegalArgumentException(String.format("Must supply exactly 1 non-null JAAS mechanism configuration (size was %d)", jaasConfigEntries.size()));

        Properties properties = new Properties();
        properties.putAll(jaasConfigEntries.get(0).getOptions());

        config = new ValidatorHandlerConfig(properties);

        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Configured OAuthValidatorCallbackHandler...")
                    .append("\n    jwksUri: " + config.getJwksUri())
                    .append("\n    certificateCacheTime: " + config.getCertificateCacheTime() + " mins");
            if (config.getScope() != null) {
                sb.append("\n    scope: " + config.getScope());
            }

            LOGGER.debug(sb.toString());
        }
    }

    /**
     * Callbacks are processed in order, so a non-validator callback throws
     * UnsupportedCallbackException after earlier ones have already received tokens.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (config == null)
            throw new IllegalStateException(OAuthValidatorCallbackHandler.class.getSimpleName() + " has not been configured");

        for (Callback callback : callbacks) {
            if (callback instanceof OAuthBearerValidatorCallback) {
                handleCallback((OAuthBearerValidatorCallback) callback);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private void handleCallback(OAuthBearerValidatorCallback callback) throws IOException {
        // Thrown outside the try below, so a missing token surfaces as IllegalArgumentException
        // rather than IOException.
        if (callback.tokenValue() == null) {
            throw new IllegalArgumentException("Callback has a null token");
        }

        try {
            OAuthBearerToken token = validateToken(callback.tokenValue());
            callback.token(token);
            LOGGER.debug("Successfully validated token for {}", token.principalName());

        } catch (Exception e) {
            // Any validation failure is logged at info with only its message and rethrown as
            // IOException, leaving the callback without a token.
            LOGGER.info("Failed to validate token: {}", e.getMessage());
            throw new IOException(e);
        }
    }

    private OAuthBearerToken validateToken(String accessToken) throws IOException, VerificationException, URISyntaxException {
        final JWSInput jws;
        try {
            jws = new JWSInput(accessToken);
        } catch (JWSInputException e) {
            throw new IllegalArgumentException("Failed to parse access token", e);
        }

        final AccessToken decodedToken;
        try {
            decodedToken = jws.readJsonContent(AccessToken.class);
        } catch (JWSInputException e) {
            LOGGER.error("Failed to read decodedToken json - {}", e.getMessage());
            throw new VerificationException("Failed to read decoded json", e);
        }

        // Extract the realm from the tokenIssuer string
        URI issuer = new URI(decodedToken.getIssuer());
        if (!config.getTokenEndpoint().getPath().startsWith(issuer.getPath())) {
            // Realm from issuer doesn't match our config
            throw new VerificationException("Issuer and realm do not match");
        }

        if (!EXPECTED_TOKEN_TYPE.equals(decodedToken.getType())) {
            LOGGER.warn("Expected token type {}, got  {}", EXPECTED_TOKEN_TYPE, decodedToken.getType());
            throw new VerificationException("Token is not the correct type");
        }

        final String keyId = jws.getHeader().getKeyId();
        // May download the JWKS when the cache is empty or expired, and a key id still absent
        // after that fails just below.
        final PublicKey publicKey = getCertificates().getOrDefault(keyId, null);

        if (publicKey == null) {
            LOGGER.error("Could not find public key for keyId {}", keyId);
            throw new VerificationException("No public key found");
        }

        // The algorithm is checked after the key lookup but before verification, so RSAProvider
        // only receives RSA-type algorithms such as RS256.
        if (jws.getHeader().getAlgorithm().getType() != AlgorithmType.RSA) {
             throw new VerificationException("Only support RSA JWS");
        }

        if (!RSAProvider.verify(jws, publicKey)) {
            throw new TokenSignatureInvalidException(decodedToken, "Invalid token signature");
        }

        // Expiry is checked last, so an expired token with a bad signature is reported as a
        // signature failure.
        if (decodedToken.isExpired()) {
            throw new VerificationException("Token is expired");
        }

        return OAuthBearerTokenImpl.build(accessToken, decodedToken);

    }

    public void close() {
        // Nothing to do
    }

    private Map<String, PublicKey> getCertificates() throws IOException {
        // Example: with the default of 30, keys fetched at minute 0 are reused by every call until
        // CachedItem reports them older than 30 minutes, then the next call fetches them again.
        if (certificateCache != null && !certificateCache.isExpired(Duration.ofMinutes(config.getCertificateCacheTime()))) {
          return certificateCache.getItem();
        }

        // Sent with no authorization header, content type or body, and the JSON response maps onto
        // Keycloak's JSONWebKeySet.
        final JSONWebKeySet jwks = HttpUtils.request(config.getJwksUri(),
                config.getSslSocketFactory(), config.getHostnameVerifier(),
                null, null, null,
                JSONWebKeySet.class);

        Map<String, PublicKey> certificates = new HashMap<>();
        for (JWK jwk : jwks.getKeys()) {
            // Only keys whose use is "sig", in any letter case, are kept, while keys with another
            // or no use are skipped; a repeated key id keeps the last one seen.
            if (JWK.Use.SIG.name().equalsIgnoreCase(jwk.getPublicKeyUse())) {
                JWKParser parser = JWKParser.create(jwk);
                certificates.put(jwk.getKeyId(), parser.toPublicKey());
            }
        }

        // The cache is replaced only after the whole key set has parsed, so a failed fetch leaves
        // the previous cache in place, expired or not, for the next call.
        certificateCache = new CachedItem<>(certificates);
        return certificates;
    }
}
