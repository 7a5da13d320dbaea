/*
 * Keeps retry and timeout settings read from the GlobalCMPolicy XML file in two maps: defaults
 * keyed by timeout type, and per-network entries keyed by SSID plus type. The parser built in the
 * constructor fills both maps through its listener callbacks. `initialize` empties the maps and
 * then reloads the file. `getTimeout` tries the network entry first and falls back to the default
 * for that type, returning null when neither exists.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.TimeoutPolicyParser;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Holds the client management timeout policies loaded from the policy file.
 */
public class TimeoutPolicy
{
  /**
   * Iterates an array from the start and stops at the end or at the first null element, e.g. [5,
   * null, 7] yields only 5.
   */
  static class ArrayIterable<T> implements Iterable<T>
  {
    private T[] items;

    ArrayIterable(T[] items)
    {
      this.items = items;
    }

    int size()
    {
      return items.length;
    }

    @Override
    public Iterator<T> iterator()
    {
      return new Iterator<T>() {
        private int index = 0;

        @Override
        public boolean hasNext()
        {
          return index < size() && items[index] != null;
        }

        // `next` does not check `hasNext`, so calling it past the end of the array throws
        // `ArrayIndexOutOfBoundsException`.
        @Override
        public T next()
        {
          // Return the current element and move to the next
          return items[index++];
        }

        @Override
        public void remove()
        { // not supported
          throw new UnsupportedOperationException();
        }
      };
    }
  }

  private String logTag = TimeoutPolicy.class.getName();

  TimeoutPolicyParser parser;

  private static final ConfigFileName policyFile = new ConfigFileName("GlobalCMPolicy", "XML");

  // Network specific timeouts take priority over these defaults.
  private HashMap<TimeoutType, Timeout> defaultTimeouts = new HashMap<TimeoutType, Timeout>();

  /*
    * Returns the network related timeout key. Eg: "SSID:Type"
    */
  private String networkKey(String ssid, TimeoutType type)
  {
    // A null SSID gives the empty key. `addNetworkTimeout` rejects null SSIDs, so that key is
    // never stored and the lookup falls back to the default. For example, "Home" with `AM_I_ON`
    // gives "Home:AM_I_ON".
    String key = "";
    if (ssid != null) {
      key = ssid + ":" + type;
    }
    return key;
  }

  private HashMap<String, Timeout> networkTimeouts = new HashMap<String, Timeout>();

  public static class Timeout
  {
    protected TimeoutType timeoutType;
    protected int defaultTimeout;
    /**
     * The constructor replaces this list with the one passed in, without copying, so the caller's
     * list and this entry share changes.
     */
    protected ArrayList<Integer> retryAttempts = new ArrayList<Integer>();

    public Timeout(int timeout, TimeoutType type, ArrayList<Integer> attempts)
    {
      retryAttempts = attempts;
      timeoutType = type;
      defaultTimeout = timeout;
    }

    public int getDefaultTimeout()
    {
      return defaultTimeout;
    }

    /**
     * Returns how many retry values are configured, not the values themselves.
     */
    public int getRetryAttempts()
    {
      return retryAttempts.size();
    }

    public Iterator<Integer> getRetryAttemptsIterator()
    {
      // Iterates over a snapshot array, so later changes to the list do not affect an iterator
      // already handed out.
      Integer[] tempArray = new Integer[retryAttempts.size()];
      tempArray = retryAttempts.toArray(tempArray);

      return new ArrayIterable<Integer>(tempArray).iterator();
    }
  }

  public enum TimeoutType
  {
    NONE, AM_I_ON, AUTH_POST_CRED
  }

  /*
   * TimeoutPolicy ctor
   */
  public TimeoutPolicy()
  {
    parser = new TimeoutPolicyParser(new TimeoutPolicyParser.TimeoutListener()
      {
        @Override
        public void addDefaultTimeout(int timeout, TimeoutType type, ArrayList<Integer> retryAttempts)
        {
          // An entry with a null type is logged and dropped rather than stored under a null key.
          if (type == null) {
            OmLogger.error(logTag, "invalid type");
          } else {
            Timeout timeoutEntry = new Timeout(timeout, type, retryAttempts);
            defaultTimeouts.put(type, timeoutEntry);
          }
        }

        @Override
        public void addNetworkTimeout(String ssid, int timeout, TimeoutType type, ArrayList<Integer> retryAttempts)
        {
          if (ssid == null || type == null) {
            OmLogger.error(logTag, "invalid ssid/type");
          } else {
            Timeout timeoutEntry = new Timeout(timeout, type, retryAttempts);
            // A later entry for the same SSID and type replaces the earlier one.
            String key = networkKey(ssid, type);
            networkTimeouts.put(key, timeoutEntry);
          }
        }
      });
  }

  /**
   * Loads the file containing timeout specific policies.
   *
   * @param context
   *          current context
   */
  private void loadPolicy(Context context)
  {
    ConfigFile[] files = new ConfigFile[]{ConfigFile.AppProfile};
    File cfgFile = ConfigManager.getInstance(context).findConfigFile(files, policyFile);
    if (cfgFile != null && cfgFile.exists()) {
      FileInputStream inputStream = null;
      try {
        inputStream = new FileInputStream(cfgFile);
        parser.readXML(inputStream);
      } catch (Exception e) {
        OmLogger.error(logTag, "Exception:", e.getMessage());
      } finally {
        closeQuietly(inputStream);
      }
    }
  }

  /**
   * Wrapper which allows to avoid unwanted exception.
   *
   * @param stream
   */
  private void closeQuietly(FileInputStream stream)
  {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        OmLogger.error(logTag, "IOException:", e.getMessage());
      }
    }
  }

  public Timeout getTimeout(String ssid, TimeoutType type)
  {
    String key = networkKey(ssid, type);
    Timeout timeout = networkTimeouts.get(key);
    if (timeout == null) {
      timeout = defaultTimeouts.get(type);
    }
    return timeout;
  }

  public void initialize(Context context)
  {
    // Both maps are cleared first, so a second call leaves only the entries of the current file,
    // or none if the file is missing.
    defaultTimeouts.clear();
    networkTimeouts.clear();
    loadPolicy(context);
  }
}
