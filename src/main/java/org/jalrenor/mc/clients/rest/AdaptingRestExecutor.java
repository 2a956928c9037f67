/*
 * Wraps another executor: every call is first transformed by the adapter and then handed to the
 * delegate, whose future is returned unchanged.
 */
package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class AdaptingRestExecutor implements RestExecutor {
    private final RestExecutor delegate;
    private final RestCallAdapter restCallAdapter;

    @Override
    public <T> CompletableFuture<T> execute(RestCall<T> restCall) {
        return delegate.execute(restCallAdapter.adapt(restCall));
    }
}
