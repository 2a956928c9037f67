// Stand-in for the platform's opentracing module: only what the REST client calls.
package org.jalrenor.mc.opentracing;

import io.opentracing.Span;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

/**
 * Starts and reads spans on the OpenTracing tracer that the caller hands in.
 */
@RequiredArgsConstructor
public class Tracer {
    private static final String UBER_TRACE_ID_HEADER = "uber-trace-id";

    private final io.opentracing.Tracer tracer;

    /**
     * Where no span is active, starts a span of that name and keeps it active until the scope closes, which finishes it;
     * where one is active, the scope stands for that span and closing it changes nothing.
     */
    public Scope startSpanIfNeeded(String spanName) {
        Span activeSpan = tracer.activeSpan();
        if (activeSpan != null) {
            return new Scope(new TraceId(activeSpan.context().toTraceId()), () -> { });
        }
        Span span = tracer.buildSpan(spanName).start();
        io.opentracing.Scope activation = tracer.activateSpan(span);
        return new Scope(new TraceId(span.context().toTraceId()), () -> {
            activation.close();
            span.finish();
        });
    }

    /**
     * @return the active span's context as the value of the {@code uber-trace-id} header, null where no span is active
     */
    @Nullable
    public String getUberTraceIdOfActiveSpan() {
        Span activeSpan = tracer.activeSpan();
        if (activeSpan == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        tracer.inject(activeSpan.context(), Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers));
        return headers.get(UBER_TRACE_ID_HEADER);
    }
}
