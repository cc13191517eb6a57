/*
 * Obtains OAuth bearer tokens for a Kafka client through the client-credentials grant. configure
 * must run first: it requires the OAUTHBEARER mechanism, copies the options of the single JAAS
 * entry into a LoginHandlerConfig, and logs the settings with the secret masked. For each token
 * callback, handle sends the client id and secret as Basic authorization to the token endpoint. It
 * then reads the returned access token as a JWS and fills the callback with a token built from the
 * raw string and its decoded claims. Failures while fetching or parsing reach the caller as
 * IOException.
 */
package com.mivorio.kafka.oauth.login;

import com.mivorio.kafka.oauth.common.OAuthBearerTokenImpl;
import com.mivorio.kafka.oauth.http.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLoginCallbackHandler implements AuthenticateCallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthLoginCallbackHandler.class);

    /**
     * Null until configure succeeds, and handle checks it to refuse use before configuration.
     */
    private LoginHandlerConfig config = null;

    public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
        if (!OAuthBearerLoginModule.OAUTHBEARER_MECHANISM.equals(saslMechanism))
            throw new IllegalArgumentException(String.format("Unexpected SASL mechanism: %s", saslMechanism));

        // requireNonNull throws NullPointerException for a null list before size is read, while an
        // empty list or two entries both fail the size test.
        if (Objects.requireNonNull(jaasConfigEntries).size() != 1 || jaasConfigEntries.get(0) == null)
            throw new IllegalArgumentException(String.format("Must supply exactly 1 non-null JAAS mechanism configuration (size was %d)", jaasConfigEntries.size()));

        Properties properties = new Properties();
        // Only the options of this one JAAS entry are read, and the configs map passed in is not
        // consulted.
        properties.putAll(jaasConfigEntries.get(0).getOptions());

        config = new LoginHandlerConfig(properties);

        // The guard skips building the message when debug is off, and the secret is printed as
        // asterisks rather than its value.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Configured OAuthLoginCallbackHandler...")
                    .append("\n    tokenEndpoint: " + config.getTokenEndpoint())
                    .append("\n    clientId: " + config.getClientId())
                    .append("\n    clientSecret: ******");
            if (config.getScope() != null) {
                sb.append("\n    scope: " + config.getScope());
            }

            LOGGER.debug(sb.toString());
        }
    }

    /**
     * Fetches a token from the token endpoint for each token callback.
     *
     * @param callbacks Array of Callback objects
     * @throws IOException                  If the token could not be obtained
     * @throws UnsupportedCallbackException If a callback is not an OAuthBearerTokenCallback
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (config == null)
            throw new IllegalStateException(OAuthLoginCallbackHandler.class.getSimpleName() + " has not been configured");

        // Callbacks are handled in order, so a non-token callback later in the array throws only
        // after earlier callbacks already hold tokens.
        for (Callback callback : callbacks) {
            if (callback instanceof OAuthBearerTokenCallback) {
                try {
                    handleCallback((OAuthBearerTokenCallback) callback);
                } catch (KafkaException e) {
                    throw new IOException(e.getMessage(), e);
                }
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private void handleCallback(OAuthBearerTokenCallback callback) throws IOException {
        // This check sits outside the try below, so a callback that already holds a token surfaces
        // as IllegalArgumentException, not IOException.
        if (callback.token() != null) {
            throw new IllegalArgumentException("Callback already has token");
        }

        try {
            OAuthBearerToken token = loginWithClientSecret();
            callback.token(token);
            LOGGER.debug("Successfully authenticated client {}", config.getClientId());

        } catch (Exception e) {
            LOGGER.error("Failed to authenticate client {} - {}", config.getClientId(), e.getMessage());
            throw new IOException(e);
        }
    }

    private OAuthBearerToken loginWithClientSecret() throws IOException {
        // Example: id "app" and secret "s3" join to "app:s3", whose UTF-8 bytes Base64-encode to
        // give the header "Basic YXBwOnMz".
        String key = config.getClientId() + ":" + config.getClientSecret();
        String authHeader = "Basic " +
                Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));

        String body = "grant_type=client_credentials";
        // With no scope the body is just the grant type; otherwise the scope passes through
        // HttpUtils.urlencode before being appended.
        if (config.getScope() != null)
            body += "&scope=" + HttpUtils.urlencode(config.getScope());

        // The response JSON is mapped onto AuthResponse, and only its access token is used below.
        final AuthResponse response = HttpUtils.request(config.getTokenEndpoint(),
                config.getSslSocketFactory(),
                config.getHostnameVerifier(),
                authHeader,
                "application/x-www-form-urlencoded",
                body,
                AuthResponse.class);

        final JWSInput jws;
        try {
            // A parse failure is reported as IllegalArgumentException, which handleCallback then
            // wraps in IOException.
            jws = new JWSInput(response.getAccessToken());
        } catch (JWSInputException e) {
            throw new IllegalArgumentException("Failed to parse access token", e);
        }

        try {
            // The payload claims are read here without any signature check on the client side, and
            // both the raw string and the claims go into the built token.
            final AccessToken decodedToken = jws.readJsonContent(AccessToken.class);
            return OAuthBearerTokenImpl.build(response.getAccessToken(), decodedToken);

        } catch (JWSInputException e) {
            LOGGER.error("Failed to extract Keycloak token from JWT - {}", e.getMessage());
            throw new IllegalArgumentException("Invalid Keycloak JWT", e);
        }
    }

    @Override
    public void close() {
        // Nothing to do
    }
}
