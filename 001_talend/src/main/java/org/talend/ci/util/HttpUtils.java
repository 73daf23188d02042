package org.talend.ci.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.logging.Log;

/**
 * Utilities for HTTP operations using a shared OkHttp client.
 */
public final class HttpUtils {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration IO_TIMEOUT = Duration.ofSeconds(120);
    /**
     * Bounds the whole call, redirects and body included, so a slow trickle cannot outlast the
     * per-read timeout indefinitely.
     */
    private static final Duration CALL_TIMEOUT = Duration.ofMinutes(5);

    private static volatile OkHttpClient sharedClient;

    private HttpUtils() {
        // utility class
    }

    /**
     * Retrieves the shared {@link OkHttpClient}. Proxy authentication is registered the
     * first time the client is obtained, using scheme-specific system properties such as
     * {@code http.proxyUser}/{@code http.proxyPassword}.
     */
    public static OkHttpClient getClient(Log log) {
        // Double-checked locking, which relies on sharedClient being volatile so other threads
        // never see a half-built client. The Log captured by the first caller is the only one the
        // authenticator ever uses.
        if (sharedClient == null) {
            synchronized (HttpUtils.class) {
                if (sharedClient == null) {
                    sharedClient = new OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIMEOUT)
                            .readTimeout(IO_TIMEOUT)
                            .writeTimeout(IO_TIMEOUT)
                            .callTimeout(CALL_TIMEOUT)
                            .retryOnConnectionFailure(true)
                            .proxyAuthenticator((route, response) -> {
                                // The scheme picks the property family, so an https request reads
                                // https.proxyUser and https.proxyPassword, never the http ones.
                                String scheme = response.request().url().scheme().toLowerCase();
                                String proxyUser = System.getProperty(scheme + ".proxyUser");
                                // With no proxy user configured, returning null gives up and the
                                // 407 response goes back to the caller.
                                if (StringUtils.isBlank(proxyUser)) {
                                    return null;
                                }
                                // If this request already carried proxy credentials and still got
                                // challenged, those credentials were refused, so retrying with the
                                // same ones would loop.
                                if (response.request().header("Proxy-Authorization") != null) {
                                    return null; // avoid retry loop
                                }
                                // A missing password becomes an empty string, so a user with no
                                // password still sends a Basic header.
                                String proxyPassword = System.getProperty(scheme + ".proxyPassword", "");
                                if (log != null) {
                                    log.debug("Providing proxy credentials for user: " + proxyUser);
                                }
                                return response.request().newBuilder()
                                        .header("Proxy-Authorization", Credentials.basic(proxyUser, proxyPassword))
                                        .build();
                            })
                            .build();
                }
            }
        }
        return sharedClient;
    }

    /**
     * Downloads the remote resource to the target file.
     *
     * @param url           source URL
     * @param target        destination file
     * @param base64Credentials base64 encoded "username:password" or {@code null}
     */
    public static void download(String url, File target, String base64Credentials, Log log) throws IOException {
        // The response is closed on every path, which also returns the connection to the pool; the
        // body stream is fully copied before that.
        try (Response response = execute(url, base64Credentials, log)) {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body from " + url);
            }
            FileUtils.copyInputStreamToFile(body.byteStream(), target);
        }
    }

    /**
     * Returns the content of the remote resource as a byte array.
     *
     * @param url           source URL
     * @param base64Credentials base64 encoded "username:password" or {@code null}
     */
    public static byte[] getBytes(String url, String base64Credentials, Log log) throws IOException {
        try (Response response = execute(url, base64Credentials, log)) {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body from " + url);
            }
            // Loads the whole body into memory, so this suits small resources only.
            return body.bytes();
        }
    }

    /**
     * Returns an InputStream with the remote resource content. The whole response will be read before hand and
     * the closing of the response will be performed internally.
     *
     * @param url base url
     * @param base64Credentials base64 encoded credentials
     * @param log maven log
     * @return the content stream
     * @throws IOException if the request fails or the response is empty
     */
    public static InputStream openStream(String url, String base64Credentials, Log log) throws IOException {
        // The response is already closed by getBytes, so closing the returned stream is harmless
        // but frees no network resource.
        return new ByteArrayInputStream(getBytes(url, base64Credentials, log));
    }

    private static Response execute(String url, String base64Credentials, Log log) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .get();
        // Null and empty credentials both mean no Authorization header is sent.
        if (!StringUtils.isEmpty(base64Credentials)) {
            requestBuilder.header("Authorization", "Basic " + base64Credentials);
        }
        Response response = getClient(log).newCall(requestBuilder.build()).execute();
        // Any non-2xx status is treated as a failure. The response is closed here because the
        // caller never receives it to close.
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            throw new IOException("Unexpected HTTP status " + code + " for " + url);
        }
        return response;
    }
}
