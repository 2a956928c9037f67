/*
 * Builds the message from the status code, adding the reason phrase when it is not blank. For
 * example, 404 with "Not Found" gives "404 Not Found", and a blank phrase gives just "404".
 */
package org.jalrenor.mc.clients.rest;

import org.asynchttpclient.Response;
import org.jalrenor.mc.common.util.StringUtils;

public class HttpErrorMessageDeserializer implements ErrorMessageDeserializer {
    @Override
    public String read(Response response) {
        String reasonPhrase = response.getStatusText();
        return String.format("%d%s", response.getStatusCode(), StringUtils.isNotBlank(reasonPhrase) ? " " + reasonPhrase : "");
    }
}
