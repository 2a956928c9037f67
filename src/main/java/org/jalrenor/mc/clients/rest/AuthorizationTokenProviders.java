/*
 * Chooses which token provider applies to a given rest call.
 */
package org.jalrenor.mc.clients.rest;

public interface AuthorizationTokenProviders {
    AuthorizationTokenProvider getAuthorizationTokenProvider(RestCall<?> restCall);
}
