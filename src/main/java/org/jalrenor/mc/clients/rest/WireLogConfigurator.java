package org.jalrenor.mc.clients.rest;

import io.netty.channel.Channel;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Puts a {@link WireLogChannelHandler} at the head of each new channel's pipeline, so the bytes sent and received are
 * logged on {@code org.apache.http.wire}.
 */
@RequiredArgsConstructor
final class WireLogConfigurator implements Consumer<Channel> {
    private final boolean logAsyncInternals;

    @Override
    public void accept(Channel channel) {
        channel.pipeline().addFirst("wireLog", new WireLogChannelHandler(logAsyncInternals));
    }
}
