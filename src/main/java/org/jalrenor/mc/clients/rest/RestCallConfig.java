/*
 * Mutable, builder-made set of optional per-call settings: a read timeout, a proxy provider and an
 * authorization token provider, any of which may be null.
 */
package org.jalrenor.mc.clients.rest;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class RestCallConfig {
    @Nullable
    Integer readTimeout;
    @Nullable
    ProxyProvider proxyProvider;
    @Nullable
    AuthorizationTokenProvider authorizationTokenProvider;
}
