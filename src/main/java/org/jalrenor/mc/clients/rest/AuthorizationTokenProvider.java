package org.jalrenor.mc.clients.rest;

import java.util.Optional;

@FunctionalInterface
public interface AuthorizationTokenProvider {
    /**
     * NO_AUTH always yields an empty Optional, meaning no token is available.
     */
    AuthorizationTokenProvider NO_AUTH = Optional::empty;
    /**
     * Returns an authorization token which authorizes the current service when accessing another service.
     *
     * @return an authorization token
     */
    Optional<AuthorizationToken> getToken();
}
