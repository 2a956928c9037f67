/*
 * Tests how calls are routed when a ProxyProvider supplies a proxy. A proxied call reaches the
 * proxy with the full target URL and answers a 407 challenge with the proxy's credentials. A host
 * on the no-proxy list bypasses the proxy. The no-proxy list read from the node settings expands a
 * leading-dot domain only when mc.transformNoProxyHosts is true. Each test starts a fresh target,
 * proxy and executor, and all three are closed afterwards.
 */
package org.jalrenor.mc.clients.rest;

import static org.jalrenor.mc.clients.rest.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** NO_PROXY is "127.0.0.1, .example.com" for the tests (the pom's surefire configuration). */
class ProxyTest {

    private TestServer target;
    private TestServer proxy;
    private RestExecutor executor;

    @BeforeEach
    void start() throws Exception {
        target = new TestServer();
        proxy = new TestServer();
        executor = TestServer.executor();
    }

    @AfterEach
    void stop() throws Exception {
        ((AsyncRestExecutor) executor).close();
        target.close();
        proxy.close();
    }

    @Test
    void aCallWithAProxyProviderGoesThroughTheProxy() throws Exception {
        URL url = Urls.newUrl(target.url("/through").toString().replace("127.0.0.1", "localhost"));
        ProxyProvider provider = () -> Optional.of(new Proxy("http://127.0.0.1", proxy.url("/").getPort(), "puser", "ppass"));
        // The proxy answers every request with a 407 Basic challenge, so the client must send a
        // second request carrying the proxy credentials; the call still fails because the proxy
        // never forwards.
        proxy.status = 407;
        proxy.responseHeaders.put("Proxy-Authenticate", "Basic realm=\"proxy\"");
        TestServer.failure(executor, get(url).proxyProvider(provider));

        // Through a proxy the request line carries the absolute URL, not just the path, so uri()
        // equals the whole target URL.
        assertEquals(url.toString(), proxy.take().uri());
        TestServer.Request answer = proxy.take();
        assertEquals(url.toString(), answer.uri());
        String credentials = Base64.getEncoder().encodeToString("puser:ppass".getBytes(StandardCharsets.UTF_8));
        assertEquals("Basic " + credentials, answer.header("Proxy-Authorization"));
        // Nothing reached the target, so no request bypassed the proxy.
        assertTrue(target.requests.isEmpty());
    }

    @Test
    void aHostInNoProxyGoesDirect() throws Exception {
        ProxyProvider provider = () -> Optional.of(new Proxy("127.0.0.1", proxy.url("/").getPort(), null, null));
        executor.execute(get(target.url("/direct")).proxyProvider(provider).build()).join();

        assertEquals("/direct", target.take().uri());
        assertTrue(proxy.requests.isEmpty());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "true  | 127.0.0.1, example.com, *.example.com",
            "false | 127.0.0.1, .example.com"
    })
    void transformNoProxyHostsExpandsDotDomains(String transform, String expected) {
        // A system property takes precedence over the environment variable and the defaults
        // resource in NodeProperties, so it decides the value here; finally clears it so later
        // tests read the default again.
        System.setProperty("mc.transformNoProxyHosts", transform);
        try {
            // With true, .example.com becomes example.com plus *.example.com; with false the list
            // stays as read.
            assertEquals(List.of(expected.split(", ")), RestCall.readNoProxyHostList());
        } finally {
            System.clearProperty("mc.transformNoProxyHosts");
        }
    }
}
