/*
 * End-to-end checks of the OAuth login and validation handlers against the running cluster. A
 * producer and consumer using the shipped configs exchange records, and a wrong client secret
 * stops the producer from being created. The broker-side validator, configured directly with the
 * broker's JAAS config, refuses tokens that were altered after signing or have expired. The
 * producer helper is shared with AuthorizationTest.
 */
package com.mivorio.kafka.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivorio.kafka.oauth.validate.OAuthValidatorCallbackHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallback;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.common.util.Time;

@ExtendWith(Cluster.class)
public class OrdersFlowTest {

    static KafkaProducer<String, String> producer(Properties properties) {
        return new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer());
    }

    @Test
    public void producerAndConsumerLogInAndExchangeRecords() throws Exception {
        // The nanoTime suffix tags this test's records, so other records already on orders are
        // skipped.
        String run = Long.toString(System.nanoTime());
        try (KafkaProducer<String, String> producer = producer(Cluster.config("producer.properties"))) {
            producer.send(new ProducerRecord<>("orders", "first " + run)).get();
            producer.send(new ProducerRecord<>("orders", "second " + run)).get();
        }

        Properties consumerConfig = Cluster.config("consumer.properties");
        // earliest lets the new consumer group read records written before it subscribed.
        consumerConfig.put("auto.offset.reset", "earliest");
        List<String> received = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerConfig, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("orders"));
            // The loop polls for up to 60 seconds and stops early once both tagged records arrive.
            // A shortfall then shows up in the assertion with what did arrive.
            long deadline = System.currentTimeMillis() + 60_000;
            while (received.size() < 2 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    if (record.value().endsWith(run)) {
                        received.add(record.value());
                    }
                }
            }
        }
        assertEquals(List.of("first " + run, "second " + run), received);
    }

    @Test
    public void clientWithWrongSecretFailsToLogIn() throws Exception {
        Properties config = Cluster.config("producer.properties");
        // Only the secret in the JAAS string changes, and the rest of the login config stays
        // valid.
        config.put("sasl.jaas.config", config.getProperty("sasl.jaas.config").replace("kafka-producer-secret", "wrong-secret"));

        // Login happens while the producer is being constructed, so a failure throws there, and
        // close is only reached if construction succeeds.
        KafkaException e = assertThrows(KafkaException.class, () -> producer(config).close());
        Throwable cause = e;
        // The LoginException can sit several wraps deep, so the test walks to the innermost cause.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof LoginException, cause.toString());
    }

    @Test
    public void validatorRefusesChangedOrExpiredTokens() throws Exception {
        String token = Cluster.login(Cluster.config("producer.properties").getProperty("sasl.jaas.config")).value();
        OAuthValidatorCallbackHandler validator = new OAuthValidatorCallbackHandler();
        // Configured with the broker's own JAAS entry, so the validator checks tokens the way the
        // broker does.
        validator.configure(Map.of(), "OAUTHBEARER", Cluster.jaas(Cluster.config("server.properties").getProperty(Cluster.BROKER_JAAS)));

        assertEquals("service-account-kafka-producer", validate(validator, token));

        // Changing the payload while keeping the old signature means the signature no longer
        // matches the signed bytes.
        assertRefused(validator, change(token, 1, "service-account-kafka-producer", "service-account-kafka-consumer"), "Invalid token signature");
        // The replacement turns "kid":"x" into "kid" : "unknown", "old":"x", so the key id names
        // no known key while the original value survives under another field.
        assertRefused(validator, change(token, 0, "\"kid\"", "\"kid\" : \"unknown\", \"old\""), "No public key found");
        assertRefused(validator, change(token, 1, "/realms/kafka", "/realms/other"), "Issuer and realm do not match");
        assertRefused(validator, change(token, 1, "\"typ\":\"Bearer\"", "\"typ\":\"Refresh\""), "Token is not the correct type");

        // The unchanged token, a day later
        Time.setOffset(86_400);
        try {
            assertRefused(validator, token, "Token is expired");
        } finally {
            Time.setOffset(0);
        }
    }

    private static String validate(OAuthValidatorCallbackHandler validator, String token) throws Exception {
        OAuthBearerValidatorCallback callback = new OAuthBearerValidatorCallback(token);
        validator.handle(new Callback[] {callback});
        return callback.token().principalName();
    }

    private static void assertRefused(OAuthValidatorCallbackHandler validator, String token, String reason) {
        IOException e = assertThrows(IOException.class, () -> validate(validator, token));
        // The validator reports each refusal as an IOException whose cause carries the exact
        // reason text compared here.
        assertEquals(reason, e.getCause().getMessage());
    }

    /** Replaces text in one part of the token (0 header, 1 payload) and keeps the old signature. */
    private static String change(String token, int part, String from, String to) {
        // A JWT is header.payload.signature in base64url. The assertTrue makes sure the text is
        // present, so the replace really changes the token, and the part is re-encoded without
        // padding as JWTs are.
        String[] parts = token.split("\\.");
        String json = new String(Base64.getUrlDecoder().decode(parts[part]), StandardCharsets.UTF_8);
        assertTrue(json.contains(from), json);
        parts[part] = Base64.getUrlEncoder().withoutPadding().encodeToString(json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return String.join(".", parts);
    }
}
