package com.mivorio.kafka.oauth.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.keycloak.util.JsonSerialization;

/**
 * Plain HTTP(S) calls to the OAuth server, answered with JSON.
 */
public class HttpUtils {

    /**
     * A null body sends a GET, else a POST of the body with the given content type. A null
     * socket factory or hostname verifier leaves the JDK's default in place. An answer other
     * than 2xx throws IOException.
     */
    public static <T> T request(URI uri, SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier,
                                String authorization, String contentType, String body, Class<T> type) throws IOException {

        HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) con;
            if (socketFactory != null) {
                https.setSSLSocketFactory(socketFactory);
            }
            if (hostnameVerifier != null) {
                https.setHostnameVerifier(hostnameVerifier);
            }
        }
        if (authorization != null) {
            con.setRequestProperty("Authorization", authorization);
        }
        con.setRequestProperty("Accept", "application/json");

        if (body != null) {
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", contentType);
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        int status = con.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException("Request to " + uri + " failed with status " + status);
        }
        try (InputStream in = con.getInputStream()) {
            return JsonSerialization.readValue(in, type);
        }
    }

    public static String urlencode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
