/*
 * Exception for a request-timeout response. The message puts the resolver's URL before "responded
 * with Request Timeout:" and the given detail, and the service type and cause may be null.
 */
package org.jalrenor.mc.clients.rest;

import java.text.MessageFormat;

import javax.annotation.Nullable;

import org.jalrenor.primitives.ServiceType;

public class HttpTimeoutException extends RestException {

    private static final String MESSAGE = "{0} responded with Request Timeout: {1}";

    public HttpTimeoutException(RestUrlResolver restUrlResolver, @Nullable ServiceType respondingServiceType, String message, @Nullable Throwable cause) {
        super(restUrlResolver, respondingServiceType, MessageFormat.format(MESSAGE, restUrlResolver.getURL().toString(), message), cause);
    }
}
