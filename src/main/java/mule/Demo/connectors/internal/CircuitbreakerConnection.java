/*
 * Holds an immutable id string as the connection; invalidate has an empty body.
 */
package mule.Demo.connectors.internal;

public final class CircuitbreakerConnection {

  private final String id;

  public CircuitbreakerConnection(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void invalidate() {
  }
}
