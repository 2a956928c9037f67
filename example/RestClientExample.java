/*
 * Sets up tracing that samples every span and keeps it in memory, then an async REST executor
 * wrapped by a retrying one. Next it issues a GET for each command-line URL in turn and prints the
 * deserialized body, or the error's type and message. Last it closes the async executor.
 */
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.InMemoryReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

import java.io.Closeable;
import java.util.concurrent.CompletionException;

import org.jalrenor.mc.clients.rest.HttpErrorMessageDeserializer;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestExecutors;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.rest.Urls;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.ServiceId;

/**
 * Calls each URL on the command line with a GET, as a caller of the library does, and prints what came back.
 */
public class RestClientExample {

    public static void main(String[] args) throws Exception {
        JaegerTracer jaegerTracer = new JaegerTracer.Builder("rest-client-example")
                .withReporter(new InMemoryReporter())
                .withSampler(new ConstSampler(true))
                .build();
        // ServiceId.of splits at the '@' and requires a known code before it, here jfmc for
        // MISSION_CONTROL; otherwise it throws IllegalArgumentException before any call is made.
        RestExecutor asyncExecutor = RestExecutors.async(
                "rest-client-example/1.0",
                Timeouts.builder().connectionTimeout(2_000).socketTimeout(5_000).build(),
                ServiceId.of("jfmc@01example0000000000000000"),
                false,
                new Tracer(jaegerTracer),
                new HttpErrorMessageDeserializer(),
                EnvironmentProvider.getInstance().getNodeProperties());
        // The predicate passed to the wrapper accepts only UnreachableException errors that are
        // not 404s.
        RestExecutor executor = RestExecutors.retrying(asyncExecutor, 2, 1,
                error -> error instanceof UnreachableException && !((UnreachableException) error).is404());

        for (String url : args) {
            RestCall<String> call = RestCall.<String>builder()
                    .httpMethod(RestCall.Method.GET)
                    .restUrlResolver(() -> Urls.newUrl(url))
                    .deserializer(response -> "service " + response.getRespondingServiceType() + ": " + response.getResponseBody())
                    .build();
            try {
                // join blocks until the call completes, so the URLs are fetched one after another;
                // a failure surfaces as CompletionException.
                System.out.println(url + " -> " + executor.execute(call).join());
            } catch (CompletionException e) {
                // CompletionException wraps the executor's failure, so the cause holds the actual
                // error.
                RestException error = (RestException) e.getCause();
                System.out.println(url + " -> " + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        }
        ((Closeable) asyncExecutor).close();
    }
}
