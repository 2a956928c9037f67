/*
 * Normalizes whatever an async call failed with into a RestException. It unwraps a
 * CompletionException once, then maps a connect failure to UnreachableException, reuses an
 * existing RestException, and wraps anything else in a generic RestException. The calling thread's
 * stack is then appended below a separator frame, so the trace shows where the call was made as
 * well as where it failed on the I/O thread.
 */
package org.jalrenor.mc.clients.rest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestExceptionMapper {

    private static final StackTraceElement ORIGINAL_STACK_TRACE_ELEMENT_SEPARATOR = new StackTraceElement(
            "........ Original thread stack ........",
            "original call",
            "",
            0
    );


    public RestException map(
            Throwable throwable,
            RestUrlResolver restUrlResolver,
            StackTraceElement[] originalStackTrace
    ) {
        // Only one level is unwrapped; if that cause is null, the final branch builds a
        // RestException with a null cause.
        if (throwable instanceof CompletionException) {
            throwable = throwable.getCause();
        }

        RestException restException;
        if (throwable instanceof ConnectException) {
            restException = new UnreachableException(restUrlResolver, throwable.getMessage(), throwable, false);
        } else if (throwable instanceof RestException) {  //UnreachableException, ForbiddenException.
            // Kept as it is, with its own message and service type.
            restException = (RestException) throwable;
        } else {
            // No responding service type is known at this point, so it is null.
            restException = new RestException(
                    restUrlResolver,
                    null,
                    String.format("Unexpected exception while performing rest call on %s", restUrlResolver.getURL()),
                    throwable
            );
        }
        addOriginalThreadStack(restException, originalStackTrace);
        return restException;
    }

    private void addOriginalThreadStack(Throwable throwable, StackTraceElement[] originalStackTrace) {
        try {
            List<StackTraceElement> fullStackTrace = new ArrayList<>(Arrays.asList(throwable.getStackTrace()));
            // Keeps repeated mapping from piling up copies. A 5-frame exception augmented with a
            // 10-frame stack has 16 frames; mapping it again finds the separator at index 5, cuts
            // back to 5 and re-appends, giving 16 frames rather than 27. indexOf finds the
            // separator because StackTraceElement compares by field values.
            int previouslyAugmentedElementIndex = fullStackTrace.indexOf(ORIGINAL_STACK_TRACE_ELEMENT_SEPARATOR);
            if (previouslyAugmentedElementIndex != -1) {
                fullStackTrace = fullStackTrace.subList(0, previouslyAugmentedElementIndex);
            }
            fullStackTrace.add(ORIGINAL_STACK_TRACE_ELEMENT_SEPARATOR);
            fullStackTrace.addAll(Arrays.asList(originalStackTrace));
            throwable.setStackTrace(fullStackTrace.toArray(new StackTraceElement[0]));
        } catch (Exception e) {
            log.trace("Error while trying to augment exception with original thread stack", e);
        }
    }
}
