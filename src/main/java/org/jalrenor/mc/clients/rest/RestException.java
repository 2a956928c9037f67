/*
 * Unchecked exception that carries the resolver of the failing call and, when it is known, the
 * service type that responded.
 */
package org.jalrenor.mc.clients.rest;

import java.text.MessageFormat;

import javax.annotation.Nullable;

import lombok.Getter;

import org.jalrenor.primitives.ServiceType;

public class RestException extends RuntimeException {

    private static final String MESSAGE = "Unexpected exception while performing rest call on {0}: {1}";

    @Getter
    private final transient RestUrlResolver restUrlResolver;
    @Getter
    private final ServiceType respondingServiceType;

    public RestException(RestUrlResolver restUrlResolver, @Nullable ServiceType respondingServiceType, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.restUrlResolver = restUrlResolver;
        this.respondingServiceType = respondingServiceType;
    }

    /**
     * Wraps the message in the fixed template; for a message "boom", the result reads "Unexpected
     * exception while performing rest call on <url>: boom".
     */
    public static RestException unexpectedError(RestUrlResolver restUrlResolver, @Nullable ServiceType respondingServiceType, String message, @Nullable Throwable cause) {
        return new RestException(
                restUrlResolver,
                respondingServiceType,
                MessageFormat.format(MESSAGE, restUrlResolver.getURL(), message),
                cause
        );
    }
}
