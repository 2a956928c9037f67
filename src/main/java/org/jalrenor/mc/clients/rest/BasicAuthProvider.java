/*
 * Source of basic-auth credentials, with a shared no-auth constant available.
 */
package org.jalrenor.mc.clients.rest;

public interface BasicAuthProvider {

    BasicAuthProvider NO_AUTH = new DefaultBasicAuthProvider("", "");

    String getUsername();
    String getPassword();
}
