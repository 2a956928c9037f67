/*
 * Immutable holder of three timeouts in milliseconds, built through a Lombok builder extended with
 * overloads that accept either an amount with a unit or a long millisecond count; each unit-based
 * setter converts through Duration and then calls the long form.
 */
package org.jalrenor.mc.clients.rest;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Timeouts {

  /** Socket timeout in milliseconds. */
  private final int socketTimeout;
  /** Connection timeout in milliseconds. */
  private final int connectionTimeout;
  /** Asynchronous request timeout in milliseconds. */
  private final int asyncTimeoutMillis;

  public static class TimeoutsBuilder {
    /**
     * For example 5 seconds becomes Duration 5000 ms and is stored as 5000; units with estimated
     * durations make Duration.of throw.
     */
    public TimeoutsBuilder connectionTimeout(int amount, TemporalUnit unit) {
      return connectionTimeout(Duration.of(amount, unit).toMillis());
    }

    public TimeoutsBuilder connectionTimeout(long millis) {
      // The long is narrowed to int, so only values up to Integer.MAX_VALUE keep their value.
      connectionTimeout = (int) millis;
      return this;
    }

    public TimeoutsBuilder socketTimeout(int amount, TemporalUnit unit) {
      return socketTimeout(Duration.of(amount, unit).toMillis());
    }

    public TimeoutsBuilder socketTimeout(long millis) {
      socketTimeout = (int) millis;
      return this;
    }

    public TimeoutsBuilder asyncTimeout(int amount, TemporalUnit unit) {
      return asyncTimeout(Duration.of(amount, unit).toMillis());
    }

    public TimeoutsBuilder asyncTimeout(long millis) {
      asyncTimeoutMillis = (int) millis;
      return this;
    }
  }

}
