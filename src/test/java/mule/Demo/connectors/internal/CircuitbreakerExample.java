/*
 * Runs one connector operation from the command line by finding the classes through reflection
 * over the extension's annotations. The first argument names the operation and the rest supply its
 * parameters by alias. The connection is opened and validated first, and it is disconnected even
 * when the call fails.
 */
package mule.Demo.connectors.internal;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;

/**
 * Stands in for the Mule runtime, which no registry here serves. It finds the configuration, its connection provider
 * and its operations through the extension's annotations, tests a connection, and calls one operation with
 * {@code Alias=value} arguments, e.g. {@code CircuitbreakerCheck Path=/tmp/cb Key=orders MaximumErrorCount=3
 * TimeUnit=Seconds OpenCircuitDuration=5 TimeToReset=60}.
 */
public final class CircuitbreakerExample {

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    Class<?> configuration = CircuitbreakerExtension.class.getAnnotation(Configurations.class).value()[0];
    ConnectionProvider<Object> provider = (ConnectionProvider<Object>) configuration
        .getAnnotation(ConnectionProviders.class).value()[0].getConstructor().newInstance();
    // Connecting happens before the try, so a connect that throws never reaches the disconnect in
    // finally.
    Object connection = provider.connect();
    try {
      System.out.println("connection valid: " + provider.validate(connection).isValid());
      Class<?> operationsClass = configuration.getAnnotation(Operations.class).value()[0];
      Method operation = null;
      // The loop does not stop at the first match, so if methods are overloaded the last one
      // getMethods lists wins.
      for (Method method : operationsClass.getMethods()) {
        if (method.getName().equals(args[0])) {
          operation = method;
        }
      }
      if (operation == null) {
        throw new IllegalArgumentException("no operation " + args[0]);
      }
      Map<String, String> given = new HashMap<>();
      for (int i = 1; i < args.length; i++) {
        // The limit of 2 keeps any later '=' inside the value, as in Path=a=b. Every argument
        // after the first must contain '=', or pair[1] does not exist.
        String[] pair = args[i].split("=", 2);
        given.put(pair[0], pair[1]);
      }
      Parameter[] parameters = operation.getParameters();
      Object[] values = new Object[parameters.length];
      for (int i = 0; i < parameters.length; i++) {
        // Every parameter must carry @Alias, because its value is the key looked up in the
        // arguments.
        String alias = parameters[i].getAnnotation(Alias.class).value();
        Optional optional = parameters[i].getAnnotation(Optional.class);
        // A given value always wins. An absent parameter falls back to its default only when it is
        // marked @Optional. A required one that is absent reads null and is rejected below.
        String value = given.containsKey(alias) || optional == null ? given.get(alias) : optional.defaultValue();
        if (value == null) {
          throw new IllegalArgumentException("missing parameter " + alias);
        }
        values[i] = convert(parameters[i].getType(), value);
      }
      // A new operations instance is made for each run, so the class needs a public no-argument
      // constructor.
      Object result = operation.invoke(operationsClass.getConstructor().newInstance(), values);
      // Void operations print "done", and all others print their result through string
      // concatenation.
      System.out.println(args[0] + (operation.getReturnType() == void.class ? " done" : " returned: " + result));
    } finally {
      provider.disconnect(connection);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Class<?> type, String value) {
    // Only long and enum types are converted, and any other parameter type receives the raw
    // string.
    if (type == long.class) {
      return Long.parseLong(value);
    }
    if (type.isEnum()) {
      // Matching is by exact, case-sensitive constant name, so TimeUnit=Seconds gives
      // ExtValueProvider.Seconds, while "seconds" throws IllegalArgumentException.
      return Enum.valueOf((Class<? extends Enum>) type, value);
    }
    return value;
  }
}
