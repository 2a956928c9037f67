/*
 * Turns an HTTP response into an error message string for exceptions.
 */
package org.jalrenor.mc.clients.rest;

import org.asynchttpclient.Response;

@FunctionalInterface
public interface ErrorMessageDeserializer {
    String read(Response response);
}
