package com.sollevel.conn.wlan;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the WifiConfiguration enterprise fields by reflection. The EnterpriseField class is
 * looked up by name, so on platforms without it setValueMethod stays null.
 */
public class EapConfigHelper
{
    private static EapConfigHelper instance;

    private EnterpriseFieldEntry[] enterpriseFields;
    private Method setValueMethod;

    private boolean allFieldsAvailable;

    private final String enterpriseFieldClassName = "android.net.wifi.WifiConfiguration$EnterpriseField";

    /**
     * Holds the field names as String and the Field itself. All Fields are taken from WifiConfiguration.class.
     */
    private class EnterpriseFieldEntry
    {
        String name;
        Field field;

        EnterpriseFieldEntry(String fieldName)
        {
            name = fieldName;
        }
    }

    /**
     * Uses reflection to find the necessary fields to modify eap security layers in the WifiConfiguration class.
     */
    private EapConfigHelper()
    {
        allFieldsAvailable = false;

        // These names must match public WifiConfiguration field names exactly. An entry with no
        // matching field keeps a null field.
        enterpriseFields = new EnterpriseFieldEntry[]{
                                    new EnterpriseFieldEntry("eap"),
                                    new EnterpriseFieldEntry("phase2"),
                                    new EnterpriseFieldEntry("identity"),
                                    new EnterpriseFieldEntry("anonymous_identity"),
                                    new EnterpriseFieldEntry("ca_cert"),
                                    new EnterpriseFieldEntry("client_cert"),
                                    new EnterpriseFieldEntry("password"),
                                    new EnterpriseFieldEntry("private_key"),
                                    };

        try {
            Field[] wcFields = WifiConfiguration.class.getFields();

            // Traverse all fields and check for fields we might be looking for
            for (Field f : wcFields)
            {
                for(EnterpriseFieldEntry e : enterpriseFields)
                {
                    if(f.getName().equals(e.name)) {
                        e.field = f;
                        break;
                    }
                }
            }

            // Check if all fields are available
            allFieldsAvailable = true;
            for(EnterpriseFieldEntry e : enterpriseFields)
            {
                if (e.field == null) {
                    allFieldsAvailable = false;
                }
            }

            // Get setValue method
            Class<?> enterpriseField = Class.forName(enterpriseFieldClassName);
            Method[] ef_methods = enterpriseField.getMethods();
            for (Method m : ef_methods) {
                // The first method named setValue is taken, whatever its parameter types.
                if (m.getName().equals("setValue")) {
                    setValueMethod = m;
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            // If the class is missing, the field lookups above still stand but setValueMethod
            // stays null.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates one shared instance, so the reflection lookup runs only on the first call.
     */
    public static EapConfigHelper getInstance()
    {
        if (instance == null) {
            instance = new EapConfigHelper();
        }
        return instance;
    }

    /**
     * Writes a given String value into the enterprise fields of the WifiConfiguration.
     *
     * @param fieldIdentifier   Contains the name of an enterprise field
     * @param value String that is to be written
     * @param wifiConfiguration WifiConfiguration that is modified within this method
     * @return True if the field was successfully written
     */
    boolean setEnterpriseField(String fieldIdentifier, String value, WifiConfiguration wifiConfiguration)
    {
        // fieldIdentifier must not be null. Returns false for names not in the list or not found
        // on this platform. Otherwise it reads the EnterpriseField object from wifiConfiguration
        // and calls setValue on it, changing the configuration in place.
        Field foundEnterpriseField = null;
        for (EnterpriseFieldEntry e : enterpriseFields) {
            if (fieldIdentifier.equals(e.name)) {
                foundEnterpriseField = e.field;
                break;
            }
        }

        if (foundEnterpriseField != null) {
            try {
                Object inMemoryEnterpriseField = foundEnterpriseField.get(wifiConfiguration);
                setValueMethod.invoke(inMemoryEnterpriseField, value);
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
