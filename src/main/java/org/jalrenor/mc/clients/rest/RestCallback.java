/*
 * Receives the outcome of one call: onSuccess gets the deserialized entity, onError gets a
 * RestException, and a separate hook handles each group of non-2xx statuses. Unless overridden,
 * every status hook throws its matching exception instead of returning, and onBodyPartReceived
 * keeps every body part.
 */
package org.jalrenor.mc.clients.rest;

import org.jalrenor.primitives.ServiceType;

public interface RestCallback<T> {

    default boolean canBeRetried() {
        return true;
    }

    void onSuccess(T entity);

    void onError(RestException error);

    default void onNotFoundStatus(RestUrlResolver restUrlResolver, ServiceType respondingServiceType, String errorMessage) {
        // The final argument is true here, whereas the mapper passes false for connect failures.
        throw new UnreachableException(restUrlResolver, respondingServiceType, errorMessage, null, true);
    }

    default void onForbiddenOrUnauthorizedStatus(RestUrlResolver restUrlResolver, ServiceType respondingServiceType, String errorMessage) {
        throw new ForbiddenException(restUrlResolver, respondingServiceType, errorMessage, null);
    }

    default void onUnexpectedStatus(RestUrlResolver restUrlResolver, ServiceType respondingServiceType, String errorMessage) {
        throw RestException.unexpectedError(restUrlResolver, respondingServiceType, errorMessage, null);
    }

    default void onTimeoutStatus(RestUrlResolver restUrlResolver, ServiceType respondingServiceType, String errorMessage) {
        throw new HttpTimeoutException(restUrlResolver, respondingServiceType, errorMessage, null);
    }

    /**
     * @return <code>true</code> in case the full response should be read and stored, <code>false</code> otherwise
     */
    default boolean onBodyPartReceived(RestUrlResolver restUrlResolver, byte[] bytes) throws RestException {
        // Returning false for a part makes the completion handler keep reading without storing
        // that part in the response.
        return true;
    }
}
