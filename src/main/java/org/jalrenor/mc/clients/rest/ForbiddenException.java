/*
 * Exception for a 403 response. Its message is formatted from the resolver's URL and the given
 * detail, for example "Forbidden rest call on <url>: <detail>". The responding service type and
 * cause may be null.
 */
package org.jalrenor.mc.clients.rest;

import java.text.MessageFormat;

import javax.annotation.Nullable;

import org.jalrenor.primitives.ServiceType;

/**
 * Rest call failed with forbidden (403).
 */
public class ForbiddenException extends RestException {

    private static final String MESSAGE = "Forbidden rest call on {0}: {1}";

    public ForbiddenException(RestUrlResolver restUrlResolver, @Nullable ServiceType respondingServiceType, String message, @Nullable Throwable cause) {
        super(restUrlResolver, respondingServiceType, MessageFormat.format(MESSAGE, restUrlResolver.getURL().toString(), message), cause);
    }
}
