/*
 * Hook that receives a RestCall and returns the RestCall to use.
 */
package org.jalrenor.mc.clients.rest;

@FunctionalInterface
public interface RestCallAdapter {

    RestCall adapt(RestCall restCall);
}
