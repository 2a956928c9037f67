/*
 * Tests RestExecutors.retrying over an executor whose server answers 503 unless a test changes it.
 * The tests check how many tries are made, the pause between them, that the callback fires once
 * with the end result, and that a throwing handler or callback fails the future. The callbacks
 * list collects every value and error passed to the recording callback.
 */
package org.jalrenor.mc.clients.rest;

import static org.jalrenor.mc.clients.rest.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RetryRestExecutorTest {

    private TestServer server;
    private RestExecutor executor;
    private final List<Object> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Successes and errors go into one list, so a test can check that exactly one end result
     * arrived.
     */
    private final RestCallback<String> recording = RestCallbacks.delegate(callbacks::add, callbacks::add);

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
        server.status = 503;
        executor = TestServer.executor();
    }

    @AfterEach
    void stop() throws Exception {
        ((AsyncRestExecutor) executor).close();
        server.close();
    }

    @Test
    void retriesWhileTheHandlerSaysSoAndCallsBackOnceWithTheEndResult() throws Exception {
        // maxAttempts counts the tries after the first one
        RestExecutor retrying = RestExecutors.retrying(executor, 1, 1, error -> true);
        // With 1 retry and a pause argument of 1, two requests are made at least 1 000 ms apart,
        // so the pause is in seconds.
        long start = System.nanoTime();
        CompletableFuture<String> future = retrying.execute(get(server.url("/")).callback(recording).build());

        // The future fails with a CompletionException wrapping the last try's RestException.
        RestException error = (RestException) assertThrows(CompletionException.class, future::join).getCause();
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 1_000, "no pause between the tries");
        assertEquals(2, server.requests.size());
        // The callback saw only that final error, not the first try's.
        assertEquals(List.of(error), callbacks);
        // The caller's stack is recorded once: the part after the separator holds no further
        // separator, however many tries were made.
        assertFalse(TestServer.stackAfterSeparator(error).contains(TestServer.SEPARATOR));
    }

    @Test
    void aTryThatSucceedsEndsTheRetries() {
        // The handler switches the server to 200 before allowing the retry, so the second try
        // succeeds and no third is made even though three are allowed.
        RestExecutor retrying = RestExecutors.retrying(executor, 3, 0, error -> {
            server.status = 200;
            return true;
        });

        assertEquals("hello", retrying.execute(get(server.url("/")).callback(recording).build()).join());
        assertEquals(2, server.requests.size());
        assertEquals(List.of("hello"), callbacks);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aCallIsTriedOnceWhenTheHandlerSaysNoOrItsCallbackCannotBeRetried(boolean canBeRetried) {
        // Either the handler refuses (canBeRetried true, handler false) or the callback refuses
        // (canBeRetried false, handler true); both cases stop after one request.
        RestExecutor retrying = RestExecutors.retrying(executor, 3, 0, error -> !canBeRetried);
        RestCallback<String> callback = new RestCallbackAdapter<>() {
            @Override
            public boolean canBeRetried() {
                return canBeRetried;
            }
        };

        assertThrows(CompletionException.class, retrying.execute(get(server.url("/")).callback(callback).build())::join);
        assertEquals(1, server.requests.size());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aThrowingCallbackOrHandlerFailsTheFutureInsteadOfLeavingItPending(boolean succeed) {
        // On 200 the success callback throws; on 503 the retry handler throws. Either exception
        // must fail the future, and the 5 second bound on get turns a pending future into a test
        // failure instead of a hang.
        server.status = succeed ? 200 : 503;
        RestExecutor retrying = RestExecutors.retrying(executor, 3, 0, error -> {
            throw new IllegalStateException("handler failed");
        });
        CompletableFuture<String> future = retrying.execute(get(server.url("/")).callback(RestCallbacks.delegateSuccess(body -> {
            throw new IllegalStateException("callback failed");
        })).build());

        // get wraps the failure in an ExecutionException whose cause is the thrown exception
        // itself.
        Throwable error = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS)).getCause();
        assertEquals(succeed ? "callback failed" : "handler failed", error.getMessage());
    }
}
