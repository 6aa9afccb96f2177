package mule.Demo.connectors.internal;

/**
 * The time unit of CircuitbreakerCheck's durations, named as convertToMilliseconds reads them.
 */
public enum ExtValueProvider {
  Miliseconds, Seconds, Minutes, Hours, Days
}
