/*
 * Supplies the proxy to route through, or empty when none applies.
 */
package org.jalrenor.mc.clients.rest;

import java.util.Optional;

public interface ProxyProvider {
    Optional<Proxy> getProxy();
}
