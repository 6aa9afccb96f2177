/*
 * Exercises CircuitbreakerOperations against a properties file in a per-test temporary folder: it
 * writes the stored value directly, calls an operation and reads the value back. Each key holds
 * seven pipe-separated fields: error count, error limit, open duration and reset time in
 * milliseconds, first and last error times, and state. Times are set relative to the current
 * clock, so each duration check falls on a known side of its threshold.
 */
package mule.Demo.connectors.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CircuitbreakerOperationsTest {

  /**
   * JUnit gives each test a new empty folder, so no store file exists until a test writes one.
   */
  @TempDir
  Path folder;

  private final CircuitbreakerOperations operations = new CircuitbreakerOperations();

  private Path file() {
    return folder.resolve("cb_value_store.properties");
  }

  private void store(String value) throws IOException {
    // ISO-8859-1 matches the encoding Properties.load uses for byte streams.
    Files.write(file(), ("orders=" + value + "\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  private String stored() throws IOException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file().toFile())) {
      properties.load(in);
    }
    // This is null when the file no longer holds the key.
    return properties.getProperty("orders");
  }

  private Map<String, String> check() {
    // Here the limit is 3 errors, and 5 and 60 seconds are stored as 5000 and 60000 ms.
    return operations.CircuitbreakerCheck(folder.toString(), "orders", 3, ExtValueProvider.Seconds, 5, 60);
  }

  private static long ago(long milliseconds) {
    return System.currentTimeMillis() - milliseconds;
  }

  @Test
  void checkCreatesTheKeyClosed() throws IOException {
    Map<String, String> response = check();
    assertEquals("closed", response.get("state"));
    assertEquals("created property for key: orders", response.get("response"));
    assertEquals("0|3|5000|60000|0|0|closed", stored());
  }

  @Test
  void incrementCountsAnErrorAndAnswersTheRemainingCount() throws IOException {
    store("0|3|5000|60000|0|0|closed");
    // The count goes from 0 to 1 against a limit of 3, which leaves 3 − 1 = 2. The first and last
    // error times both take the current time.
    assertEquals("2", operations.IncrementErrorCount(folder.toString(), "orders", 1).get("remainingErrorCount"));
    String[] fields = stored().split("\\|");
    assertEquals("1", fields[0]);
    assertTrue(Long.parseLong(fields[4]) > 0);
    assertEquals(fields[4], fields[5]);

    // a later error moves only the last error time
    store("1|3|5000|60000|111|222|closed");
    // This adds 3 at once: 1 + 3 = 4, which goes past the limit, and 3 − 4 gives −1.
    assertEquals("-1", operations.IncrementErrorCount(folder.toString(), "orders", 3).get("remainingErrorCount"));
    fields = stored().split("\\|");
    assertEquals("4", fields[0]);
    assertEquals("111", fields[4]);
    assertTrue(Long.parseLong(fields[5]) > 222);
  }

  @Test
  void resetKeepsTheLimits() throws IOException {
    store("3|3|5000|60000|111|222|open");
    operations.ResetKey(folder.toString(), "orders");
    assertEquals("0|3|5000|60000|0|0|closed", stored());
  }

  @Test
  void deleteRemovesTheKey() throws IOException {
    store("3|3|5000|60000|111|222|open");
    operations.DeleteKey(folder.toString(), "orders");
    assertNull(stored());
  }

  @Test
  void checkStaysClosedUnderTheThreshold() throws IOException {
    // Two errors against a limit of 3, the first one second ago, keep the breaker closed and the
    // stored value untouched.
    long fet = ago(1000);
    store("2|3|5000|60000|" + fet + "|" + fet + "|closed");
    assertEquals("continue normal execution", check().get("response"));
    assertEquals("2|3|5000|60000|" + fet + "|" + fet + "|closed", stored());
  }

  @Test
  void checkOpensAtTheThresholdForTheTimeThatRemains() throws IOException {
    // The last error was 2000 ms ago and the open duration is 5000 ms, so about 3000 ms remain.
    // Elapsed milliseconds can tip the seconds shown to 02 or 03.
    long let = ago(2000);
    store("3|3|5000|60000|" + let + "|" + let + "|closed");
    Map<String, String> response = check();
    assertEquals("open", response.get("state"));
    assertTrue(response.get("response").matches(
        "execution is stopped for key: orders for duration : 00 Days 00 Hrs 00 Mins 0[23] Secs \\d{3} ms"),
        response.get("response"));
    assertEquals("3|3|5000|60000|" + let + "|" + let + "|open", stored());
  }

  @Test
  void checkClosesOnceTheOpenDurationHasPassedSinceTheLastError() throws IOException {
    // The last error was 6000 ms ago, which is past the 5000 ms open duration, so the key is reset
    // to closed.
    store("3|3|5000|60000|" + ago(9000) + "|" + ago(6000) + "|open");
    assertEquals("closed", check().get("state"));
    assertEquals("0|3|5000|60000|0|0|closed", stored());
  }

  @Test
  void checkWithOpenDurationMinusOneStaysOpenAndIsNotResetByTimeToReset() throws IOException {
    // The first error time of 1 ms after the epoch is far past the 60000 ms reset time. With an
    // open duration of −1 the state still stays open and unchanged.
    store("3|3|-1|60000|1|1|open");
    Map<String, String> response =
        operations.CircuitbreakerCheck(folder.toString(), "orders", 3, ExtValueProvider.Seconds, -1, 60);
    assertEquals("open", response.get("state"));
    assertEquals("execution will be stopped for key: orders", response.get("response"));
    assertEquals("3|3|-1|60000|1|1|open", stored());
  }

  @Test
  void checkResetsOnceTheTimeToResetHasPassedWhileClosed() throws IOException {
    // The first error was 61000 ms ago, beyond the 60000 ms reset time, while the breaker is
    // closed, so everything is zeroed.
    store("1|3|5000|60000|" + ago(61000) + "|" + ago(1000) + "|closed");
    Map<String, String> response = check();
    assertEquals("closed", response.get("state"));
    assertEquals("time to reset duration reached, resetting the circuit breaker for key: orders",
        response.get("response"));
    assertEquals("0|3|5000|60000|0|0|closed", stored());
  }

  @Test
  void checkRewritesChangedLimitsButKeepsTheCounter() throws IOException {
    long fet = ago(1000);
    store("2|3|5000|60000|" + fet + "|" + fet + "|closed");
    Map<String, String> response =
        operations.CircuitbreakerCheck(folder.toString(), "orders", 5, ExtValueProvider.Minutes, 2, 3);
    assertEquals("continue normal execution", response.get("response"));
    assertEquals("2|5|120000|180000|" + fet + "|" + fet + "|closed", stored());
  }

  @Test
  void checkAnswersUnknownForAStoreItCannotReadOrWrite() throws IOException {
    // A value with only three fields cannot be read, so the check answers unknown and leaves it as
    // written.
    store("not|a|value");
    assertEquals("unknown", check().get("state"));
    assertEquals("not|a|value", stored());

    // a missing folder cannot hold the store
    assertEquals("unknown", operations.CircuitbreakerCheck(folder.resolve("missing").toString(), "orders", 3,
        ExtValueProvider.Seconds, 5, 60).get("state"));
  }

  @Test
  void concurrentIncrementsAreAllCounted() throws Exception {
    // The limit of 1000 keeps all 200 increments below the threshold, so each one counts.
    store("0|1000|5000|60000|0|0|closed");
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<?>> calls = new ArrayList<>();
    for (int i = 0; i < 200; i++) {
      calls.add(pool.submit(() -> operations.IncrementErrorCount(folder.toString(), "orders", 1)));
    }
    for (Future<?> call : calls) {
      call.get();
    }
    pool.shutdown();
    // A total of 200 holds only if no increment's read-modify-write of the file overlaps
    // another's.
    assertEquals("200", stored().split("\\|")[0]);
  }

  @Test
  void incrementAtTheThresholdKeepsTheCountAndTheTimes() throws IOException {
    store("3|3|5000|60000|111|222|open");
    // A count already at the limit of 3 leaves 0 remaining, and the stored fields are not changed.
    assertEquals("0", operations.IncrementErrorCount(folder.toString(), "orders", 1).get("remainingErrorCount"));
    assertEquals("3|3|5000|60000|111|222|open", stored());
  }

  @Test
  void aMissingKeyLeavesTheStoreAsItWas() throws IOException {
    // The store holds only another key, so each operation on "orders" must leave the file
    // byte-for-byte as it was.
    Files.write(file(), "other=0|1|1|1|0|0|closed\n".getBytes(StandardCharsets.ISO_8859_1));
    assertTrue(operations.IncrementErrorCount(folder.toString(), "orders", 1).isEmpty());
    operations.ResetKey(folder.toString(), "orders");
    operations.DeleteKey(folder.toString(), "orders");
    assertEquals("other=0|1|1|1|0|0|closed\n", new String(Files.readAllBytes(file()), StandardCharsets.ISO_8859_1));
  }
}
