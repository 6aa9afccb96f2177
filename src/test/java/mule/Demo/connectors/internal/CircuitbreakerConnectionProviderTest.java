/*
 * Checks the provider without a running Mule runtime by finding it through the extension's
 * annotations. The test connects, confirms that the new connection has an id and validates it,
 * then disconnects.
 */
package mule.Demo.connectors.internal;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

class CircuitbreakerConnectionProviderTest {

  @Test
  @SuppressWarnings("unchecked")
  void theConfigurationsProviderConnectsValidatesAndDisconnects() throws Exception {
    // This takes only the first configuration and, below, its first provider. That provider class
    // needs a public no-argument constructor.
    Class<?> configuration = CircuitbreakerExtension.class.getAnnotation(Configurations.class).value()[0];
    ConnectionProvider<CircuitbreakerConnection> provider = (ConnectionProvider<CircuitbreakerConnection>) configuration
        .getAnnotation(ConnectionProviders.class).value()[0].getConstructor().newInstance();
    CircuitbreakerConnection connection = provider.connect();
    assertNotNull(connection.getId());
    assertTrue(provider.validate(connection).isValid());
    // The test passes if disconnect throws nothing, and nothing is checked after it.
    provider.disconnect(connection);
  }
}
