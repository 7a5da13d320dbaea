package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.SslErrorPolicyParser;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SslPolicy class is responsible for loading and maintaining the parsed SSL
 * policy entries.
 *
 */
public class SslPolicy
{
  private String logTag = SslPolicy.class.getName();

  public SslErrorPolicyParser parser;

  private static final ConfigFileName policyFile = new ConfigFileName("GlobalCMPolicy", "XML");

  public enum SslErrorType
  {
    NONE,
    UNTRUSTED,
    EXPIRED,
    INVALID;

    /**
     * Not read anywhere in this class.
     */
    private static SslErrorType[] cachedValues = null;
  }

  public class SslErrorEntry
  {
    private SslErrorType errorType;
    private boolean ignore;

    SslErrorEntry(SslErrorType errorType, boolean ignore)
    {
      this.errorType = errorType;
      this.ignore = ignore;
    }

    public SslErrorType getErrorType()
    {
      return errorType;
    }

    public boolean shouldIgnore()
    {
      return ignore;
    }
  }

  /*
   * Key is realm name, and the value list contains list of parsed SslErrorEntry
   * entries.
   */
  private HashMap<String, List<SslErrorEntry>> sslErrors = new HashMap<String, List<SslErrorEntry>>();

  /*
   * SslPolicy ctor
   */
  public SslPolicy()
  {
    // Each parsed entry is appended to its realm's list in file order. Several entries for one
    // realm, including repeats of the same error type, are all kept.
    this.parser = new SslErrorPolicyParser(new SslErrorPolicyParser.SslErrorListener()
      {
        @Override
        public void addSslError(SslErrorType errorType, String realm, boolean ignore)
        {
          List<SslErrorEntry> errors = sslErrors.get(realm);
          if (errors == null) {
            errors = new ArrayList<SslErrorEntry>();
            errors.add(new SslErrorEntry(errorType, ignore));
            sslErrors.put(realm, errors);
          } else {
            errors.add(new SslErrorEntry(errorType, ignore));
            sslErrors.put(realm, errors);
          }
        }
      });
  }

  /**
   * Loads the file containing SSL specific policies.
   *
   * @param context
   *          current context
   */
  private void loadPolicy(Context context)
  {
    // Only the app profile location is searched. Parse errors are logged and swallowed, keeping
    // entries added before the failure.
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

  /*
   * Get SSL policy config for a provided realm
   *
   * @param String, realm name
   */
  public List<SslErrorEntry> getSslConfig(String realm)
  {
    // Returns null for a realm with no entries, otherwise the stored list itself rather than a
    // copy.
    return sslErrors.get(realm);
  }

  /**
   * sslErrors is cleared here, so a second call replaces the existing entries with those of the
   * current file.
   */
  public void initialize(Context context)
  {
    sslErrors.clear();
    loadPolicy(context);
  }
}
