/*
 * Immutable username and password pair offered as a basic-auth provider.
 */
package org.jalrenor.mc.clients.rest;

import lombok.Value;

@Value
public class DefaultBasicAuthProvider implements BasicAuthProvider {
    String username;
    String password;
}
