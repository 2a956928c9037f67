/*
 * Wraps another RestExecutor and retries failed calls whose callback allows it, completing a
 * single future with the final outcome. execute gives the attempts a copy of the call with a no-op
 * callback, captures the caller's stack, and starts tryExecute at index 0. Each attempt runs on
 * the delegate, and its async handler either reports success, gives up, or pauses and starts the
 * next index. The real callback therefore fires once, on the final result. Calls whose callback
 * cannot be retried go straight to the delegate.
 */
package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.Pause;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class RetryRestExecutor implements RestExecutor {

  /**
   * Decides, for a mapped error, whether another attempt may be made; returning false ends the
   * retries at once.
   */
  @FunctionalInterface
  public interface FailureHandler {
    boolean handleError(RestException restException);
  }

  /**
   * Seam for the wait between attempts; the public constructor binds it to Pause::pause.
   */
  @FunctionalInterface
  interface Pauser {
    void pause(int secs);
  }

  private static final RestExceptionMapper REST_EXCEPTION_MAPPER = new RestExceptionMapper();

  private @NonNull final RestExecutor delegate;
  private final int maxAttempts;
  private final int waitSecsBetweenAttempts;
  private @NonNull final Pauser pauser;
  private @NonNull final FailureHandler failureHandler;

  public RetryRestExecutor(@NonNull RestExecutor delegate, int maxAttempts, int waitSecsBetweenAttempts, @NonNull FailureHandler failureHandler) {
    this(delegate, maxAttempts, waitSecsBetweenAttempts, Pause::pause, failureHandler);
  }

  private <T> void tryExecute(CompletableFuture<T> future, RestCall<T> tryRestCall, RestCallback<T> restCallback, StackTraceElement[] originalStackTrace, int retryIndex) {
    logTryAndRetries(tryRestCall, retryIndex);

    delegate.execute(tryRestCall)
      .handleAsync((result, throwable) -> {
        if (throwable == null) {
          // The caller's callback runs before the future completes, so anyone chained on the
          // future sees the callback's effects.
          restCallback.onSuccess(result);
          future.complete(result);
          return null;
        }

        // The stack captured in execute is passed along so the mapped exception can refer to the
        // caller's thread, not the async thread that ran the attempt.
        RestException restException = REST_EXCEPTION_MAPPER.map(throwable, tryRestCall.getRestUrlResolver(), originalStackTrace);
        // if (retries all used) OR (user doesn't want retry)
        if (retryIndex >= maxAttempts || !failureHandler.handleError(restException)) {
          // With maxAttempts 2, failures at indices 0 and 1 are retried and a failure at index 2
          // ends here, so the delegate is called at most three times; maxAttempts 0 means no
          // retry.
          restCallback.onError(restException);
          future.completeExceptionally(restException);
          return null;
        }

        if (waitSecsBetweenAttempts > 0) {
          // The pause runs inside the handleAsync stage, so it holds that executor thread for the
          // whole wait, not the caller's thread.
          pauser.pause(waitSecsBetweenAttempts);
        }

        // Each retry starts from a fresh async stage, so the recursion does not deepen the call
        // stack across attempts.
        tryExecute(future, tryRestCall, restCallback, originalStackTrace, retryIndex + 1);
        return null;
      })
      // a callback, handler or retry that throws fails the future instead of leaving it pending
      .exceptionally(failure -> {
        future.completeExceptionally(failure);
        return null;
      });
  }

  private <T> void logTryAndRetries(RestCall<T> tryRestCall, int retryIndex) {
    if (retryIndex == 0) {
      if (log.isTraceEnabled()) {
        log.trace("First attempt of {} {}", tryRestCall.getHttpMethod(), tryRestCall.getCallUrl());
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Retry #{} of {} {}", retryIndex, tryRestCall.getHttpMethod(), tryRestCall.getCallUrl());
      }
    }
  }

  @Override
  public <T> CompletableFuture<T> execute(RestCall<T> restCall) {
    RestCallback<T> restCallback = restCall.getCallback();
    if (restCallback.canBeRetried()) {
      CompletableFuture<T> future = new CompletableFuture<>();
      // For the tries, we need to disable callbacks temporarily, so that calls retried won't invoke them all.
      RestCall<T> tryRestCall = restCall.toBuilder()
                                        .callback(RestCallbacks.<T>noop())
                                        .build();
      // Captured here on the calling thread, because later stages run elsewhere and would only
      // show executor frames.
      StackTraceElement[] originalStackTrace = Thread.currentThread().getStackTrace(); // for error handling below
      tryExecute(future, tryRestCall, restCallback, originalStackTrace, 0);
      return future;
    }

    // not a callback that can be retried
    return delegate.execute(restCall);
  }
}
