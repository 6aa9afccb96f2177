/*
 * Holds the configId parameter set on a circuitbreaker configuration, and links that configuration
 * to the operations class and connection provider named in its annotations.
 */
package mule.Demo.connectors.internal;

import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Operations(CircuitbreakerOperations.class)
@ConnectionProviders(CircuitbreakerConnectionProvider.class)
public class CircuitbreakerConfiguration {

  @Parameter
  private String configId;

  public String getConfigId() {
    return configId;
  }
}
