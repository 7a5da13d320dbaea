/*
 * Reads the device-model exclusion rules from the GlobalCMPolicy XML file in the app profile
 * location and exposes them as a list of excluded manufacturers. `initialize` creates the parser
 * and has it read the file found through `ConfigManager`. `getProbeExcludedManufacturers` then
 * hands back what the parser collected. Each manufacturer holds a flag for excluding every model,
 * plus optional models bounded by minimum and maximum OS versions. A missing file or a read or
 * parse error is only logged, never thrown.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.ExcludeModelsParser;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbePolicy
{

  private static final ConfigFileName configFile = new ConfigFileName("GlobalCMPolicy", "XML");
  private ExcludeModelsParser policyParser;
  private Context context;

  public ProbePolicy(Context context)
  {
    this.context = context;
  }

  public void initialize()
  {
    // The parser is created before the file is looked up, so after `initialize` it is non-null
    // even when no file is found or parsing fails. A second call replaces it and drops earlier
    // results.
    policyParser = new ExcludeModelsParser();
    loadPolicy(context);
  }

  private void loadPolicy(Context context)
  {
    ConfigFile[] getfiles = { ConfigFile.AppProfile };
    ConfigManager manager = ConfigManager.getInstance(context);
    File xmlFile = manager.findConfigFile(getfiles, configFile);
    // The null check covers the case where no candidate location yields a file. `exists()` covers
    // a path that is returned but has nothing on disk.
    if (xmlFile != null && xmlFile.exists()) {
      FileInputStream inputStream = null;
      try {
	inputStream = new FileInputStream(xmlFile);
	policyParser.readXML(inputStream);
      }
      catch (Exception e) {
	OmLogger.error("SMC.ProbePolicy", "Exception:", e.getMessage());
      }
      finally {
	// Closing in `finally` releases the stream whether `readXML` completed or threw.
	if (inputStream != null) {
	  try {
	    inputStream.close();
	  }
	  catch (IOException e) {
	    OmLogger.error("SMC.ProbePolicy", "IOException:", e.getMessage());
	  }
	}
      }
    }
  }

  public List<ExcludedManufacturer> getProbeExcludedManufacturers()
  {
    // `policyParser` stays null until `initialize` runs, so callers get an empty list instead of a
    // `NullPointerException`.
    if (policyParser != null) {
      return policyParser.getManufacturers();
    } else {
      return new ArrayList<ExcludedManufacturer>();
    }
  }

  public static class ExcludedManufacturer
  {
    private final boolean excludeAll;
    private final String name;
    private List<ExcludedModel> models = new ArrayList<ExcludedModel>();

    public ExcludedManufacturer(String name, boolean excludeAll)
    {
      this.name = name;
      this.excludeAll = excludeAll;
    }

    /**
     * Appends to the existing models, so repeated calls accumulate entries.
     */
    public void addModels(List<ExcludedModel> newModels)
    {
      models.addAll(newModels);
    }

    public List<ExcludedModel> getModels()
    {
      // Returns the internal list itself, so changes a caller makes show up in this manufacturer.
      return models;
    }

    public String getName()
    {
      return name;
    }

    public boolean isExcludeAll()
    {
      return excludeAll;
    }

    public static class ExcludedModel
    {
      private String name;

      /**
       * Zero is treated as unset by `toString`, e.g. name X, min 0, max 23 prints "[Name:X,
       * MaxSdkVersion:23]".
       */
      private int minOsVersion;
      private int maxOsVersion;

      public int getMaxOsVersion()
      {
	return maxOsVersion;
      }

      public int getMinOsVersion()
      {
	return minOsVersion;
      }

      public String getName()
      {
	return name;
      }

      public void setMaxOsVersion(int maxOsVersion)
      {
	this.maxOsVersion = maxOsVersion;
      }

      public void setMinOsVersion(int minOsVersion)
      {
	this.minOsVersion = minOsVersion;
      }

      public void setName(String name)
      {
	this.name = name;
      }

      @Override
      public String toString()
      {
	StringBuilder str = new StringBuilder();
	str.append("[Name:").append(name);
	if (minOsVersion != 0) {
	  str.append(", ").append("MinSdkVersion:").append(minOsVersion);
	}
	if (maxOsVersion != 0) {
	  str.append(", ").append("MaxSdkVersion:").append(maxOsVersion);
	}
	str.append("]");
	return str.toString();
      }
    }

    @Override
    public String toString()
    {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Name:").append(name).append(", ");
      stringBuilder.append("ExcludeAll:").append(excludeAll).append(", ");
      // A manufacturer with no models prints only name and flag, e.g. "Name:A, ExcludeAll:true, ".
      // The trailing separator is always present.
      if (models != null && models.size() > 0) {
	stringBuilder.append("Models:{");
	for (ExcludedModel m : models) {
	  stringBuilder.append(m.toString()).append(" ");
	}
	stringBuilder.append("}, ");
      }
      return stringBuilder.toString();
    }
  }
}
