/*
 * Netty handler that writes wire-level logs of traffic to the "org.apache.http.wire" logger at
 * DEBUG. Reads and writes are logged whenever that level is enabled, line by line with a request
 * ID prefix and ">>" or "<<" direction marks; channel lifecycle and outbound operations are logged
 * only when logAsyncInternals is also set. Each log call runs with the channel's remote address in
 * the MDC. A handler keeps its own current request ID, drawn from a counter that is either
 * process-wide or supplied, and takes a new one on the first write after a read, so a request and
 * its response share one ID.
 */
package org.jalrenor.mc.clients.rest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.StringUtil;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

@Slf4j
class WireLogChannelHandler extends LoggingHandler {

  /**
   * Shared by every handler built with the public constructor, so their IDs do not repeat across
   * channels.
   */
  private static final AtomicLong STATIC_REQUEST_COUNTER = new AtomicLong(0);

  // Request counter that may be shared between handlers
  private final AtomicLong requestCounter;
  /**
   * Gates only the lifecycle and outbound-operation logs; data reads and writes are logged
   * regardless.
   */
  private final boolean logAsyncInternals;
  /**
   * ID of the current exchange; wasReading starts true so the very first write takes a fresh ID.
   */
  private long requestId = 0;
  // Set to true when a read has been received, so the next write starts a new request ID
  private boolean wasReading = true;


  WireLogChannelHandler(AtomicLong requestCounter, boolean logAsyncInternals) {
    // Sets the logger name and DEBUG level, which LoggingHandler exposes as logger and
    // internalLevel, used by every override here.
    super("org.apache.http.wire", LogLevel.DEBUG);
    this.requestCounter = requestCounter;
    this.logAsyncInternals = logAsyncInternals;
  }

  public WireLogChannelHandler(boolean logAsyncInternals) {
    this(STATIC_REQUEST_COUNTER, logAsyncInternals);
  }

  @Override
  public void channelRegistered(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      // Uses LoggingHandler's event-only format, not the three-argument override below.
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "REGISTERED")));
    }
    // Forwarding happens whether or not anything was logged; each override here ends by passing
    // the event or operation on, or the pipeline would stop at this handler.
    ctx.fireChannelRegistered();
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "UNREGISTERED")));
    }
    ctx.fireChannelUnregistered();
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "ACTIVE")));
    }
    ctx.fireChannelActive();
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "INACTIVE")));
    }
    ctx.fireChannelInactive();
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      // The cause is given both to the message and as the throwable, so its stack trace is logged
      // too.
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "EXCEPTION", cause), cause));
    }
    ctx.fireExceptionCaught(cause);
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "USER_EVENT", evt)));
    }
    ctx.fireUserEventTriggered(evt);
  }

  @Override
  public void bind(ChannelHandlerContext ctx, SocketAddress localAddress, ChannelPromise promise) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "BIND", localAddress)));
    }
    ctx.bind(localAddress, promise);
  }

  @Override
  public void connect(
      ChannelHandlerContext ctx, SocketAddress remoteAddress,
      SocketAddress localAddress, ChannelPromise promise) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "CONNECT", remoteAddress, localAddress)));
    }
    ctx.connect(remoteAddress, localAddress, promise);
  }

  @Override
  public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "DISCONNECT")));
    }
    ctx.disconnect(promise);
  }

  @Override
  public void close(ChannelHandlerContext ctx, ChannelPromise promise) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "CLOSE")));
    }
    ctx.close(promise);
  }

  @Override
  public void deregister(ChannelHandlerContext ctx, ChannelPromise promise) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "DEREGISTER")));
    }
    ctx.deregister(promise);
  }

  /**
   * Intercepts ChannelHandler.channelReadComplete().
   */
  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "READ COMPLETE")));
    }
    ctx.fireChannelReadComplete();
  }

  /**
   * Intercepts ChannelHandler.channelWritabilityChanged().
   */
  @Override
  public void channelWritabilityChanged(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "WRITABILITY CHANGED")));
    }
    ctx.fireChannelWritabilityChanged();
  }

  /**
   * Intercepts ChannelOutboundHandler.flush().
   */
  @Override
  public void flush(ChannelHandlerContext ctx) {
    if (logAsyncInternals && logger.isEnabled(internalLevel)) {
      wrapWithMdc(ctx, () -> logger.log(internalLevel, format(ctx, "FLUSH")));
    }
    ctx.flush();
  }

  /**
   * Intercepts ChannelHandler.channelRead().
   */
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // Data logging depends only on the level, not on logAsyncInternals.
    if (logger.isEnabled(internalLevel)) {
      logRxMessage(ctx, msg);
    }
    ctx.fireChannelRead(msg);
  }

  /**
   * Intercepts ChannelOutboundHandler.write().
   */
  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
    if (logger.isEnabled(internalLevel)) {
      logTxMessage(ctx, msg);
    }
    ctx.write(msg, promise);
  }

  private void logRxMessage(
      ChannelHandlerContext ctx,
      Object arg) {

    // Passing the message object routes it through the format override below.
    String message = format(ctx, "READ", arg);

    // We want the ID of entire pair
    wasReading = true;
    // A read keeps the ID of the preceding write; setting wasReading makes the next write begin a
    // new exchange.
    logHttpMessage(ctx, message, false);
  }

  private void logTxMessage(
      ChannelHandlerContext ctx,
      Object arg) {

    String message = format(ctx, "WRITE", arg);

    if (wasReading) {
      // With the counter at 7, this exchange gets 7 and the counter becomes 8; later writes before
      // any read, such as a body after headers, stay on 7.
      requestId = requestCounter.getAndIncrement();
      // reset possibly over MAX_LONG counter.
      if (requestCounter.get() < 0) {
        // getAndIncrement at Long.MAX_VALUE hands out that value once and leaves the counter
        // negative, so it is reset and the next ID is 0.
        requestCounter.set(0);
      }
      wasReading = false;
    }

    logHttpMessage(ctx, message, true);
  }

  private void logHttpMessage(
      ChannelHandlerContext ctx,
      String message,
      boolean tx) {
    // Each line of a multi-line message gets its own prefix, such as "async-http-outgoing-7 >> "
    // followed by the line.
    wrapWithMdc(ctx, () -> {
      final String reqId = getRequestIdAsString();
      // The message may span several lines; log each line with the request prefix
      Arrays.stream(message.split("\n"))
          .forEach(logMessageLine -> logger
              .log(internalLevel, reqId + (tx ? " >> " : " << ") + logMessageLine));

    });
  }

  @Override
  protected String format(ChannelHandlerContext ctx, String eventName, Object arg) {
    // Data messages are rendered as their content alone, dropping the channel and event name that
    // LoggingHandler's own format adds; other objects fall back to that format.
    if (arg instanceof ByteBuf) {
      return formatByteBuf((ByteBuf) arg);
    }
    else if (arg instanceof HttpRequest) {
      // Checked before the generic holder branch so a full request keeps its request line and
      // headers; a full response, not being an HttpRequest, shows only its body.
      return arg + (arg instanceof ByteBufHolder ? StringUtil.NEWLINE + formatByteBuf(((ByteBufHolder) arg).content()) : "");
    }
    else if (arg instanceof ByteBufHolder) {
      return formatByteBuf(((ByteBufHolder) arg).content());
    }
    else {
      return super.format(ctx, eventName, arg);
    }
  }

  private static String formatByteBuf(ByteBuf msg) {
    int length = msg.readableBytes();
    if (length == 0) {
      // An empty buffer logs as just the prefix and direction mark.
      return "";
    }
    else {

      final StringBuilder buf = new StringBuilder(length);
      dumpByteBuffer(buf, msg);
      return buf.toString();

    }
  }

  private static void dumpByteBuffer(StringBuilder dump, final ByteBuf buf) {
    // UTF-8 text is read by absolute index, so the reader index does not move and the buffer
    // reaches the next handler unchanged; non-text content becomes a hex dump.
    if (ByteBufUtil.isText(buf, StandardCharsets.UTF_8)) {
      final int start = buf.readerIndex();
      String content = buf.getCharSequence(start, buf.readableBytes(), StandardCharsets.UTF_8).toString();
      // CR is replaced first, so "a\r\nb" becomes "a[\r][\n]", a real newline, then "b", and
      // logHttpMessage splits it into two lines.
      content = content.replace("\r", "[\\r]")
          .replace("\n", "[\\n]\n");
      dump.append(content);
    }
    else {
      ByteBufUtil.appendPrettyHexDump(dump, buf);
    }
  }

  private String getRequestIdAsString() {
    return "async-http-outgoing-" + requestId;
  }

  private void wrapWithMdc(ChannelHandlerContext ctx, Runnable runnable) {
    try {
      // the remote address is not set before the channel connects
      MDC.put("req.remoteHost", String.valueOf(ctx.channel().remoteAddress()));
      runnable.run();
    } finally {
      // Removed in finally so the key does not stay on the event-loop thread for later tasks, even
      // if logging throws.
      MDC.remove("req.remoteHost");
    }
  }
}
