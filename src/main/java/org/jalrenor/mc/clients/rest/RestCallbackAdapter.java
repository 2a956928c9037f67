package org.jalrenor.mc.clients.rest;

import javax.annotation.Nonnull;

/**
 * Convenience class to fit to n RestCallback<T> out of (almost) thin air.
 * Subclass and override one or both methods to get to your call.
 */
public class RestCallbackAdapter<T> implements RestCallback<T> {

    /**
     * Both methods do nothing, so any outcome that is not overridden is dropped.
     */
    @Override
    public void onSuccess(@Nonnull T entity) {
    }

    @Override
    public void onError(@Nonnull RestException error) {
    }
}
