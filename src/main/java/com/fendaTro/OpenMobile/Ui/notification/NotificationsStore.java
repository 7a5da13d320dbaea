/*
 * Keeps notification definitions parsed from XML files, together with per-locale string stores
 * used to resolve their text. loadFile runs NotificationConfigParser through readFile with a
 * listener that fills notificationsById, keyed by ResponseKey key, so a later file can replace or
 * remove an earlier id. get and getResourceValue go through loadStore, which picks the store for
 * the current default locale, sets the US store as its parent, and caches both by file name. Both
 * maps are plain HashMaps with no locking.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import com.fendaTro.OpenMobile.App;
import com.sollevel.util.OmLogger;
import com.sollevel.util.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Stores notification definitions and their string resources.
 */
class NotificationsStore {
	private static String TAG                  = "OM.NotificationsStore";
    private Map<String, ResourceStore>      resourceCache          = new HashMap<String, ResourceStore>();
    private Map<String, NotificationBuilder> notificationsById    = new HashMap<String, NotificationBuilder>(); 
    private Locale                         currentLocale          = null;
    protected VersionInfo versionInfo = null;
    
    /**
     * Tags a file path with the Origin its notifications belong to. Only dedicated files update
     * versionInfo.
     */
    static class StoreFile extends File  {
        private final Origin  store;
        private final boolean dedicated;
        
        StoreFile(Origin store, String path, boolean d) {
            super(path);
            this.store = store;
            this.dedicated = d;
        }
        boolean isDedicated() {
            return dedicated;
        }
        
        Origin getStore() {
            return store;
        }
    }

    /**
     * Returns the store for loading notifications.
     * 
     * @param origin
     * @return a Store object  
     */
    private ResourceStore loadStore(Origin origin)
    {        
        // Locale.toString shows the script as "#Hans" or "#Hant". For example, "zh_CN_#Hans"
        // becomes Locale.SIMPLIFIED_CHINESE, while a plain "zh_TW" is kept as it is.
        Locale loc = Locale.getDefault();     // map script-tagged Chinese locales to the simplified/traditional locales. 
        if (loc.toString().contains("zh")) {
            if (loc.toString().contains("Hans")) {
                loc = Locale.SIMPLIFIED_CHINESE;
            } else if (loc.toString().contains("Hant")) {
                loc = Locale.TRADITIONAL_CHINESE;
            }
        }
                
        // When no locale is recorded, or the resolved Locale object differs from the recorded one,
        // non-US stores are evicted before new ones load.
        if (currentLocale == null || currentLocale != loc)
        { // evict old caches if locale has changed. 
            evictStaleStores();
            currentLocale = loc;
        }       
        // The default store is loaded first so it can become the parent. When loc is Locale.US,
        // the lookup below uses the same cache key and returns the default store itself, with no
        // parent.
        ResourceStore defaultStore = loadDefaultStore(origin);
        
        String fileName = ResourceStore.fileNameFor(origin, loc);
        ResourceStore s = resourceCache.get(fileName);
        if (s == null)
        {
            s = new ResourceStore(origin, loc);
            s.loadStrings(App.getContext());
            s.setParentStore(defaultStore);
            resourceCache.put(fileName, s);
            OmLogger.info(TAG, "Added resources for locale=" + loc.toString() + " Store = " + origin);
        }
        return s;
    }
    
    private void closeQuietly(InputStream inFile)
    {
        try {
            if (inFile!=null) {
                inFile.close();
            }
        } catch (IOException ioe) {
            OmLogger.error(TAG, "IOException: " , ioe.getMessage());
        }
    }

    /**
     * Returns the cached US store for this origin, creating and loading it on first use.
     */
    private ResourceStore loadDefaultStore(Origin o)
    {
        Locale loc = Locale.US; // default store
        String fileName = ResourceStore.fileNameFor(o, loc);
        ResourceStore s = null;
        
        if (!resourceCache.containsKey(fileName) )
        {
            s = new ResourceStore(o, loc);
            s.loadStrings(App.getContext());
            resourceCache.put(fileName, s);
            OmLogger.info(TAG, "Added default store to resources table... Store = " + o);
        }else {
            s = resourceCache.get(fileName);
        }
        return s;
    }

    /**
     * Removes the cached stores other than the default US ones. 
     */
    private void evictStaleStores()
    {
        // Removing through the iterator avoids ConcurrentModificationException during the loop.
        for (Iterator<Map.Entry<String, ResourceStore>> it = resourceCache.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, ResourceStore> entry = it.next();
            ResourceStore store = entry.getValue();
            if (!store.isUsLocale())
            {
                it.remove();
            }
        }
    }

    private void readFile(StoreFile s) throws FileNotFoundException {
    	// Captured by the listener, so every key created from this file carries the file's origin.
    	final Origin store = s.getStore();

     
        NotificationConfigParser parser = new NotificationConfigParser(new NotificationConfigParser.ConfigListener()
        {
            @Override
            public void addNotification(NotificationBuilder n)
            {
                String id = n.getResponseKey().getKey();            
                notificationsById.put(id, n);
            }

            @Override
            public ResponseKey createNotificationId(String key)
            {
                return new ResponseKey(store, key);
            }

            @Override
            public Label createStringId(String resourceId)
            {
                return new Label(resourceId);
            }

            @Override
            public void removeNotification(ResponseKey id)
            {
            	String idStr = id.getKey();
                notificationsById.remove(idStr);
            }

            @Override
            public void setVersionInfo(String location, String delimiter, String version)
            {
            	// Version info is taken only from dedicated files; each later dedicated file
            	// overwrites it.
            	if (s.isDedicated()) {
                    versionInfo = new VersionInfo(location, delimiter, version);
            	} 
            }
        });        
        
        InputStream inFile = null;  
        try
        {
            inFile = new FileInputStream(s);   
            parser.readXML(inFile);
        } catch (Exception e){
            OmLogger.error(TAG, "Exception:", e.getMessage());
            // Any parse or open failure is rethrown as RuntimeException after logging. The finally
            // block still closes the stream.
            throw new RuntimeException(e);
        } finally
        {
            closeQuietly(inFile);
        }
    }



    /**
     * Deletes everything in the store. 
     */
    void clearAll() {
        // versionInfo and currentLocale survive this call.
        notificationsById.clear();
        resourceCache.clear();
    }

    /**
     * @param stream
     * @return true if the file was loaded properly. 
     */
    boolean loadFile(StoreFile stream) {
        // Returns false when the file is absent or reading throws. Notifications added before a
        // failure stay in the map.
        boolean result = true;    
        try
        {
            if (stream.exists()) {
                // parse the file and get all the notifications.
                readFile(stream);
            } else {
                result = false;
            }

        } catch (FileNotFoundException e0) {
            OmLogger.info(TAG, "File not found: " + stream.getPath() );
            result = false;
        } catch (Exception e1) {
        	OmLogger.info(TAG, "Exception occured while processing file: " + stream.getPath());
        	e1.printStackTrace();
        	result = false;
        }
        return result;
    }
 
    /**
     * @param id
     * @return Notification for the id specified, null if there's no match for id
     */
    public NotificationBuilder get(ResponseKey id) {
    	// The resolver is set on every lookup, so a returned builder uses the store for the locale
    	// current at that moment.
    	NotificationBuilder n = notificationsById.get(id.getKey());
    	if(n != null) {
    		// Ensure that we are set to the right resources. 
    		n.setResolver(loadStore(n.getResponseKey().getSource()));
    	}
    	return n;
    }
    
    /**
     * Looks up the value in the store specified, returns an empty string when not found
     * 
     * @param s
     * @param key
     * @return String value for the specified resource key. 
     */
    public String getResourceValue(Origin s, String key)
    {
    	ResourceStore rs = loadStore(s);
        String value = "";
        if (rs != null)
        {
            if (rs.hasString(key, true))
            {
                ResourceStore.ResourceEntry entry = rs.getEntry(key);
                if (entry != null)
                {
                    value = entry.readContent();
                }
            }
        }
        return value;
    }

    /**
     * @return version string
     */
    public String getVersion() {
    	return versionInfo != null? versionInfo.getString() : "";
    }
}
