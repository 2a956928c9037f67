/*
 * Runs a RestCall and returns a future for its result.
 */
package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;

@SuppressWarnings({
        "unused"  //Public API
})
public interface RestExecutor {

    <T> CompletableFuture<T> execute(RestCall<T> call);
}
