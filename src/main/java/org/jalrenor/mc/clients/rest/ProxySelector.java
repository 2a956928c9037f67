/*
 * Gives the proxy provider to consult when setting up HTTP calls.
 */
package org.jalrenor.mc.clients.rest;

public interface ProxySelector {
    ProxyProvider getProxyProvider();
}
