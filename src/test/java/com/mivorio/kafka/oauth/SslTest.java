/*
 * Checks the login handler over HTTPS to Keycloak: trust through the generated truststore,
 * hostname checking, and a system property overriding a JAAS option. producerOverHttps rewrites
 * the producer's JAAS config to the HTTPS port and appends extra options before the terminating
 * semicolon.
 */
package com.mivorio.kafka.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(Cluster.class)
public class SslTest {

    private static final String PRODUCER = "service-account-kafka-producer";
    private static final String TRUSTSTORE = "oauth.ssl.truststore.location=\"" + Cluster.TRUSTSTORE + "\" oauth.ssl.truststore.password=\"changeit\"";

    /** The producer's JAAS config, with the token endpoint on Keycloak's HTTPS port and more options. */
    private static String producerOverHttps(String host, String options) throws IOException {
        return Cluster.config("producer.properties").getProperty("sasl.jaas.config")
                .replace("http://localhost:8080", "https://" + host + ":8443")
                .replace(";", options + " ;");
    }

    @Test
    public void loginOverHttpsWithTruststore() throws Exception {
        assertEquals(PRODUCER, Cluster.login(producerOverHttps("localhost", TRUSTSTORE)).principalName());

        // With no truststore option, default trust does not include the self-signed certificate,
        // so the handshake fails.
        IOException untrusted = assertThrows(IOException.class, () -> Cluster.login(producerOverHttps("localhost", "")));
        assertInstanceOf(SSLHandshakeException.class, untrusted.getCause());

        IOException otherHost = assertThrows(IOException.class, () -> Cluster.login(producerOverHttps("127.0.0.1", TRUSTSTORE)));
        assertInstanceOf(SSLHandshakeException.class, otherHost.getCause());
        assertEquals(PRODUCER, Cluster.login(producerOverHttps("127.0.0.1", TRUSTSTORE + " oauth.ssl.endpoint.identification.algorithm=\"\"")).principalName());
    }

    @Test
    public void systemPropertyWinsOverJaasOption() throws Exception {
        String wrongSecret = Cluster.config("producer.properties").getProperty("sasl.jaas.config").replace("kafka-producer-secret", "wrong-secret");
        // The property is cleared in finally so later logins in the same JVM use their JAAS secret
        // again.
        System.setProperty("oauth.client.secret", "kafka-producer-secret");
        try {
            assertEquals(PRODUCER, Cluster.login(wrongSecret).principalName());
        } finally {
            System.clearProperty("oauth.client.secret");
        }
    }
}
