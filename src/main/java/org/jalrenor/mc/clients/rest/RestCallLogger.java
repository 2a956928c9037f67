/*
 * Writes one audit entry per outgoing call to a fixed logger name, with the details carried as MDC
 * fields around an empty message. The instance is built when the call starts and captures the
 * start time. Either log overload then records the elapsed milliseconds. For a response it records
 * the HTTP status code and text; for a failure it records the exception's class name and message.
 */
package org.jalrenor.mc.clients.rest;

import java.net.URL;

import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RestCallLogger {

    private static final String KEY_METHOD = "out.req.method";
    private static final String KEY_URL = "out.req.url";
    private static final String KEY_STATUS = "out.req.status";
    private static final String KEY_MESSAGE = "out.req.message";
    private static final String KEY_DURATION = "out.req.duration";

    private static final Logger log = LoggerFactory.getLogger("org.jalrenor.mc.clients.rest.audit.request");

    private final long start;
    private final RestCall.Method httpMethod;
    private final URL callUrl;

    /**
     * Stays -1 until a log method runs; each run overwrites it with the milliseconds since
     * construction.
     */
    private long duration;

    public RestCallLogger(RestCall.Method httpMethod, URL callUrl) {
        this.httpMethod = httpMethod;
        this.callUrl = callUrl;
        this.start = System.currentTimeMillis();
        this.duration = -1;
    }

    public void log(Response response) {
        duration = System.currentTimeMillis() - start;
        String status = String.valueOf(response.getStatusCode());
        String statusText = response.getStatusText();
        log(status, statusText);
    }

    public void log(Throwable error) {
        duration = System.currentTimeMillis() - start;
        // For example, a connect failure is recorded with status java.net.ConnectException and the
        // exception message as its text.
        String status = error.getClass().getName();
        String statusText = error.getMessage();
        log(status, statusText);
    }

    private void log(String status, String statusText) {
        try {
            MDC.put(KEY_METHOD, httpMethod.getValue());
            MDC.put(KEY_URL, callUrl.toString());
            MDC.put(KEY_DURATION, String.valueOf(duration));
            MDC.put(KEY_STATUS, status);
            MDC.put(KEY_MESSAGE, statusText);

            // The message itself is empty, so everything worth reading sits in the five MDC keys
            // set just above.
            log.info("");
        } finally {
            MDC.remove(KEY_METHOD);
            MDC.remove(KEY_URL);
            MDC.remove(KEY_DURATION);
            MDC.remove(KEY_STATUS);
            MDC.remove(KEY_MESSAGE);
        }
    }
}
