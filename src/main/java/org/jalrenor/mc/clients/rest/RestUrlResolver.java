/*
 * Supplies a call's URL, which the exceptions use to name the endpoint that failed.
 */
package org.jalrenor.mc.clients.rest;

import java.net.URL;

public interface RestUrlResolver {
    URL getURL();
}
