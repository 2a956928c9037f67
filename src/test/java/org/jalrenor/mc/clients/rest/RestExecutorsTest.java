/*
 * Tests the async RestExecutor end to end against a local TestServer. It covers request and
 * response bodies, JSON bodies, trace headers and spans, the mapping from status to exception,
 * detection of the responding service type, authorization, adapting, timeouts, body-part callbacks
 * and the audit and wire logs. Each test gets a fresh server and executor, and the span reporter
 * is cleared so each test sees only its own spans. Tests needing other settings swap the executor
 * through replaceExecutor, which closes the old one so that stop() closes only the last.
 */
package org.jalrenor.mc.clients.rest;

import static org.jalrenor.mc.clients.rest.TestServer.executor;
import static org.jalrenor.mc.clients.rest.TestServer.failure;
import static org.jalrenor.mc.clients.rest.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.jaegertracing.internal.JaegerSpan;
import io.jaegertracing.internal.JaegerSpanContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class RestExecutorsTest {

    private TestServer server;
    private RestExecutor executor;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
        executor = executor();
        // Cleared per test so that getSpans().get(0) is the span of this test's own call.
        TestServer.REPORTER.clear();
    }

    @AfterEach
    void stop() throws Exception {
        ((AsyncRestExecutor) executor).close();
        server.close();
    }

    @Test
    void getReadsTheBodyAndHandsItToTheCallbackAndTheFuture() throws Exception {
        AtomicReference<String> success = new AtomicReference<>();
        // The same body reaches both the success callback and the future, so the callback does not
        // consume the result.
        CompletableFuture<String> future = executor.execute(get(server.url("/items"))
                .callback(RestCallbacks.delegate(success::set, error -> { }))
                .build());

        assertEquals("hello", future.join());
        assertEquals("hello", success.get());
        TestServer.Request request = server.take();
        assertEquals("GET /items", request.method() + " " + request.uri());
    }

    @Test
    void postSendsAnObjectBodyAsJsonWithItsContentTypeAndHeaders() throws Exception {
        // An object body is sent as JSON: a one-entry Map serializes to {"name":"widget"},
        // together with the given content type and extra header.
        executor.execute(RestCall.<Void>builder()
                .httpMethod(RestCall.Method.POST)
                .restUrlResolver(() -> server.url("/items"))
                .contentType("application/json")
                .extraHeaders(Map.of("X-Extra", "1"))
                .body(Map.of("name", "widget"))
                .build()).join();

        TestServer.Request request = server.take();
        assertEquals("POST", request.method());
        assertEquals("{\"name\":\"widget\"}", request.body());
        assertEquals("application/json", request.header("Content-Type"));
        assertEquals("1", request.header("X-Extra"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void stringAndStreamBodiesArriveAsGiven(boolean asStream) throws Exception {
        String body = "plain {not json}";
        // The body is not valid JSON, and the test expects a string or stream body to arrive byte
        // for byte rather than being serialized (a serialized string would gain quotes).
        executor.execute(get(server.url("/")).httpMethod(RestCall.Method.PUT)
                .body(asStream ? new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)) : body)
                .build()).join();

        assertEquals(body, server.take().body());
    }

    @Test
    void asyncSaysWhoCallsWithTheSpanItStarted() throws Exception {
        // With no active span, the executor starts one named "Async GET " plus the URL. The
        // request carries the service id, the user agent and that span's context in uber-trace-id.
        executor.execute(get(server.url("/")).build()).join();

        TestServer.Request request = server.take();
        assertEquals(TestServer.SERVICE_ID, request.header("X-JFrog-Service-Id"));
        assertEquals("test-agent/1.0", request.header("User-Agent"));
        JaegerSpan span = TestServer.REPORTER.getSpans().get(0);
        assertEquals("Async GET " + server.url("/"), span.getOperationName());
        assertEquals(span.context().toString(), request.header("uber-trace-id"));
    }

    @Test
    void aCallInsideAnActiveSpanRunsInItAndStartsNone() throws Exception {
        // The outer span is active around the call, so the call runs inside it. The header carries
        // the outer context, and nothing is reported because outer is never finished and the
        // executor started no span.
        JaegerSpan outer = TestServer.JAEGER_TRACER.buildSpan("outer").start();
        try (io.opentracing.Scope ignored = TestServer.JAEGER_TRACER.activateSpan(outer)) {
            executor.execute(get(server.url("/")).build()).join();
        }

        assertEquals(outer.context().toString(), server.take().header("uber-trace-id"));
        assertTrue(TestServer.REPORTER.getSpans().isEmpty());
    }

    @Test
    void asyncWithoutExtraHeadersSendsNeitherHeader() throws Exception {
        // Same user agent and timeouts (2 000 connect, 5 000 socket), but neither the service-id
        // header nor the trace header is sent.
        replaceExecutor(RestExecutors.asyncWithoutExtraHeaders("test-agent/1.0",
                Timeouts.builder().connectionTimeout(2_000).socketTimeout(5_000).build(), false,
                new Tracer(TestServer.JAEGER_TRACER), new HttpErrorMessageDeserializer(),
                EnvironmentProvider.getInstance().getNodeProperties()));
        executor.execute(get(server.url("/")).build()).join();

        TestServer.Request request = server.take();
        assertNull(request.header("X-JFrog-Service-Id"));
        assertNull(request.header("uber-trace-id"));
    }

    @ParameterizedTest
    @CsvSource({
            "401, ForbiddenException, 401 Unauthorized",
            "403, ForbiddenException, 403 Forbidden",
            "404, UnreachableException, 404 Not Found",
            "408, HttpTimeoutException, 408 Request Time-Out",
            "500, RestException, 500 Internal Server Error"
    })
    void failedStatusesMapToTheirExceptions(int status, String exceptionName, String message) {
        // The exception type follows the status: 401 and 403 give ForbiddenException, 404 gives
        // UnreachableException with is404 true, 408 gives HttpTimeoutException, and 500 a plain
        // RestException; the message ends with code and reason.
        server.status = status;
        RestException error = failure(executor, get(server.url("/")));

        assertEquals(exceptionName, error.getClass().getSimpleName());
        assertTrue(error.getMessage().endsWith(message), error.getMessage());
        assertEquals(status == 404, error instanceof UnreachableException && ((UnreachableException) error).is404());
        // The stack after the separator must include this test method, so the exception records
        // where the call was made and not only the I/O thread's frames.
        assertTrue(TestServer.stackAfterSeparator(error).stream()
                .anyMatch(element -> element.getMethodName().equals("failedStatusesMapToTheirExceptions")));
    }

    @Test
    void aPortWhereNothingListensIsUnreachable() {
        // Closing the server leaves its port with nothing listening, so the connection is refused;
        // that is unreachable, but is404 stays false.
        server.close();
        UnreachableException error = assertInstanceOf(UnreachableException.class, failure(executor, get(server.url("/"))));

        assertFalse(error.is404());
    }

    @ParameterizedTest
    @CsvSource({
            "X-JFrog-Service-Id, jfrt@01c7e2b5s0m5xy1g0ty1t50x3b, ARTIFACTORY",
            "X-JFrog-Service-Id, not-a-service-id, UNKNOWN",
            "X-Artifactory-Id, 5b1c2f, ARTIFACTORY",
            "Server, JFrog Access/7.5, ACCESS",
            "Server, Artifactory/7.77, ARTIFACTORY",
            "Server, nginx, UNKNOWN"
    })
    void theRespondingServiceTypeComesFromTheHeaders(String header, String value, ServiceType expected) {
        // The response header decides the reported service type. For example, not-a-service-id has
        // no @, is not of the code@id form, and yields UNKNOWN.
        server.responseHeaders.put(header, value);
        ServiceType seen = executor.execute(RestCall.<ServiceType>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(() -> server.url("/"))
                .deserializer(RestCallResponse::getRespondingServiceType)
                .build()).join();

        assertEquals(expected, seen);
        // The same header is then sent on a 403, so the failure's RestException must report the
        // same type.
        server.status = 403;
        assertEquals(expected, failure(executor, get(server.url("/"))).getRespondingServiceType());
    }

    @Test
    void aBearerTokenWinsOverBasicAuth() throws Exception {
        // With both a token provider and a basic-auth provider, only the Bearer form of the token
        // is sent.
        executor.execute(get(server.url("/"))
                .authorizationTokenProvider(() -> Optional.of(new AuthorizationToken("t0ken")))
                .basicAuthProvider(new DefaultBasicAuthProvider("user", "secret"))
                .build()).join();

        assertEquals("Bearer t0ken", server.take().header("Authorization"));
    }

    @Test
    void basicAuthIsSentUpFront() throws Exception {
        // The server answers 200 without any challenge, so the Basic header must already be on the
        // first request.
        executor.execute(get(server.url("/")).basicAuthProvider(new DefaultBasicAuthProvider("user", "secret")).build()).join();

        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, server.take().header("Authorization"));
    }

    @Test
    void noAuthorizationWithoutProviders() throws Exception {
        executor.execute(get(server.url("/")).build()).join();

        assertNull(server.take().header("Authorization"));
    }

    @Test
    void adaptingRunsTheAdaptedCall() throws Exception {
        // The adapter rewrites each call before the wrapped executor runs it, here by adding a
        // header.
        RestExecutor adapting = RestExecutors.adapting(executor,
                call -> call.toBuilder().extraHeaders(Map.of("X-Adapted", "yes")).build());
        adapting.execute(get(server.url("/")).build()).join();

        assertEquals("yes", server.take().header("X-Adapted"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aServerSlowerThanTheReadTimeoutFailsTheCall(boolean callTimeout) throws Exception {
        // The server answers after 2 000 ms. A 300 ms read timeout, set on the call or as the
        // executor's second argument, fails the call first with a TimeoutException cause.
        server.delayMillis = 2_000;
        if (!callTimeout) {
            replaceExecutor(executor(2_000, 300));
        }
        // readTimeout null leaves the executor's own timeout in force.
        RestException error = failure(executor, get(server.url("/")).readTimeout(callTimeout ? 300 : null));

        assertInstanceOf(TimeoutException.class, error.getCause());
    }

    @Test
    void waitForConnectionTimeoutHoldsAQuickCallBackButNoOtherCall() throws Exception {
        replaceExecutor(executor(2_000, 5_000));
        CountDownLatch answered = new CountDownLatch(1);
        long start = System.nanoTime();
        // The held call's callback fires as soon as the response arrives, but its future completes
        // only after about the 2 000 ms connection timeout; 1 950 leaves slack for timers.
        CompletableFuture<String> held = executor.execute(get(server.url("/")).waitForConnectionTimeout(true)
                .callback(RestCallbacks.delegateSuccess(body -> answered.countDown())).build());
        assertTrue(answered.await(5, TimeUnit.SECONDS), "the held call was not answered");
        long otherStart = System.nanoTime();
        // A second call made while the first is held must finish in under a second, so the wait
        // holds only the call that asked for it.
        executor.execute(get(server.url("/")).build()).join();
        long otherMillis = (System.nanoTime() - otherStart) / 1_000_000;
        held.join();
        long elapsedMillis = (System.nanoTime() - start) / 1_000_000;

        assertTrue(otherMillis < 1_000, "the other call completed after " + otherMillis + " ms");
        assertTrue(elapsedMillis >= 1_950, "completed after " + elapsedMillis + " ms");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void bodyPartsReachTheCallbackWhichDecidesWhetherTheBodyIsKept(boolean keep) {
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        // Each body part goes to onBodyPartReceived; returning false drops it from the body, so
        // the future gets "" while the callback still saw hello.
        String body = executor.execute(get(server.url("/")).callback(new RestCallbackAdapter<>() {
            @Override
            public boolean onBodyPartReceived(RestUrlResolver restUrlResolver, byte[] bytes) {
                parts.writeBytes(bytes);
                return keep;
            }
        }).build()).join();

        assertEquals("hello", parts.toString(StandardCharsets.UTF_8));
        assertEquals(keep ? "hello" : "", body);
    }

    @Test
    void eachCallIsLoggedWithItsTraceId() {
        // In-memory appenders on the audit and wire loggers record this call's events.
        ListAppender<ILoggingEvent> audit = capture("org.jalrenor.mc.clients.rest.audit.request");
        ListAppender<ILoggingEvent> wire = capture("org.apache.http.wire");
        AtomicReference<String> traceIdInCallback = new AtomicReference<>();
        executor.execute(get(server.url("/logged")).callback(RestCallbacks.delegateSuccess(
                body -> traceIdInCallback.set(MDC.get("traceId")))).build()).join();

        // One audit event per call; its MDC holds method, URL, status, reason and a non-negative
        // duration.
        assertEquals(1, audit.list.size());
        Map<String, String> mdc = audit.list.get(0).getMDCPropertyMap();
        assertEquals("GET", mdc.get("out.req.method"));
        assertEquals(server.url("/logged").toString(), mdc.get("out.req.url"));
        assertEquals("200", mdc.get("out.req.status"));
        assertEquals("OK", mdc.get("out.req.message"));
        assertTrue(Long.parseLong(mdc.get("out.req.duration")) >= 0);
        // Outgoing wire lines are prefixed with ">> ".
        assertTrue(wire.list.stream().anyMatch(event -> event.getFormattedMessage().contains(">> GET /logged HTTP/1.1")));
        JaegerSpanContext span = TestServer.REPORTER.getSpans().get(0).context();
        // The trace id in the MDC during the callback and on the audit event are both the id of
        // the span the executor started.
        assertEquals(span.toTraceId(), traceIdInCallback.get());
        assertEquals(span.toTraceId(), mdc.get("traceId"));
    }

    @Test
    void theWireLogShowsARequestHeadSentWithoutItsBody() {
        ListAppender<ILoggingEvent> wire = capture("org.apache.http.wire");
        // An EmbeddedChannel runs the handler with no network. Writing only a request head, as
        // when the body follows later, must still log the request line.
        new EmbeddedChannel(new WireLogChannelHandler(false))
                .writeOutbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/streamed"));

        assertTrue(wire.list.stream().anyMatch(event -> event.getFormattedMessage().contains(">> PUT /streamed HTTP/1.1")));
    }

    /** Runs the test on another executor, which {@link #stop()} closes. */
    private void replaceExecutor(RestExecutor other) throws Exception {
        ((AsyncRestExecutor) executor).close();
        executor = other;
    }

    /**
     * A logback appender drops events until it is started, so it is started before being attached
     * to the named logger.
     */
    private static ListAppender<ILoggingEvent> capture(String loggerName) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(loggerName)).addAppender(appender);
        return appender;
    }
}
