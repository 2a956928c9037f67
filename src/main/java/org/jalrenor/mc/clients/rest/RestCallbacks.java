/*
 * Builds callbacks from lambdas. Any handler that isn't supplied does nothing, and the status
 * hooks keep their throwing defaults in every variant.
 */
package org.jalrenor.mc.clients.rest;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RestCallbacks {

    public <T> RestCallback<T> noop() {
        return new RestCallbackAdapter<>();
    }

    public <T> RestCallback<T> delegateSuccess(Consumer<T> successHandler) {
        // Errors passed to onError are ignored by this callback.
        return new RestCallbackAdapter<T>() {
            @Override
            public void onSuccess(@Nonnull T entity) {
                successHandler.accept(entity);
            }
        };
    }

    public <T> RestCallback<T> delegateError(Consumer<RestException> errorHandler) {
        return new RestCallbackAdapter<T>() {
            @Override
            public void onError(@Nonnull RestException error) {
                errorHandler.accept(error);
            }
        };
    }

    /**
     * Implements the interface directly, but since it overrides both abstract methods it behaves
     * like the adapter with both handlers replaced.
     */
    public <T> RestCallback<T> delegate(Consumer<T> successHandler, Consumer<RestException> errorHandler) {
        return new RestCallback<T>() {
            @Override
            public void onSuccess(@Nonnull T entity) {
                successHandler.accept(entity);
            }

            @Override
            public void onError(@Nonnull RestException error) {
                errorHandler.accept(error);
            }
        };
    }
}
