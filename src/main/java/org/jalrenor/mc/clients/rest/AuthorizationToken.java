package org.jalrenor.mc.clients.rest;

import lombok.Value;

/**
 * A token that authorizes this service towards another one, sent as {@code Authorization: Bearer <value>}.
 */
@Value
public class AuthorizationToken {
    String value;
}
