/*
 * Turns a RestCallResponse into the call's result model, and may throw.
 */
package org.jalrenor.mc.clients.rest;

@FunctionalInterface
public interface RestDeserializer<T> {
    /**
     * Every response, including one with an empty body, reads as null.
     */
    static <T> RestDeserializer<T> noContent() {
        return response -> null;
    }

    T read(RestCallResponse response) throws Exception;
}
