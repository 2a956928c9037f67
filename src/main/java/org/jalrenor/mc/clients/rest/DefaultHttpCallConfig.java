/*
 * Immutable value holding the read timeout, proxy provider and per-call token-provider selection.
 */
package org.jalrenor.mc.clients.rest;

import lombok.Data;

@Data
final class DefaultHttpCallConfig {
    private final int readTimeout;
    private final ProxyProvider proxyProvider;
    private final AuthorizationTokenProviders authorizationTokenProviders;
}
