package org.jalrenor.mc.clients.rest;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * An HTTP proxy; its host may be given with or without a scheme.
 */
@Value
public class Proxy {
    String host;
    int port;
    @Nullable
    String username;
    @Nullable
    String password;
}
