/*
 * Describes one HTTP call and turns it into an AsyncHttpClient request together with the handler
 * that processes its response. The builder collects the method, URL resolver, headers, body,
 * timeout, proxy and credentials; createRequestBuilder applies them to a RequestBuilder, and
 * createCompletionHandler wires the deserializer and callback to a logger for the same method and
 * URL. When a proxy is used, readNoProxyHostList takes its bypass list from the NO_PROXY node
 * property and, if the mc.transformNoProxyHosts property is set to true, expands each leading-dot
 * domain entry.
 */
package org.jalrenor.mc.clients.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Realm;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.proxy.ProxyType;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.common.util.UrlUtils;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.opentracing.TraceId;

@Slf4j
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public final class RestCall<T> {

    @NonNull
    private final Method httpMethod;

    @NonNull
    private final RestUrlResolver restUrlResolver;

    private final String contentType;

    private final Map<String, String> extraHeaders;

    private final Object body;

    @NonNull
    private final RestDeserializer<T> deserializer;

    @NonNull
    private final RestCallback<T> callback;

    @Nullable
    private final Integer readTimeout;

    @Nullable
    private final ProxyProvider proxyProvider;

    @Nullable
    private final AuthorizationTokenProvider authorizationTokenProvider;

    /**
     * Preference ranking is lower than {@link #authorizationTokenProvider}
     */
    @Nullable
    private final BasicAuthProvider basicAuthProvider;

    private final boolean waitForConnectionTimeout;

    /**
     * Replaces null headers, deserializer and callback with an empty map, a no-content
     * deserializer and a no-op callback, so the rest of the class uses them without null checks.
     */
    private RestCall(Method httpMethod,
                     RestUrlResolver restUrlResolver,
                     @Nullable String contentType,
                     @Nullable Map<String, String> extraHeaders,
                     @Nullable Object body,
                     @Nullable RestDeserializer<T> deserializer,
                     @Nullable RestCallback<T> callback,
                     @Nullable Integer readTimeout,
                     @Nullable ProxyProvider proxyProvider,
                     @Nullable AuthorizationTokenProvider authorizationTokenProvider,
                     @Nullable BasicAuthProvider basicAuthProvider,
                     boolean waitForConnectionTimeout) {
        this.httpMethod = httpMethod;
        this.restUrlResolver = restUrlResolver;
        this.contentType = contentType;
        this.extraHeaders = Objects.requireNonNullElse(extraHeaders, new HashMap<>());
        this.body = body;
        this.deserializer = Objects.requireNonNullElse(deserializer, RestDeserializer.noContent());
        this.callback = Objects.requireNonNullElse(callback, RestCallbacks.noop());
        this.readTimeout = readTimeout;
        this.proxyProvider = proxyProvider;
        this.authorizationTokenProvider = authorizationTokenProvider;
        this.basicAuthProvider = basicAuthProvider;
        this.waitForConnectionTimeout = waitForConnectionTimeout;
    }

    URL getCallUrl() {
        return restUrlResolver.getURL();
    }

    /**
     * The URL is resolved again here through restUrlResolver, separately from
     * createRequestBuilder.
     */
    final AsyncCompletionHandler<T> createCompletionHandler(ErrorMessageDeserializer errorMessageDeserializer, TraceId traceId) {
        URL callUrl = getCallUrl();
        RestCallLogger restCallLogger = new RestCallLogger(getHttpMethod(), callUrl);
        return new RestCallCompletionHandler<>(deserializer, callback, errorMessageDeserializer, restUrlResolver, restCallLogger, traceId);
    }

    final RequestBuilder createRequestBuilder() {
        // The enum's toString gives its name, which is the same text as its value, such as "GET".
        RequestBuilder requestBuilder = Dsl.request(httpMethod.toString(), getCallUrl().toString());
        // Extra headers go on first, so a non-null contentType then replaces any Content-Type
        // entry they contain, because setHeader overwrites rather than appends.
        extraHeaders.forEach(requestBuilder::setHeader);
        setBodyAndContentType(requestBuilder);
        if (readTimeout != null) {
            requestBuilder.setReadTimeout(Duration.ofMillis(readTimeout));
        }

        if (proxyProvider != null) {
            Optional<Proxy> proxy = proxyProvider.getProxy();
            // An empty proxy still calls setProxyServer, passing null.
            requestBuilder.setProxyServer(proxy.map(RestCall::toProxyServer).orElse(null));
        }

        // A bearer token wins over basic auth; if a token provider exists but returns no token,
        // the request carries no credentials and basic auth is not tried instead.
        if (authorizationTokenProvider != null) {
            Optional<AuthorizationToken> optionalToken = authorizationTokenProvider.getToken();
            optionalToken.ifPresent(authorizationToken ->
                    requestBuilder.addHeader("Authorization", "Bearer " + authorizationToken.getValue()));
        } else if (basicAuthProvider != null) {
            // Preemptive mode sends the Basic credentials with the first request instead of
            // waiting for a 401 challenge.
            Realm realm = new Realm.Builder(basicAuthProvider.getUsername(), basicAuthProvider.getPassword())
                    .setUsePreemptiveAuth(true)
                    .setScheme(Realm.AuthScheme.BASIC)
                    .build();
            requestBuilder.setRealm(realm);
        }

        return requestBuilder;
    }

    private void setBodyAndContentType(RequestBuilder requestBuilder) {
        if (contentType != null) {
            requestBuilder.setHeader("Content-Type", contentType);
        }

        if (body != null) {
            // An InputStream is streamed and a String is sent as is; any other object is
            // serialized to JSON. None of these branches sets Content-Type, which comes only from
            // contentType.
            if (body instanceof InputStream) {
                requestBuilder.setBody((InputStream) body);
            } else if (body instanceof String) {
                requestBuilder.setBody((String) body);
            } else {
                try {
                    requestBuilder.setBody(ObjectMappers.objectMapper().writeValueAsString(body));
                } catch (JsonProcessingException e) {
                    // A serialization failure surfaces while the request is being built, as an
                    // unexpected-error RestException for this URL.
                    throw RestException.unexpectedError(restUrlResolver, null, e.getMessage(), e);
                }
            }
        }
    }

    private static ProxyServer toProxyServer(Proxy proxy) {
        URL url = UrlUtils.convertToUrl(proxy.getHost(), proxy.getPort());
        ProxyServer.Builder builder = new ProxyServer.Builder(url.getHost(), url.getPort())
                .setProxyType(ProxyType.HTTP);
        // Proxy credentials are attached only when the username is not blank.
        if (StringUtils.isNotBlank(proxy.getUsername())) {
            builder.setRealm(Dsl.basicAuthRealm(proxy.getUsername(), proxy.getPassword()).build());
        }
        // Handle no_proxy hosts
        List<String> noProxyHostList = readNoProxyHostList();
        // A null list leaves the builder's non-proxy hosts unset, so every host goes through the
        // proxy.
        if (noProxyHostList != null) {
            builder.setNonProxyHosts(noProxyHostList);
        }
        return builder.build();
    }

    /**
     * Returns null both when NO_PROXY is absent and when any exception is thrown while reading it;
     * callers treat both cases as "no bypass list".
     */
    static List<String> readNoProxyHostList() {
        try {
            NodeProperties nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
            Optional<String> noProxyHost =
                    nodeProperties.getEnvironmentalProperty("NO_PROXY");
            if (noProxyHost.isEmpty()) {
                log.debug("NO_PROXY environment variable is not set, all requests will use proxy");
                return null;
            }

            String noProxyHostValue = noProxyHost.get();
            log.debug("Reading NO_PROXY environment variable: {}", noProxyHostValue);

            // Split the comma separated host list, trimming the spaces around each entry:
            // Before: "localhost, 127.0.0.1, .example.com"
            // After: "localhost,127.0.0.1,.example.com"
            List<String> noProxyHostList = Arrays.stream(noProxyHostValue.split("\\s*,\\s*"))
                    .map(String::trim)
                    .collect(Collectors.toList());
            log.debug("Parsed NO_PROXY hosts (before transformation): {}", noProxyHostList);

            // Check if MC_TRANSFORM_NO_PROXY_HOSTS is enabled
            String transformFlagRaw = nodeProperties.contains("mc.transformNoProxyHosts")
                    ? nodeProperties.getValue("mc.transformNoProxyHosts")
                    : null;

            // parseBoolean returns false for null and for anything other than "true" in any letter
            // case, so a missing property leaves the list unchanged.
            boolean transformNoProxyHost = Boolean.parseBoolean(transformFlagRaw);
            log.debug("MC_TRANSFORM_NO_PROXY_HOSTS is set to: {}", transformNoProxyHost);

            if (transformNoProxyHost) {
                // Store original list for logging
                List<String> originalList = new ArrayList<>(noProxyHostList);

                // Expand each ".domain" entry into both "domain" and "*.domain"
                noProxyHostList = noProxyHostList.stream()
                        .flatMap(host -> {
                            // The length check keeps a lone "." as it is rather than turning it
                            // into an empty entry.
                            if (host.startsWith(".") && host.length() > 1) {
                                // Input: .example.com → Output: [example.com, *.example.com]
                                String baseDomain = host.substring(1); // example.com
                                return Stream.of(baseDomain, "*" + host); // example.com, *.example.com
                            }
                            // Entries without a leading dot pass through unchanged. The distinct
                            // step below then drops repeats, keeping first occurrences:
                            // "example.com, .example.com" becomes [example.com, *.example.com].
                            return Stream.of(host);
                        })
                        .distinct()
                        .collect(Collectors.toList());
                
                log.info("Transformed NO_PROXY hosts from {} to {}", originalList, noProxyHostList);
            }

            log.info("Final NO_PROXY host list that will bypass proxy: {}", noProxyHostList);
            return noProxyHostList;
        } catch (Exception e) {
            log.warn("Exception while reading no proxy ", e);
            return null;
        }
    }

    /**
     * True whenever either provider is configured, even if the token provider later returns no
     * token.
     */
    public boolean hasAuthentication() {
        return authorizationTokenProvider != null || basicAuthProvider != null;
    }

    /**
     * Each constant's value string is identical to its name.
     */
    @AllArgsConstructor
    @Getter
    public enum Method {
        OPTIONS("OPTIONS"),
        GET("GET"),
        HEAD("HEAD"),
        POST("POST"),
        PUT("PUT"),
        PATCH("PATCH"),
        DELETE("DELETE"),
        TRACE("TRACE"),
        CONNECT("CONNECT");

        private final String value;
    }
}
