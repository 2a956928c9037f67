/*
 * Unchecked exception for client problems that cannot be recovered from.
 */
package org.jalrenor.mc.clients.rest;

/**
 * An unrecoverable problem was detected in the client.
 */
public class UnrecoverableClientException extends RuntimeException {

  public UnrecoverableClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public UnrecoverableClientException(Throwable cause) {
    // Copies the cause's message, so a null cause throws NullPointerException here.
    super(cause.getMessage(), cause);
  }

  public UnrecoverableClientException(String message) {
    super(message);
  }
}
