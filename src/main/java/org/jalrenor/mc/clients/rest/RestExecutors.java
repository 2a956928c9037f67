/*
 * Factories for RestExecutor instances. async and asyncWithoutExtraHeaders build an
 * async-http-client from the timeouts, the user agent and node properties, and differ only in
 * whether a header-adding request filter is installed. retrying and adapting wrap an existing
 * executor in another one.
 */
package org.jalrenor.mc.clients.rest;

import java.time.Duration;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.filter.RequestFilter;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.ServiceId;

@SuppressWarnings("unused")   //Utility class
@UtilityClass
public class RestExecutors {

    public static RestExecutor async(
            String userAgent,
            Timeouts timeouts,
            ServiceId jfmcServiceId,
            boolean logAsyncInternals,
            Tracer tracer,
            ErrorMessageDeserializer errorMessageDeserializer,
            NodeProperties nodeProperties
    ) {
        // Adds a request filter, built from the service id and the tracer, to the client.
        return async(
                userAgent,
                timeouts,
                logAsyncInternals,
                tracer,
                errorMessageDeserializer,
                new AddJfmcHeadersRequestFilter(jfmcServiceId, tracer),
                nodeProperties
        );
    }

    private static RestExecutor async(
            String userAgent,
            Timeouts timeouts,
            boolean logAsyncInternals,
            Tracer tracer,
            ErrorMessageDeserializer errorMessageDeserializer,
            @Nullable RequestFilter requestFilter,
            NodeProperties nodeProperties
    ) {
        // connectionTtlSecs is parsed as an int and scaled to milliseconds, so 60 becomes 60000
        // ms; a non-numeric value makes parseInt throw, and then no executor is built.
        DefaultAsyncHttpClientConfig.Builder clientBuilder = Dsl.config()
                .setConnectionTtl(Duration.ofMillis(Integer.parseInt(nodeProperties.getValue("mc.asyncHttpClient.connectionTtlSecs")) * 1000))
                .setConnectTimeout(Duration.ofMillis(timeouts.getConnectionTimeout()))
                .setHttpAdditionalChannelInitializer(new WireLogConfigurator(logAsyncInternals));

        clientBuilder.setUserAgent(userAgent);
        // Only a positive count is applied; 0 or less leaves the client's default I/O thread
        // count.
        Optional.of(Integer.parseInt(nodeProperties.getValue("mc.asyncHttpClient.ioThreadsCount")))
                .filter(val -> val > 0)
                .ifPresent(clientBuilder::setIoThreadsCount);
        Optional.ofNullable(requestFilter).ifPresent(clientBuilder::addRequestFilter);

        AsyncHttpClient asyncHttpClient = Dsl.asyncHttpClient(clientBuilder);
        // The client config only receives the connect timeout; the socket timeout goes to the
        // executor instead.
        return new AsyncRestExecutor(
                timeouts.getSocketTimeout(),
                asyncHttpClient,
                tracer,
                errorMessageDeserializer
        );
    }

    public static RestExecutor asyncWithoutExtraHeaders(
            String userAgent,
            Timeouts timeouts,
            boolean logAsyncInternals,
            Tracer tracer,
            ErrorMessageDeserializer errorMessageDeserializer,
            NodeProperties nodeProperties
    ) {
        // Same client setup, but with no request filter.
        return async(
                userAgent,
                timeouts,
                logAsyncInternals,
                tracer,
                errorMessageDeserializer,
                null,
                nodeProperties
        );
    }

    public static RestExecutor retrying(RestExecutor restExecutor, int maxAttempts, int waitSecsBetweenAttempts, RetryRestExecutor.FailureHandler failureHandler) {
        return new RetryRestExecutor(restExecutor, maxAttempts, waitSecsBetweenAttempts, failureHandler);
    }

    public static RestExecutor adapting(RestExecutor restExecutor, RestCallAdapter restCallAdapter) {
        return new AdaptingRestExecutor(restExecutor, restCallAdapter);
    }

}
