/*
 * Read-only view handed to deserializers. It exposes the status, headers and body of the
 * underlying response, together with the service type that the completion handler extracted from
 * the response headers.
 */
package org.jalrenor.mc.clients.rest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.asynchttpclient.Response;
import org.jalrenor.primitives.ServiceType;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class RestCallResponse {
    private final Response response;
    private final ServiceType respondingServiceType;

    public InputStream getResponseBodyAsStream() {
        return response.getResponseBodyAsStream();
    }

    /**
     * Always decodes as UTF-8, whatever charset the response declares.
     */
    public String getResponseBody() {
        return response.getResponseBody(StandardCharsets.UTF_8);
    }

    public int getStatusCode() {
        return response.getStatusCode();
    }

    public String getHeader(String headerName) {
        return response.getHeader(headerName);
    }

    public ServiceType getRespondingServiceType() {
        return respondingServiceType;
    }
}
