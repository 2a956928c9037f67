/*
 * Request filter that stamps each outgoing request with the service identifier header and, when a
 * span is active, the current trace id. The headers are changed in place, and the same context
 * object is returned.
 */
package org.jalrenor.mc.clients.rest;

import io.netty.handler.codec.http.HttpHeaders;

import lombok.RequiredArgsConstructor;

import org.asynchttpclient.filter.FilterContext;
import org.asynchttpclient.filter.RequestFilter;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.ServiceId;

@RequiredArgsConstructor
final class AddJfmcHeadersRequestFilter implements RequestFilter {
    private final ServiceId serviceId;
    private final Tracer tracer;

    @Override
    public <T> FilterContext<T> filter(FilterContext<T> filterContext) {
        HttpHeaders headers = filterContext.getRequest().getHeaders();
        headers.add("X-JFrog-Service-Id", serviceId.getFormattedString());
        String uberTraceId = tracer.getUberTraceIdOfActiveSpan();
        // When there is no active span the tracer gives null, and the trace header is left out
        // rather than sent empty.
        if (uberTraceId != null) {
            headers.add("uber-trace-id", uberTraceId);
        }
        return filterContext;
    }
}
