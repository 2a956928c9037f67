// Stand-in for the platform's opentracing module: only what the REST client calls.
package org.jalrenor.mc.opentracing;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The span that {@link Tracer#startSpanIfNeeded(String)} made active; closing it ends what that call started.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class Scope implements AutoCloseable {
    @Getter
    private final TraceId traceId;
    private final Runnable onClose;

    @Override
    public void close() {
        onClose.run();
    }
}
