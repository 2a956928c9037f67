/*
 * Runs a rest call through the async HTTP client inside a tracing span named after the call's HTTP
 * method and URL, and fills in a default read timeout first. For calls that ask to wait for the
 * connection timeout, the returned future is held back until that timeout has passed since
 * sending. close shuts the client.
 */
package org.jalrenor.mc.clients.rest;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Request;
import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.opentracing.Scope;
import org.jalrenor.mc.opentracing.Tracer;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class AsyncRestExecutor implements RestExecutor, Closeable {
    private final int defaultReadTimeoutMillis;
    private final AsyncHttpClient asyncHttpClient;
    private final Tracer tracer;
    private final ErrorMessageDeserializer errorMessageDeserializer;

    @Override
    public <T> CompletableFuture<T> execute(RestCall<T> restCall) {
        String spanName = String.format("Async %s %s", restCall.getHttpMethod(), restCall.getCallUrl());
        try (Scope scope = tracer.startSpanIfNeeded(spanName)) {
            RestCall<T> restCallWithReadTimeout = restCall;
            // Only a call without its own read timeout gets the default; a call that sets one
            // keeps it.
            if (restCallWithReadTimeout.getReadTimeout() == null) {
                restCallWithReadTimeout = restCallWithReadTimeout.toBuilder().readTimeout(defaultReadTimeoutMillis).build();
            }
            Request request = restCallWithReadTimeout.createRequestBuilder().build();

            // Taken just before sending, so the wait below measures the whole round trip.
            LocalDateTime before = LocalDateTime.now();
            return asyncHttpClient.executeRequest(request, restCall.createCompletionHandler(errorMessageDeserializer, scope.getTraceId()))
                    .toCompletableFuture()
                    .whenCompleteAsync((msg, t) -> {
                        if (restCall.isWaitForConnectionTimeout()) {
                            Duration reqDuration = Duration.between(before, LocalDateTime.now());
                            // A request that finished within the connect timeout pauses for the
                            // rest of it. For example, a 5000 ms timeout and a 1200 ms request
                            // give a 3800 ms pause. The future from whenCompleteAsync completes
                            // only after this action.
                            if (reqDuration.toMillis() <= asyncHttpClient.getConfig().getConnectTimeout().toMillis()){
                                Pause.millis(asyncHttpClient.getConfig().getConnectTimeout().toMillis() - reqDuration.toMillis());
                            }
                        }
                    });
        }
    }

    @Override
    public void close() throws IOException {
        asyncHttpClient.close();
    }
}
