/*
 * Implements a file-backed circuit breaker whose per-key state lives in a properties file named
 * cb_value_store.properties under a directory the caller passes in. Each public operation takes
 * the static lock and builds a private store instance that loads that file. It then reads one
 * pipe-separated record and writes the whole file back through put, update, updateincheck or
 * delete. CircuitbreakerCheck creates records and decides between closed and open from the
 * counter, the thresholds and the timestamps; IncrementErrorCount raises the counter and stamps
 * error times; ResetKey and DeleteKey clear or remove a record. The counter only rises through
 * IncrementErrorCount, and only CircuitbreakerCheck and ResetKey set a record back to zero.
 */
package mule.Demo.connectors.internal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class CircuitbreakerOperations {
  // base values
  static Logger logger = Logger.getLogger(CircuitbreakerOperations.class.getName());
  /**
   * Location of the store file this instance loads and rewrites; each operation builds its own
   * instance for path plus /cb_value_store.properties.
   */
  private String filePath;
  /**
   * In-memory copy of the file; every change is followed by a full rewrite, so after each
   * successful write the file matches this map.
   */
  private Properties properties;
  // Each operation reads, changes and rewrites its whole store file while holding this lock.
  private static final Object storeLock = new Object();

    /**
     * Loads from a fixed relative default path; the four operations below never read this
     * instance's map but build a separate store for the path they are given.
     */
    public CircuitbreakerOperations() {
    filePath = "default/path/to/cb_value_store.properties"; // Set your default file path here
    properties = new Properties();
    loadProperties();
    }

    /**
     * Loading happens at once, so a store holds the file as it stood when the operation entered
     * the lock.
     */
    private CircuitbreakerOperations(String filePath) {
        this.filePath = filePath;
        properties = new Properties();
        loadProperties();
    }

    private void loadProperties() {
        try (FileInputStream in = new FileInputStream(filePath)) {
            properties.load(in);
        } catch (IOException e) {
            // a missing or unreadable store leaves the properties empty
        }
    }

    private void saveProperties() {
        // Every write rewrites the whole file. A failed write is thrown to the caller.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            // With a null comment only the date header line that Properties.store always writes
            // comes before the entries.
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // To put or update a key-value pair
    private void put(String key, String value) {
        // In the shown code this is called only when CircuitbreakerCheck finds no record, so it
        // never replaces an existing key.
        properties.setProperty(key, value);
        saveProperties();
    }

    // To get a value with the given key
    private String get(String key) {
        // Returns null for an absent key, and every operation uses that null as its missing-record
        // test.
        return properties.getProperty(key);
    }

    // To update a value of a key if the key exists
    private void update(String key, String newValue) {
        // A missing key is only logged, never created, so update cannot add a record.
        if (properties.containsKey(key)) {
            properties.setProperty(key, newValue);
            saveProperties();
        } else {
            logger.info("Key does not exist.");
        }
    }

    private long updateincheck(String key, String newValue, long updatedval) {
      // Performs the same write as update but returns updatedval unchanged, so a conditional
      // expression can rewrite the record and yield the new setting in one step; the returned
      // value does not depend on whether the key existed.
      if (properties.containsKey(key)) {
            properties.setProperty(key, newValue);
            saveProperties();
        } else {
            logger.info("Key does not exist.");
        }
        return updatedval;
    }
    
    // To delete a key-value pair
    private void delete(String key) {
        if (properties.containsKey(key)) {
            properties.remove(key);
            saveProperties();
            logger.info("Key deleted successfully.");
        } else {
            logger.info("Key does not exist.");
        }
    }


  // operations
  @MediaType(value = "*/*", strict = false)
  @Summary("Determines the execution state i.e. whether closed state,i.e. normal execution is to occur OR open state,i.e. normal execution is to be stopped.")
  public HashMap<String, String> CircuitbreakerCheck(@Alias("Path") @Path(location = PathModel.Location.ANY) @Summary("Path to store circuitbreaker key property") String path, @Alias("Key") @Summary("Unique Key") String key, @Alias("MaximumErrorCount") @Summary("maximum error count") long errorcount, @Alias("TimeUnit") @Optional(defaultValue = "Miliseconds") ExtValueProvider timeunit, @Alias("OpenCircuitDuration") @Summary("Open circuit duration: The duration for which the circuit remains open (does not execute) after the max error threshold is reached, provide the value -1 to dissable the circuit to close again") long OCD, @Alias("TimeToReset") @Summary("Time to restet: Reset the key with the default values after the TTR duration is reached, will not reset if the state is open") long TTR) {
    // The lock is static and shared by every instance, so these operations run one at a time in
    // this JVM even for different paths.
    synchronized (storeLock) {
    CircuitbreakerOperations store = new CircuitbreakerOperations(path+"/cb_value_store.properties");
    // Built on every call but used only for a new key; for example errorcount 3, OCD 5, TTR 60
    // with Seconds gives 0|3|5000|60000|0|0|closed.
    String defltkeyvalue = "0"+ "|"+ errorcount +"|"+convertToMilliseconds(OCD, timeunit.name())+"|"+convertToMilliseconds(TTR, timeunit.name())+"|"+0+"|"+0+"|"+"closed";
    String updatedkeyvalue = "";
    HashMap<String, String> response = new HashMap<>();
    // A missing record is created with this call's settings and reported closed without any
    // further checks.
    try{if(store.get(key) == null) {
      store.put(key, defltkeyvalue);
      response.put("state", "closed");
      response.put("response", "created property for key: " + key);
    }
    else{
      String keyvalue = store.get(key);
      // stored as counter|max error count|open circuit duration|time to reset|first error time|last error time|state
      String[] splitvalues = keyvalue.split("\\|");
      
      // A record with fewer than seven fields or a non-numeric field throws here and ends in the
      // catch with state unknown.
      long counter = Long.parseLong(splitvalues[0]);
      long mecA = Long.parseLong(splitvalues[1]);
      long ocdA = Long.parseLong(splitvalues[2]);
      long ttrA = Long.parseLong(splitvalues[3]);
      long fet = Long.parseLong(splitvalues[4]);
      long let = Long.parseLong(splitvalues[5]);
      String state = splitvalues[6];

      // If the stored maximum differs from errorcount, the record is rewritten with all three of
      // this call's settings and the new value is used; counter, timestamps and state keep their
      // stored values.
      long mec = mecA==errorcount ? mecA : store.updateincheck(key, counter+"|"+errorcount+"|"+ (OCD==-1L?-1L:convertToMilliseconds(OCD, timeunit.name()))+"|" +convertToMilliseconds(TTR, timeunit.name())+"|"+fet+"|"+let+"|"+state, errorcount);
      // Makes the same comparison for the open circuit duration in milliseconds; if an earlier
      // line already rewrote the record, this one writes the same record again.
      long ocd = ocdA==(OCD == -1L? -1L:convertToMilliseconds(OCD, timeunit.name())) ? ocdA : store.updateincheck(key, counter+"|"+errorcount+"|"+ (OCD==-1L?-1L:convertToMilliseconds(OCD, timeunit.name()))+"|" +convertToMilliseconds(TTR, timeunit.name())+"|"+fet+"|"+let+"|"+state, OCD == -1L? -1L:convertToMilliseconds(OCD, timeunit.name()));
      // Makes the same comparison for time to reset, so all three local settings now match this
      // call.
      long ttr = ttrA==convertToMilliseconds(TTR, timeunit.name()) ? ttrA : store.updateincheck(key, counter+"|"+errorcount+"|"+ (OCD==-1L?-1L:convertToMilliseconds(OCD, timeunit.name()))+"|" +convertToMilliseconds(TTR, timeunit.name())+"|"+fet+"|"+let+"|"+state, convertToMilliseconds(TTR, timeunit.name()));
      
      // Time to reset applies only once a first error is stamped and only while closed; for
      // example with ttr 60000 and a first error 61000 ms ago, the counter and times are zeroed
      // and the settings kept.
      if (fet > 0 && (System.currentTimeMillis() - fet >= ttr) && state.equals("closed")) {
          updatedkeyvalue = "0"+"|"+mec+"|"+ocd+"|" +ttr+"|"+0+"|"+0+"|"+"closed";
          store.update(key, updatedkeyvalue);
          response.put("state", "closed");

          response.put("response", "time to reset duration reached, resetting the circuit breaker for key: " + key);
          logger.info("time to reset duration reached, resetting the circuit breaker for key: " + key);
      } 

      else if (counter < mec) {
        // Writing closed here also closes a record left open once a higher MaximumErrorCount puts
        // the counter below the threshold.
        updatedkeyvalue = counter+"|"+mec+"|"+ocd+"|" +ttr+"|"+fet+"|"+let+"|"+"closed";
          store.update(key, updatedkeyvalue);
          response.put("state", "closed");

          response.put("response", "continue normal execution");
      }
      
      else if (counter >= mec) {
        // With -1 no amount of time closes the circuit; it stays open until ResetKey, DeleteKey or
        // a higher maximum drops the counter below it.
        if (ocd == -1) {
          updatedkeyvalue = counter+"|"+mec+"|"+ocd+"|" +ttr+"|"+fet+"|"+let+"|"+"open";
          store.update(key, updatedkeyvalue);
          response.put("state", "open");

          response.put("response", "execution will be stopped for key: " + key);
          logger.info("execution will be stopped for key: " + key);
        } 

        else if ((System.currentTimeMillis() - let) < ocd) {
          updatedkeyvalue = counter+"|"+mec+"|"+ocd+"|" +ttr+"|"+fet+"|"+let+"|"+"open";
            store.update(key, updatedkeyvalue);
            // The clock is read again after the write, so the remaining time shown is measured
            // from this later instant.
            long timenow = System.currentTimeMillis();
            response.put("state", "open");

            response.put("response", "execution is stopped for key: " + key +" for duration : "+convertToFormattedString((ocd+let)-timenow));
            logger.info("execution is stopped for key: " + key +" for duration : "+convertToFormattedString((ocd+let)-timenow));
        } 
        
        else if ((System.currentTimeMillis() - let) >= ocd){
          // Once the window has passed, the whole record is reset to zeros and closed, so later
          // errors count from zero.
          updatedkeyvalue = "0"+"|"+mec+"|"+ocd+"|" +ttr+"|"+0+"|"+0+"|"+"closed";
            store.update(key, updatedkeyvalue);
            response.put("state", "closed");

            response.put("response", "open circuit duration is reached, commencing normal execution for key :"+key);
            logger.info("open circuit duration is reached, commencing normal execution for key :"+key);
        }

      }
    }
    }catch(Exception e){
      // Any exception, including UncheckedIOException from a failed write, becomes state unknown
      // with its message instead of being thrown; an earlier write in this call may already be on
      // disk.
      response.put("state", "unknown");
      response.put("response", e.getMessage());
      logger.warning("Error : "+ e.getMessage());
    }
    return response;
    }
  }

  @MediaType(value = "*/*", strict = false)
  @Summary("Incrementing the error counter value")
  public HashMap<String, String> IncrementErrorCount(@Alias("Path") @Summary("Path to cb key property") String path, @Alias("Key") @Summary("given Key") String key, @Alias("Incriment") @Summary("Incrimental value, e.g.: 1") long incriment) {
    synchronized (storeLock) {
    CircuitbreakerOperations store = new CircuitbreakerOperations(path+"/cb_value_store.properties");
    String updatedkeyvalue = "";
    HashMap<String, String> response = new HashMap<>();
    // A missing key is only logged, and the returned map is empty with no remainingErrorCount
    // entry.
    if (store.get(key) == null)
      logger.warning("Could not find the key: " + key);
      else {
        String keyvalue = store.get(key);
        // Nothing here catches parse or write errors, so unlike CircuitbreakerCheck they reach the
        // caller.
        String[] splitvalues = keyvalue.split("\\|");

        long counter = Long.parseLong(splitvalues[0]);
        long mec = Long.parseLong(splitvalues[1]);
        long ocd = Long.parseLong(splitvalues[2]);
        long ttr = Long.parseLong(splitvalues[3]);
        long fet = Long.parseLong(splitvalues[4]);
        long let = Long.parseLong(splitvalues[5]);
        String state = splitvalues[6];
        // Long.sum is plain addition, so a negative increment lowers the counter and overflow
        // wraps around.
        long increasedval = Long.sum(counter, incriment);

        // fet of 0 means no error since the last reset; both times are stamped by separate clock
        // reads, no threshold test is made, and state is copied as stored. For example counter 0,
        // mec 3 and increment 1 store 1 and report 2.
        if (fet == 0){
          updatedkeyvalue = increasedval+"|"+mec+"|"+ocd+"|" +ttr+"|"+System.currentTimeMillis()+"|"+System.currentTimeMillis()+"|"+state;
          store.update(key, updatedkeyvalue);
          response.put("remainingErrorCount", Long.toString(mec-increasedval));
          logger.info("Counter incrimented, counter is : "+increasedval + " out of " + mec);
        } 
        else {
          // The test uses the counter before this increment, so counter 2 with mec 3 and increment
          // 5 stores 7 and reports -4.
          if (counter < mec) {
            updatedkeyvalue = increasedval+"|"+mec+"|"+ocd+"|" +ttr+"|"+fet+"|"+System.currentTimeMillis()+"|"+state;
              store.update(key, updatedkeyvalue);
              response.put("remainingErrorCount", Long.toString(mec-increasedval));
              logger.info("Counter incrimented, counter is : "+increasedval + " out of " + mec);
          } else {
            // At or past the threshold nothing is written, so the last error time stays where the
            // crossing increment set it and the open window runs from there.
            response.put("remainingErrorCount", Long.toString(mec-counter));
            logger.warning("Error count threshold already reached for key :"+key);
          }
        }

      }
    return response;
    }
  }


  @MediaType(value = "*/*", strict = false)
  @Summary("Reset the counter value")
  public void ResetKey(@Alias("Path") @Summary("Path to key property") String path, @Alias("Key") @Summary("Key to reset") String key) {
    synchronized (storeLock) {
    CircuitbreakerOperations store = new CircuitbreakerOperations(path+"/cb_value_store.properties");
    // A missing key is only logged; the method returns nothing either way.
    if (store.get(key) == null)
      logger.warning("Could not find the key: " + key);
      else {
        String keyvalue = store.get(key);
        String[] splitvalues = keyvalue.split("\\|");

        // Only the three settings are kept; counter, error times and state return to the values a
        // new record gets.
        long mec = Long.parseLong(splitvalues[1]);
        long ocd = Long.parseLong(splitvalues[2]);
        long ttr = Long.parseLong(splitvalues[3]);

        String defltkeyvalue = "0"+"|"+mec+"|"+ocd+"|" +ttr+"|"+0+"|"+0+"|"+"closed";
        store.update(key, defltkeyvalue);
        logger.info("Reseted the key: " + key);
      }
    }
  }

  @MediaType(value = "*/*", strict = false)
  @Summary("Delete the key")
  public void DeleteKey(@Alias("Path") @Summary("Path to key property") String path, @Alias("Key") @Summary("Key to delete") String key) {
    synchronized (storeLock) {
    CircuitbreakerOperations store = new CircuitbreakerOperations(path+"/cb_value_store.properties");
    if (store.get(key) == null)
      logger.warning("Could not find a key: " + key);
      else {
        // delete checks for the key again and logs its own message, so one deletion logs twice.
        store.delete(key);
        logger.info("Deleted the key: " + key);
      }
    }
  }



  /////////////////////////////////////////////// Util methods ///////////////////////////////////////////////////

  private static Long UpdateUtil(Long oldVal, Long newVal) {
    // Returns newVal only when it is non-null and differs from oldVal; otherwise returns oldVal,
    // which may itself be null.
    if( (newVal != null && !newVal.equals(oldVal)) ) {
      return newVal;
    }
    else return oldVal;
  }

  private static long convertToMilliseconds(long timeValue, String timeUnit) {
    // -1 passes through unchanged as the open circuit duration that CircuitbreakerCheck treats as
    // never closing.
    if (timeValue == -1) return -1;

    // Matches the name() of the TimeUnit value exactly, spelling included; for example 5 with
    // Seconds gives 5000.
    switch (timeUnit) {
        case "Miliseconds":
            return timeValue;
        case "Seconds":
            return timeValue * 1000;
        case "Minutes":
            return timeValue * 60 * 1000;
        case "Hours":
            return timeValue * 60 * 60 * 1000;
        case "Days":
            // Very large inputs overflow long without any error.
            return timeValue * 24 * 60 * 60 * 1000;
        default:
            // Any other name yields 100000 whatever timeValue is.
            return 100000; // Default for unknown units
    }
}

private static String convertToFormattedString(long milliseconds) {
  // For example 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
  long totalSeconds = milliseconds / 1000;
  long ms = milliseconds % 1000;

  long days = totalSeconds / (24 * 3600);
  totalSeconds %= (24 * 3600);
  long hours = totalSeconds / 3600;
  totalSeconds %= 3600;
  long minutes = totalSeconds / 60;
  long seconds = totalSeconds % 60;

  // Padding sets only a minimum width, so wider day counts print in full and negative input prints
  // negative fields.
  return String.format("%02d Days %02d Hrs %02d Mins %02d Secs %03d ms", days, hours, minutes, seconds, ms);
}

 
}
