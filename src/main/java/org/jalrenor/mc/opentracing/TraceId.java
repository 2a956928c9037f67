// Stand-in for the platform's opentracing module: only what the REST client calls.
package org.jalrenor.mc.opentracing;

import lombok.Value;

import org.slf4j.MDC;

/**
 * The id of a trace, which can be put in the SLF4J MDC under {@value #MDC_KEY}.
 */
@Value
public class TraceId {
    private static final String MDC_KEY = "traceId";

    String value;

    /**
     * Puts this id in the MDC of the current thread until the returned object closes.
     */
    public ClosableMdc installInMdc() {
        MDC.put(MDC_KEY, value);
        return () -> MDC.remove(MDC_KEY);
    }

    @FunctionalInterface
    public interface ClosableMdc extends AutoCloseable {
        @Override
        void close();
    }
}
