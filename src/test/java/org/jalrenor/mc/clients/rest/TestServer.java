/*
 * A local HTTP server for the REST client tests, plus shared helpers that build executors and
 * calls aimed at it. Each request a handler thread receives is queued as a Request before the
 * response is written, and take() hands it to the test thread. The response uses whatever status,
 * body, delay and headers the test set beforehand. Every executor traces through one shared tracer
 * whose spans collect in REPORTER. failure() and stackAfterSeparator() turn a failed call into the
 * exception and stack the tests check.
 */
package org.jalrenor.mc.clients.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.InMemoryReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.ServiceId;
import org.junit.jupiter.api.Assertions;

/**
 * A local HTTP server on 127.0.0.1 that records each request and answers with the status, headers and body set on it,
 * and the ways the tests build executors and calls against it.
 */
final class TestServer implements AutoCloseable {
    static final String SERVICE_ID = "jfmc@01testservice0000000000000";
    static final StackTraceElement SEPARATOR = new StackTraceElement("........ Original thread stack ........", "original call", "", 0);
    static final InMemoryReporter REPORTER = new InMemoryReporter();
    /**
     * ConstSampler(true) keeps every span, so each traced call leaves its spans in REPORTER, which
     * all tests share.
     */
    static final JaegerTracer JAEGER_TRACER = new JaegerTracer.Builder("test")
            .withReporter(REPORTER).withSampler(new ConstSampler(true)).build();

    /**
     * A snapshot of one exchange; header() gives the first value of a name, or null when it is
     * absent.
     */
    record Request(String method, String uri, Headers headers, String body) {
        String header(String name) {
            return headers.getFirst(name);
        }
    }

    /**
     * Unbounded and thread-safe: handler threads add, the test thread takes in arrival order.
     */
    final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    final Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Volatile because the test thread writes these and handler threads read them on each request.
     */
    volatile int status = 200;
    volatile String body = "hello";
    volatile long delayMillis;

    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full and the request is recorded before the delay, so take()
            // sees it even while the response is still held back.
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Pause.millis(delayMillis);
            responseHeaders.forEach(exchange.getResponseHeaders()::add);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of 0 would announce a chunked body, so an empty body sends -1, meaning no
            // body; "hello" sends 5.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Without an executor, handlers run on the server's single dispatcher thread and a delayed
        // response would hold up every other request.
        server.setExecutor(threads);
        server.start();
    }

    URL url(String path) {
        return Urls.newUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    Request take() throws InterruptedException {
        // Waits up to five seconds, then fails the test instead of returning null.
        Request request = requests.poll(5, TimeUnit.SECONDS);
        Assertions.assertNotNull(request, "the server got no request");
        return request;
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges; shutdownNow then interrupts handlers
        // still pausing.
        server.stop(0);
        threads.shutdownNow();
    }

    /**
     * Both timeouts are in milliseconds; the remaining arguments are fixed, so executors differ
     * only in their timeouts.
     */
    static RestExecutor executor(int connectTimeoutMillis, int socketTimeoutMillis) {
        return RestExecutors.async("test-agent/1.0",
                Timeouts.builder().connectionTimeout(connectTimeoutMillis).socketTimeout(socketTimeoutMillis).build(),
                ServiceId.of(SERVICE_ID), false, new Tracer(JAEGER_TRACER), new HttpErrorMessageDeserializer(),
                EnvironmentProvider.getInstance().getNodeProperties());
    }

    static RestExecutor executor() {
        return executor(2_000, 5_000);
    }

    /**
     * Returns the builder unbuilt so a test can add a callback or other settings; the deserializer
     * returns the body text.
     */
    static RestCall.RestCallBuilder<String> get(URL url) {
        return RestCall.<String>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(() -> url)
                .deserializer(RestCallResponse::getResponseBody);
    }

    /** Runs the call, checks that its future fails, and returns the exception that its callback's onError got. */
    static RestException failure(RestExecutor executor, RestCall.RestCallBuilder<?> call) {
        AtomicReference<RestException> onError = new AtomicReference<>();
        CompletableFuture<?> future = executor.execute(call.callback(RestCallbacks.delegateError(onError::set)).build());
        // onError is read only after join has failed, so the callback has already run.
        Assertions.assertThrows(CompletionException.class, future::join);
        // Fails when onError was never called, since a null is not an instance.
        return Assertions.assertInstanceOf(RestException.class, onError.get());
    }

    /** The stack of the calling thread that the library appends to an exception, after its separator. */
    static List<StackTraceElement> stackAfterSeparator(Throwable error) {
        List<StackTraceElement> stack = List.of(error.getStackTrace());
        // StackTraceElement equality compares class, method, file and line, so the separator is
        // found by value at its first position.
        int separator = stack.indexOf(SEPARATOR);
        Assertions.assertNotEquals(-1, separator, "no original thread stack");
        // The returned list is a view on the frames after the separator.
        return stack.subList(separator + 1, stack.size());
    }
}
