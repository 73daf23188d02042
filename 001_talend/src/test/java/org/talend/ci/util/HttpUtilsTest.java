/*
 * Tests HttpUtils.getBytes against a MockWebServer. Basic credentials go into the Authorization
 * header, an error status becomes an IOException, and when the http.proxy* system properties point
 * at the server, a 407 proxy challenge is answered once with the proxy user and password.
 */
package org.talend.ci.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

class HttpUtilsTest {

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws IOException {
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
        // The proxy properties are JVM-wide, so they are cleared after each test to keep later
        // requests from being routed to the shut-down mock server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
    }

    @Test
    void sendsBasicCredentialsAndFailsOnErrorStatus() throws Exception {
        server.enqueue(new MockResponse().setBody("patch"));
        server.enqueue(new MockResponse().setResponseCode(404));
        String credentials = Utils.getBasicAuthCredentials("x", new String[] { "user", "secret" }, new SystemStreamLog());

        // The first request must carry the Basic header that getBasicAuthCredentials built from
        // user and secret.
        assertArrayEquals("patch".getBytes(StandardCharsets.UTF_8),
                HttpUtils.getBytes(server.url("/patch.properties").toString(), credentials, null));
        // takeRequest returns requests in the order they were received, so this is the
        // /patch.properties call.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", server.takeRequest().getHeader("Authorization"));

        IOException e = assertThrows(IOException.class, () -> HttpUtils.getBytes(server.url("/missing").toString(), null, null));
        // A 404 turns into an IOException naming the status and the URL, and with null credentials
        // no Authorization header is sent.
        assertEquals("Unexpected HTTP status 404 for " + server.url("/missing"), e.getMessage());
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void answersAProxyChallengeOnceWithTheSchemesProxyCredentials() throws Exception {
        // With these properties the mock server acts as the proxy, so requests for updates.example
        // arrive at it.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("http.proxyUser", "proxyUser");
        System.setProperty("http.proxyPassword", "proxyPwd");
        // One challenge is queued for the first call and two for the second, so the second call's
        // retry is challenged as well.
        MockResponse challenge = new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"proxy\"");
        server.enqueue(challenge);
        server.enqueue(new MockResponse().setBody("site"));
        server.enqueue(challenge);
        server.enqueue(challenge);

        assertArrayEquals("site".getBytes(StandardCharsets.UTF_8), HttpUtils.getBytes("http://updates.example/site", null, null));
        // The first request goes out without proxy credentials; only the answer to the 407 carries
        // them.
        assertNull(server.takeRequest().getHeader("Proxy-Authorization"));
        RecordedRequest retried = server.takeRequest();
        assertEquals("Basic cHJveHlVc2VyOnByb3h5UHdk", retried.getHeader("Proxy-Authorization"));

        // refused credentials are not sent again: the 407 reaches the caller
        assertThrows(IOException.class, () -> HttpUtils.getBytes("http://updates.example/other", null, null));
        // There are four requests in all: a challenge and a success for the first call, then a
        // challenge and the single retry for the second, with no third attempt.
        assertEquals(4, server.getRequestCount());
    }
}
