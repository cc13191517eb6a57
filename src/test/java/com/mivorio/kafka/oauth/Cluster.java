/*
 * A JUnit extension, shared by every test class, that brings up Keycloak, ZooKeeper and one Kafka
 * broker once per run and stops them afterwards. beforeAll runs for each annotated class, but the
 * static running field lets only the first call do the setup. That call registers itself in the
 * root store, so JUnit calls close() once, when the whole run ends. Setup order is: clear old
 * data, make the TLS files with keytool, then start Keycloak, ZooKeeper and Kafka in turn. It
 * waits until each one answers before starting the next. start records processes in launch order,
 * and close stops them in reverse.
 */
package com.mivorio.kafka.oauth;

import com.mivorio.kafka.oauth.login.OAuthLoginCallbackHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts Keycloak with the shipped realm, ZooKeeper and a Kafka broker with the shipped settings,
 * once for the whole run, and stops them when the run ends.
 */
public class Cluster implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

    public static final String KEYCLOAK = "target/keycloak-26.7.3";
    public static final String TRUSTSTORE = "target/tls/truststore.jks";
    /**
     * The key in server.properties that holds the broker's JAAS config for OAUTHBEARER on the
     * sasl_plaintext listener.
     */
    public static final String BROKER_JAAS = "listener.name.sasl_plaintext.oauthbearer.sasl.jaas.config";

    private static Cluster running;
    private final List<Process> processes = new ArrayList<>();

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        if (running != null) {
            return;
        }
        running = this;
        // The root store closes CloseableResource values when the root context ends, which is what
        // triggers close().
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(Cluster.class, this);

        // ZooKeeper data and broker logs are wiped, so topics and ACLs from earlier runs are gone.
        // For example, payments is absent until AuthorizationTest creates it.
        deleteAll(new File("target/zookeeper-data"));
        deleteAll(new File("target/kafka-logs"));

        // A key pair and certificate for localhost, made anew for each run, and a truststore with it
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        deleteAll(new File("target/tls"));
        new File("target/tls").mkdirs();
        run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-keystore", "target/tls/keycloak.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        run(keytool, "-exportcert", "-alias", "localhost", "-keystore", "target/tls/keycloak.p12", "-storepass", "changeit", "-file", "target/tls/keycloak.crt");
        // -noprompt stops keytool from waiting for a yes before trusting the certificate. The JKS
        // file produced here is what TRUSTSTORE points to.
        run(keytool, "-importcert", "-noprompt", "-alias", "keycloak", "-file", "target/tls/keycloak.crt",
                "-keystore", TRUSTSTORE, "-storetype", "JKS", "-storepass", "changeit");

        // Keycloak uses an in-memory database and imports the realm at startup. HTTPS is served on
        // 8443 with the keystore made above, while the readiness check below uses plain HTTP on
        // 8080.
        Process keycloak = start("keycloak", "bash", KEYCLOAK + "/bin/kc.sh", "start-dev", "--import-realm", "--http-host=127.0.0.1", "--db=dev-mem",
                "--https-port=8443", "--https-key-store-file=target/tls/keycloak.p12", "--https-key-store-password=changeit");
        // A 200 for the kafka realm shows that the realm import has finished, not just that the
        // server is up.
        waitFor(keycloak, () -> {
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8080/realms/kafka").openConnection();
            return con.getResponseCode() == 200;
        });

        String java = System.getProperty("java.home") + "/bin/java";
        String classpath = "target/*:target/dependency/*";
        Process zookeeper = start("zookeeper", java, "-cp", classpath, "org.apache.zookeeper.server.quorum.QuorumPeerMain", "config/zookeeper.properties");
        waitFor(zookeeper, () -> {
            // ZooKeeper counts as ready once its client port 2181 accepts a TCP connection.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 2181));
                return true;
            }
        });

        Process kafka = start("kafka", java, "-cp", classpath, "kafka.Kafka", "config/server.properties");
        // Kafka counts as ready once the admin client sees at least one node. Exceptions thrown
        // while the broker is still starting are treated as not ready by waitFor.
        waitFor(kafka, () -> {
            try (Admin admin = admin()) {
                return !admin.describeCluster().nodes().get().isEmpty();
            }
        });
    }

    @Override
    public void close() throws Exception {
        // Stopped in reverse order: the broker needs ZooKeeper to shut down cleanly
        Collections.reverse(processes);
        for (Process process : processes) {
            // Keycloak is launched through bash, so its server runs as a descendant that
            // destroying the direct child alone might not stop.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            // Each process gets 60 seconds to exit after a normal destroy before it and its
            // descendants are killed forcibly.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly().waitFor();
            }
        }
    }

    private Process start(String name, String... command) throws IOException {
        // stdout and stderr are merged into target/<name>.log, the log that waitFor's error
        // message points to.
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(new File("target/" + name + ".log"))
                .start();
        processes.add(process);
        return process;
    }

    private static void run(String... command) throws Exception {
        // Output is inherited so that keytool's messages show in the test output, and any non-zero
        // exit aborts the setup.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    private static void waitFor(Process process, Callable<Boolean> ready) throws Exception {
        // A deadline of 300,000 ms, or five minutes, checked once per second.
        long deadline = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < deadline) {
            // A process that has already exited fails at once, instead of waiting out the whole
            // deadline.
            if (!process.isAlive()) {
                throw new IllegalStateException(process.info().commandLine().orElse("process") + " exited, see its log under target/");
            }
            // Exceptions from the check, such as a refused connection, count as not ready yet, and
            // the loop retries.
            try {
                if (ready.call()) {
                    return;
                }
            } catch (Exception e) {
                // not ready yet
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("Not ready in time: " + process.info().commandLine().orElse("process"));
    }

    private static void deleteAll(File file) {
        // The delete is depth-first because a directory can only be removed once it is empty. A
        // missing path gives null children, and the failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** One of the shipped settings files under config/. */
    public static Properties config(String name) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader("config/" + name)) {
            properties.load(reader);
        }
        return properties;
    }

    /** An admin client on the broker's PLAINTEXT listener, whose principal is a super user. */
    public static Admin admin() {
        return Admin.create(Map.of("bootstrap.servers", "localhost:9092"));
    }

    public static List<AppConfigurationEntry> jaas(String jaasConfig) {
        // The JAAS string is parsed the way a Kafka client parses sasl.jaas.config, giving the
        // entries a callback handler's configure expects.
        return JaasContext.loadClientContext(Map.of("sasl.jaas.config", new Password(jaasConfig))).configurationEntries();
    }

    /** Logs in through OAuthLoginCallbackHandler as Kafka does, with the given JAAS config. */
    public static OAuthBearerToken login(String jaasConfig) throws Exception {
        OAuthLoginCallbackHandler handler = new OAuthLoginCallbackHandler();
        // The handler is configured with empty client configs, and only the JAAS entries carry its
        // options. Exceptions from handle propagate to the caller, which is how SslTest sees
        // IOException.
        handler.configure(Map.of(), "OAUTHBEARER", jaas(jaasConfig));
        OAuthBearerTokenCallback callback = new OAuthBearerTokenCallback();
        handler.handle(new Callback[] {callback});
        return callback.token();
    }
}
