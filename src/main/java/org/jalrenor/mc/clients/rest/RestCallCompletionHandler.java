/*
 * Connects async-http-client events to a RestCallback, and installs the call's trace id in the MDC
 * while it handles each completed response, body chunk and failure. Each completed response is
 * logged first. A 2xx response is then deserialized, along with the responding service type read
 * from its headers, and handed to onSuccess. Any other status is routed by its code to one of the
 * callback's status methods. A failure goes through the shared mapper, which turns it into a
 * RestException carrying the creator thread's stack, before it reaches onError.
 */
package org.jalrenor.mc.clients.rest;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpStatusClass;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.Response;
import org.jalrenor.mc.opentracing.TraceId;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class RestCallCompletionHandler<T> extends AsyncCompletionHandler<T> {

    /**
     * Shared by all instances: map only reads its arguments and a constant separator, so no
     * per-call state is held here.
     */
    private static final RestExceptionMapper REST_EXCEPTION_MAPPER = new RestExceptionMapper();

    private final RestDeserializer<T> deserializer;
    private final RestCallback<T> callback;
    private final ErrorMessageDeserializer errorMessageDeserializer;
    private final RestUrlResolver restUrlResolver;
    private final ServiceTypeHeaderExtractor serviceTypeHeaderExtractor;
    // Stack of the thread that created the call, appended to exceptions raised later on the I/O thread
    private final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    private final RestCallLogger restCallLogger;
    private final TraceId traceId;

    /**
     * Package-private shortcut that supplies a new ServiceTypeHeaderExtractor. Lombok's all-args
     * constructor leaves out stackTrace because that final field is initialized inline, so its
     * parameters follow the remaining fields in declaration order.
     */
    RestCallCompletionHandler(
            RestDeserializer<T> deserializer,
            RestCallback<T> callback,
            ErrorMessageDeserializer errorMessageDeserializer,
            RestUrlResolver restUrlResolver,
            RestCallLogger restCallLogger,
            TraceId traceId
    ) {
        this(
                deserializer,
                callback,
                errorMessageDeserializer,
                restUrlResolver,
                new ServiceTypeHeaderExtractor(),
                restCallLogger,
                traceId
        );
    }

    @Override
    public T onCompleted(Response response) throws Exception {
        try (TraceId.ClosableMdc ignored = traceId.installInMdc()) {
            restCallLogger.log(response);
            // SUCCESS covers 200 to 299, so a 204 also reaches the deserializer, which must then
            // cope with an empty body, as noContent does.
            if (HttpStatusClass.SUCCESS.contains(response.getStatusCode())) {
                ServiceType respondingServiceType = serviceTypeHeaderExtractor.extractServiceType(response.getHeaders());
                T model = deserializer.read(new RestCallResponse(response, respondingServiceType));
                callback.onSuccess(model);
                return model;
            }

            int httpStatusCode = response.getStatusCode();
            String errorMessage = errorMessageDeserializer.read(response);
            ServiceType respondingServiceType = serviceTypeHeaderExtractor.extractServiceType(response.getHeaders());

            // 401 and 403 share one hook, while 404 and 408 each have their own; any other non-2xx
            // status, such as 302 or 503, goes to onUnexpectedStatus. The callback's default hooks
            // throw, so the exception then leaves onCompleted instead of returning.
            if (HttpResponseStatus.FORBIDDEN.code() == httpStatusCode
                    || HttpResponseStatus.UNAUTHORIZED.code() == httpStatusCode) {
                callback.onForbiddenOrUnauthorizedStatus(restUrlResolver, respondingServiceType, errorMessage);
            } else if (HttpResponseStatus.NOT_FOUND.code() == httpStatusCode) {
                callback.onNotFoundStatus(restUrlResolver, respondingServiceType, errorMessage);
            } else if (HttpResponseStatus.REQUEST_TIMEOUT.code() == httpStatusCode) {
                callback.onTimeoutStatus(restUrlResolver, respondingServiceType, errorMessage);
            } else {
                callback.onUnexpectedStatus(restUrlResolver, respondingServiceType, errorMessage);
            }
            // Reached only when the chosen status hook returned normally, and the call's result is
            // then null.
            return null;
        }
    }

    @Override
    public final AsyncHandler.State onBodyPartReceived(HttpResponseBodyPart content) throws Exception {
        try (TraceId.ClosableMdc ignored = traceId.installInMdc()) {
            // On true, the base handler accumulates the part into the Response. Returning CONTINUE
            // directly keeps reading but drops those bytes, so the body read later lacks them.
            if (callback.onBodyPartReceived(restUrlResolver, content.getBodyPartBytes())) {
                return super.onBodyPartReceived(content);
            }
            return AsyncHandler.State.CONTINUE;
        }
    }


    @Override
    public final void onThrowable(Throwable throwable) {
        try (TraceId.ClosableMdc ignored = traceId.installInMdc()) {
            RestException restException = REST_EXCEPTION_MAPPER.map(throwable, restUrlResolver, stackTrace);
            // A throwable that is already a RestException, for example one thrown by a default
            // status hook after log(Response), is passed on without another log entry. Any other
            // throwable, such as a connect failure, is logged here under its class name.
            if (!(throwable instanceof RestException)) {
                restCallLogger.log(restException);
            }
            callback.onError(restException);
        }
    }

}
