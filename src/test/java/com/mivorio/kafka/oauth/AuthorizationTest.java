/*
 * Checks how SASL sessions become principals and how topic access is decided, against the cluster
 * that Cluster starts. Most tests log in for real through Cluster.login, wrap the token in an
 * OAuthKafkaPrincipal and call OAuthAuthorizer.authorize directly through a Session and a literal
 * topic Resource. One test instead drives a real producer and admin client, to show that broker
 * ACLs grant what the token does not. authorizerRules builds two authorizers from the same broker
 * properties, the second with the authorizations cache time set to 0, and closes both in finally.
 */
package com.mivorio.kafka.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivorio.kafka.oauth.authorize.OAuthAuthorizer;
import com.mivorio.kafka.oauth.authorize.OAuthKafkaPrincipal;
import com.mivorio.kafka.oauth.authorize.OAuthKafkaPrincipalBuilder;
import com.mivorio.kafka.oauth.common.OAuthBearerTokenImpl;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.security.auth.callback.Callback;

import kafka.network.RequestChannel;
import kafka.security.auth.Alter$;
import kafka.security.auth.Operation;
import kafka.security.auth.Resource;
import kafka.security.auth.Topic$;
import kafka.security.auth.Write$;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SaslAuthenticationContext;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.apache.kafka.common.security.plain.internals.PlainSaslServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.representations.AccessToken;

@ExtendWith(Cluster.class)
public class AuthorizationTest {

    @Test
    public void otherSaslMechanismsGetTheDefaultPrincipal() throws Exception {
        // The handler marks every PlainAuthenticateCallback as authenticated, so any user name and
        // password completes the PLAIN exchange.
        PlainSaslServer server = new PlainSaslServer(callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof PlainAuthenticateCallback) {
                    ((PlainAuthenticateCallback) callback).authenticated(true);
                }
            }
        });
        // A PLAIN message is authzid, NUL, authcid, NUL, password. The authzid here is empty, so
        // the authenticated id becomes the session's authorization ID.
        server.evaluateResponse("\0alice\0secret".getBytes(StandardCharsets.UTF_8));

        // The mechanism is PLAIN rather than OAUTHBEARER, so the builder is expected to return a
        // plain KafkaPrincipal of type User named after the SASL authorization ID.
        KafkaPrincipal principal = new OAuthKafkaPrincipalBuilder().build(
                new SaslAuthenticationContext(server, SecurityProtocol.SASL_PLAINTEXT, InetAddress.getLoopbackAddress(), "SASL_PLAINTEXT"));
        assertEquals(new KafkaPrincipal("User", "alice"), principal);
    }

    @Test
    public void aclsCountBesideTokenPermissions() throws Exception {
        Properties producerConfig = Cluster.config("producer.properties");
        try (KafkaProducer<String, String> producer = OrdersFlowTest.producer(producerConfig)) {
            // send(...).get() wraps the broker's refusal in an ExecutionException, so the test
            // checks that exception's cause.
            ExecutionException e = assertThrows(ExecutionException.class, () -> producer.send(new ProducerRecord<>("payments", "refused")).get());
            assertInstanceOf(TopicAuthorizationException.class, e.getCause());
        }

        try (Admin admin = Cluster.admin()) {
            admin.createTopics(List.of(new NewTopic("payments", 1, (short) 1))).all().get();
            ResourcePattern topic = new ResourcePattern(ResourceType.TOPIC, "payments", PatternType.LITERAL);
            // Both bindings are for the producer's service-account principal from any host. The
            // producer needs DESCRIBE to read the topic's metadata as well as WRITE to append to
            // it.
            admin.createAcls(List.of(
                    new AclBinding(topic, new AccessControlEntry("User:service-account-kafka-producer", "*", AclOperation.WRITE, AclPermissionType.ALLOW)),
                    new AclBinding(topic, new AccessControlEntry("User:service-account-kafka-producer", "*", AclOperation.DESCRIBE, AclPermissionType.ALLOW))
            )).all().get();
        }
        // A fresh producer, because the first one was closed, and its send must now pass on the
        // ACLs alone.
        try (KafkaProducer<String, String> producer = OrdersFlowTest.producer(producerConfig)) {
            producer.send(new ProducerRecord<>("payments", "allowed by ACL")).get();
        }
    }

    @Test
    public void authorizerRules() throws Exception {
        Properties brokerConfig = Cluster.config("server.properties");
        OAuthAuthorizer authorizer = authorizer(brokerConfig);
        // This is set after the first authorizer is configured. authorizer() copies the properties
        // into a new map, so only the second authorizer gets a cache time of 0.
        brokerConfig.put("oauth.authorizations.cache.time", "0");
        OAuthAuthorizer uncached = authorizer(brokerConfig);
        try {
            // The broker's permission: "Topic:.*" with the scope All
            OAuthKafkaPrincipal broker = principal(brokerConfig.getProperty(Cluster.BROKER_JAAS));
            assertTrue(authorize(authorizer, broker, Alter$.MODULE$, "any-topic"));

            // The consumer's permission on a bare "orders" with the scope All matches no topic
            OAuthKafkaPrincipal consumer = principal(Cluster.config("consumer.properties").getProperty("sasl.jaas.config"));
            assertFalse(authorize(authorizer, consumer, Write$.MODULE$, "orders"));

            // Grants are cached by principal name: a token Keycloak would refuse reuses them,
            // unless the cache time has passed, or the token has expired
            OAuthKafkaPrincipal producer = principal(Cluster.config("producer.properties").getProperty("sasl.jaas.config"));
            // Token exp values are seconds since the epoch, so now is in seconds too: now + 300 is
            // five minutes ahead, and now - 1 has already passed.
            long now = System.currentTimeMillis() / 1000;
            assertTrue(authorize(authorizer, producer, Write$.MODULE$, "orders"));
            assertTrue(authorize(authorizer, forged(producer, now + 300), Write$.MODULE$, "orders"));
            // This token expired one second ago, and it is refused even though grants for the same
            // name are cached.
            assertFalse(authorize(authorizer, forged(producer, now - 1), Write$.MODULE$, "orders"));

            // The real token is still allowed on the uncached authorizer. The forged one that was
            // accepted from the cache above is refused here, because no earlier grant is reused.
            assertTrue(authorize(uncached, producer, Write$.MODULE$, "orders"));
            assertFalse(authorize(uncached, forged(producer, now + 300), Write$.MODULE$, "orders"));
        } finally {
            // Both authorizers are closed even when an assertion fails.
            authorizer.close();
            uncached.close();
        }
    }

    /** The authorizer, configured with the broker's settings as the broker configures it. */
    private static OAuthAuthorizer authorizer(Properties brokerConfig) {
        OAuthAuthorizer authorizer = new OAuthAuthorizer();
        Map<String, Object> configs = new HashMap<>();
        // configure takes a Map<String, Object>, so each Properties entry is copied over with its
        // key cast to String.
        brokerConfig.forEach((key, value) -> configs.put((String) key, value));
        authorizer.configure(configs);
        return authorizer;
    }

    private static OAuthKafkaPrincipal principal(String jaasConfig) throws Exception {
        OAuthBearerTokenImpl token = (OAuthBearerTokenImpl) Cluster.login(jaasConfig);
        // The principal's name comes from the token, so it matches whatever name the authorizer
        // checks the token against.
        return new OAuthKafkaPrincipal("User", token.principalName(), token);
    }

    /** A principal of the same name whose token is no Keycloak token, expiring at exp. */
    private static OAuthKafkaPrincipal forged(OAuthKafkaPrincipal principal, long exp) {
        // The claims carry only exp and the preferred username, and the raw token string is not a
        // JWT.
        AccessToken claims = new AccessToken();
        claims.exp(exp);
        claims.setPreferredUsername(principal.getName());
        return new OAuthKafkaPrincipal("User", principal.getName(), OAuthBearerTokenImpl.build("not-a-token", claims));
    }

    /**
     * The session comes from the loopback address, and the topic is matched as a LITERAL name.
     */
    private static boolean authorize(OAuthAuthorizer authorizer, KafkaPrincipal principal, Operation operation, String topic) {
        return authorizer.authorize(new RequestChannel.Session(principal, InetAddress.getLoopbackAddress()),
                operation, new Resource(Topic$.MODULE$, topic, PatternType.LITERAL));
    }
}
