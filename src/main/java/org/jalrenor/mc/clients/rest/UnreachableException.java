/*
 * RestException for a URL that could not be reached, whose message combines the resolver's URL and
 * a detail text, plus a flag telling whether the failure was a 404.
 */
package org.jalrenor.mc.clients.rest;

import java.text.MessageFormat;

import javax.annotation.Nullable;

import lombok.Getter;

import org.jalrenor.primitives.ServiceType;

public class UnreachableException extends RestException {

  private static final String MESSAGE = "Unreachable rest url {0}: {1}";

  @Getter
  private boolean is404 = false;

  public UnreachableException(RestUrlResolver restUrlResolver, String message, @Nullable Throwable cause, boolean is404) {
    // Delegates with a null responding service type.
    this(restUrlResolver, null, message, cause, is404);
  }

  public UnreachableException(RestUrlResolver restUrlResolver, ServiceType respondingServiceType, String message, @Nullable Throwable cause, boolean is404) {
    // The URL fills placeholder {0} and the detail {1} of MESSAGE; the arguments are inserted as
    // values, not parsed as patterns.
    super(restUrlResolver, respondingServiceType, MessageFormat.format(MESSAGE, restUrlResolver.getURL().toString(), message), cause);
    this.is404 = is404;
  }

}
