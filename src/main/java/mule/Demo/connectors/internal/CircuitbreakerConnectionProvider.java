/*
 * Creates, checks and closes CircuitbreakerConnection objects for the configuration, and each
 * connection's only state is its id.
 */
package mule.Demo.connectors.internal;

import java.util.UUID;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;

/**
 * The connection provider of CircuitbreakerConfiguration. Each connection only carries an id of its own.
 */
public class CircuitbreakerConnectionProvider implements ConnectionProvider<CircuitbreakerConnection> {

  @Override
  public CircuitbreakerConnection connect() {
    // Each connect draws a new random UUID, so no two connections share an id.
    return new CircuitbreakerConnection(UUID.randomUUID().toString());
  }

  @Override
  public void disconnect(CircuitbreakerConnection connection) {
    connection.invalidate();
  }

  @Override
  public ConnectionValidationResult validate(CircuitbreakerConnection connection) {
    // Validation never inspects the connection and reports success even after disconnect has
    // invalidated it.
    return ConnectionValidationResult.success();
  }
}
