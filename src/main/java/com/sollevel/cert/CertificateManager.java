/*
 * Keeps an in-memory table of installed certificates grouped by their CertKey, plus a static list
 * of certificates registered for install, and mirrors both into two databases. Construction opens
 * an install DB and a registry DB, rebuilds the table from the first and the pending list from the
 * second. Registering a .cer/.crt file parses it, gives it a uname built from its prefix and a
 * counter, writes it to the registry DB and appends it to the pending list. The caller takes the
 * head of that list, and after installing it passes the cert back, which moves it into the table
 * and install DB and deletes its registry row. Lookups by key return the earliest-starting valid
 * cert, because each key's list is kept sorted by valid-from date.
 */
package com.sollevel.cert;

import android.content.Context;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

public class CertificateManager
{
    private static final String ClassName = "CertificateManager";
    private static final String ClassTag = "OM." + ClassName;
    /**
     * Static, so every CertificateManager shares one pending list, and each construction replaces
     * it with the registry DB contents in initialize. needToInstallCerts reads it without an
     * instance.
     */
    private static LinkedList <Certificate2> pendingInstalls = new LinkedList <Certificate2>();

    /**
     * Maps each key to its certs in ascending valid-from order; every insertion path re-sorts the
     * list, and findCert relies on that order.
     */
    private Map <CertKey, LinkedList <Certificate2>> certTable = null;
    private Context context = null;
    /**
     * printCertTable dumps only while this is true, and the per-add detail messages print only
     * while it is false; no method here assigns it.
     */
    private boolean quiet = true;
    /**
     * Placed between prefix and counter in appendSuffix, so prefix "ABC" with counter 7 gives
     * uname "ABC_i7".
     */
    private final String unameSuffix = "_i";
    /**
     * Used only as the starting capacity of the table that restoreFromDb builds.
     */
    private int initialCapacity = 16;
    private boolean initialized = false;

    // Store for generating suffix
    private ApplicationPrefs suffixCounter = null;
    /**
     * One version is passed to both DB constructors and to every CertDbFactory.getDb call, so rows
     * that are inserted and rows built for deletion use the same format.
     */
    private final CertDbFactory.DbVersion dbVersion = CertDbFactory.DbVersion.VERSION_1;
    private CertificateDb installDb = null;
    private RegistrationDb registryDb = null;

    public CertificateManager(Context context) {
        final String tag = ClassName;
        final String m = tag+"(): ";

        logEntry(m);
        this.context = context;
        this.certTable = new HashMap<CertKey, LinkedList<Certificate2>>();
        suffixCounter = ApplicationPrefs.getInstance(this.context);
        // Both DBs must exist before initialize, because it queries them to rebuild the table and
        // the pending list.
        installDb = new CertificateDb(this.context, dbVersion);
        registryDb = new RegistrationDb(this.context, dbVersion);
        initialize();
        logExit(m);
    }

    /**
     * Each logging helper prefixes the method label to the text and logs it at debug level under
     * ClassTag.
     */
    private static void logEntry(final String m) {
        OmLogger.debug(ClassTag, new Object[] { m+"Entry" });
    }

    private static void logExit(final String m) {
        OmLogger.debug(ClassTag, new Object[] { m+"Exit" });
    }

    private static void logExitMessage(final String m, final String message) {
        OmLogger.debug(ClassTag, new Object[] { m+"Exit: "+message });
    }

    private static void logMessage(final String m, final String message) {
        OmLogger.debug(ClassTag, new Object[] { m+message });
    }

    /**
     * Walks the list in order and returns the first cert whose match(key) and isValid() both hold.
     * With the list sorted by valid-from, that is the earliest-starting valid cert. Returns null
     * for a null list or key, or when no cert qualifies.
     */
    private synchronized Certificate2 findCert(CertKey key, LinkedList <Certificate2> list) {
        final String m = "findCert(): ";
        Certificate2 cert = null;
        logEntry(m);

        // Search for valid certificate
        if (null == list || null == key) {
            logExitMessage(m, null == list ? "Exit: List is null" : "Exit: Key is null");
            return null;
        } else {
            ListIterator <Certificate2> itr = list.listIterator();
            while (itr.hasNext()) {
                Certificate2 candidate = itr.next();
                // Verify cert is valid
                if (candidate.match(key) && candidate.isValid()) {
                    logMessage(m, "Found entry: "+candidate.toString());
                    cert = candidate;
                    break;
                }
            }
        }
        logExit(m);
        return cert;
    }

    /**
     * Runs once from the constructor, after both DBs exist.
     */
    private synchronized void initialize() {
        final String meth = "initialize(): ";
        logEntry(meth);
        // restoreFromDb returns null when the DB is empty. In that case the empty HashMap built
        // in the constructor stays in place.
        Map <CertKey, LinkedList <Certificate2>> table = restoreFromDb();
        if (null != table) {
            certTable = table;
            printCertTable(certTable);
        }

        // Load pending certs from db
        pendingInstalls = loadPendingFromDb();
        initialized = true;

        logExit(meth);
    }

    /**
     * Builds a row with id -1 from the key's issuedBy/issuedTo and the cert's uname and bytes,
     * then inserts it. If the factory returns null, nothing is written and the caller is not told.
     * An insert failure is rethrown as a new RuntimeException carrying only the original message.
     */
    private synchronized void commit(CertificateDb logDb, CertKey key, Certificate2 cert) {
        final String meth = "commit(): ";
        logEntry(meth);
        CertDb db = CertDbFactory.getDb(dbVersion, -1, key.issuedBy, key.issuedTo, cert.getUname(), cert.getBytes());
        if (null == db) {
            logExitMessage(meth, "Failed to generate a db entry");
            return;
        } else {
            logMessage(meth, "Adding entry into DB");
            try {
                logDb.insert(db);
            } catch (RuntimeException e) {
                logExitMessage(meth, e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            logExit(meth);
        }
    }

    /**
     * Debugging method that pretty prints a certificate.
     * @param certList  - List of certificates.
     *
     */
    private synchronized void printCertList(LinkedList <Certificate2> certList) {
        final String meth = "debugListPrettyPrint(): ";
        if (null != certList) {
            ListIterator <Certificate2> itr = certList.listIterator();
            int index = 0;
            while (itr.hasNext()) {
                String cert = itr.next().toString();
                logMessage(meth, "Certificate "+index+"\n");
                logMessage(meth, cert);
                logMessage(meth, "\n*****************************\n");
                index++;
            }
        }
    }

    /**
     * Debugging method that pretty prints a certificate table.
     * @param table - Certificate table to be printed.
     *
     */
    private synchronized void printCertTable(Map <CertKey, LinkedList <Certificate2>>table) {
        final String meth = "debugCertTablePrettyPrint(): ";

        if (quiet) {
            Iterator keys = table.entrySet().iterator();
            while (keys.hasNext()) {
                Map.Entry <CertKey, LinkedList <Certificate2>> mapEntry = (Map.Entry <CertKey, LinkedList <Certificate2>>)keys.next();
                logMessage(meth, "- - - - - - - - - - - - - - -");
                logMessage(meth, mapEntry.getKey().toString());
                logMessage(meth, "-----------------------------");
                printCertList(mapEntry.getValue());
            }
        }
    }
    
    /**
     * Duplicate test based on equals, unlike findCert, which uses match and isValid. A null list
     * gives false, so a key absent from the table counts as "no match".
     */
    private synchronized boolean findMatch(Certificate2 cert, LinkedList <Certificate2> list) {
        final String m = "findMatch(): ";
        logEntry(m);

        boolean found = false;
        if (null == list || null == cert) {
            logExitMessage(m, null == list ? "Exit: List is null" : "Exit: Cert is null");
            return false;
        } else {
            ListIterator <Certificate2> itr = list.listIterator();
            logMessage(m, "List length: "+list.size());
            while (itr.hasNext()) {
                if (itr.next().equals(cert)) {
                    found = true;
                    logMessage(m, "Found matching certificate");
                    break;
                }
            }
        }
        logExit(m);
        return found;
    }

    /**
     * Restore-time counterpart of add(Certificate): it parses the stored bytes and files the cert
     * under the key derived from the parsed cert, not under the row's issuer columns. It writes
     * nothing back to the DB. It returns true both when the cert is added and when an equal cert
     * is already present.
     */
    private synchronized boolean addToTable(Map <CertKey, LinkedList <Certificate2>> table,
                                            CertDb dbElement) {
        final String meth = "add(Map, Certificate): ";
        logEntry(meth);

        // Validate input
        if (null == table || null == dbElement) {
            logExitMessage(meth, null == table ? "Exit: Table is null" : "Exit: dbElement is null");
            return false;
        }

        Certificate2 cert;
        try {
            // A parse failure is rethrown, which propagates out of restoreFromDb and aborts
            // construction.
            cert = new Certificate2(dbElement.getCert());
        } catch (RuntimeException e) {
            logExitMessage(meth, e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        CertKey key = cert.getCertKey();

        printCertTable(table);

        // Add to table if it doesn't exist
        if (!table.containsKey(key)) {
            // Add if null or doesn't exist
            if (!quiet) {
                logMessage(meth, "Adding list for Issued by/to: "+key.toString());
            }
            table.put(key, new LinkedList <Certificate2>());
        } else {
            // Returning true here keeps restoreFromDb from logging a duplicate row as a failure.
            if (true == findMatch(cert, table.get(key))) {
                // Do nothing
                logExitMessage(meth, "Cert is already registered");
                return true;
            }
        }

        // Set name and store
        cert.setUname(dbElement.getUname());
        
        // Add cert to the table
        if (!table.get(key).add(cert)) {
            return false;
        } else {
            if (!quiet) {
                logMessage(meth, "Adding to key: "+key.toString());
                logMessage(meth, "Adding cert: "+cert.toString());
            }

            // Resort list
            Collections.sort(table.get(key), new Comparator<Certificate2>() {
                    /* Comparator specifies when dates are less than, greater than, or equal to each other */
                    @Override
                    public int compare(Certificate2 cert1, Certificate2 cert2) {
                        long date1 = cert1.getValidFromLong();
                        long date2 = cert2.getValidFromLong();
                        return date1 < date2 ? -1
                            : date1 == date2 ? 0 : 1;
                    }
                });

            // Dump the contents
            printCertTable(table);
        }

        logExit(meth);

        return true;
    }

    /**
     * Returns null, not an empty map, when the install DB has no rows; initialize depends on that
     * to keep the constructor's empty table.
     */
    private synchronized Map <CertKey, LinkedList <Certificate2>> restoreFromDb() {
        final String meth = "restoreFromDb(): ";

        logEntry(meth);
        Map <CertKey, LinkedList <Certificate2>> table = null;
        CertRowList rows = installDb.query();
        if (rows.isEmpty()) {
            // Empty
            logExitMessage(meth, "Nothing returned from db");
        } else {
            // Populate table
            table = new HashMap <CertKey, LinkedList <Certificate2>>(initialCapacity);
            CertDb element;

            // Dump list to table
            Iterator itr = rows.iterator();
            while (itr.hasNext()) {
                element = (CertDb)itr.next();
                logMessage(meth, "Adding db entry: "+element);
                // A row that cannot be added is logged and skipped; the remaining rows are still
                // loaded.
                if (!addToTable(table, element)) {
                    logMessage(meth, "Unable to add entry");
                }
            }

            logExit(meth);
        }

        return table;
    }

    /**
     * Mirror of commit: it deletes the row built from the same fields. Failures are handled the
     * same way, silent skip on a null row and rethrow on a delete exception.
     */
    private synchronized void removeFromDb(CertificateDb logDb, CertKey key, Certificate2 cert) {
        final String meth = "remove(db): ";
        logEntry(meth);
        // The row is built the same way as in commit, so delete receives an entry with the same
        // fields that were inserted.
        CertDb db = CertDbFactory.getDb(dbVersion, -1, key.issuedBy, key.issuedTo, cert.getUname(), cert.getBytes());
        if (null == db) {
            logExitMessage(meth, "Failed to generate a db entry");
            return;
        } else {
            logMessage(meth, "Removing entry from DB");
            try {
                logDb.delete(db);
            } catch (RuntimeException e) {
                logExitMessage(meth, e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            logExit(meth);
        }
    }

    /**
     * Reads the counter's current value and formats it. Any advancing of the counter happens
     * inside getSuffix, not here.
     */
    private synchronized String appendSuffix(String prefix) {
        final String m = "appendSuffix(): ";
        logEntry(m);
        long suffix = suffixCounter.getSuffix();
        logMessage(m, "Current suffix: "+suffix);
        String uname = prefix + unameSuffix + suffix;
        logExitMessage(m, "Uname: "+uname);
        return uname;
    }

    /**
     * Always returns a non-null list, empty when the registry DB has no rows. Certs are appended
     * in the order the rows iterate.
     */
    private synchronized LinkedList <Certificate2> loadPendingFromDb() {
        final String meth = "restoreRegFromDb(): ";

        LinkedList <Certificate2> list = new LinkedList <Certificate2>();
        logEntry(meth);
        CertRowList rows = registryDb.query();
        if (rows.isEmpty()) {
            // Empty
            logExitMessage(meth, "Nothing returned from db");
        } else {
            CertDb element;
            Certificate2 cert;
            Iterator itr = rows.iterator();
            while (itr.hasNext()) {
                element = (CertDb)itr.next();
                // Parses the stored bytes through the static byte[] factory; the uname is then
                // copied from the row.
                cert = CertificateManager.getCert(element.getCert());
                logMessage(meth, "Adding db entry: "+element);
                cert.setUname(element.getUname());
                if (!list.add(cert)) {
                    logMessage(meth, "Unable to add entry");
                }
            }

            logExit(meth);
        }

        return list;
    }

    /**
     * A null file gives null. Only names ending in ".cer" or ".crt" are parsed; the check is
     * case-sensitive, so "ca.CRT" throws IOException. A parse RuntimeException is logged and
     * yields null rather than propagating.
     */
    public static Certificate2 getCert(File file)
        throws IOException {
        Certificate2 cert = null;

        final String m = "getCert(File): ";
        logEntry(m);

        if (null == file) {
            logExitMessage(m, "File is null");
            return cert;
        } else {
            String fileName = file.getName();
            if (fileName.endsWith(".cer") ||
                fileName.endsWith(".crt")) {
                try {
                    cert = new Certificate2(file);
                    logMessage(m, "Was able to instantiate cert: "+file);
                } catch (RuntimeException e) {
                    logMessage(m, e.getMessage());
                    e.printStackTrace();
                    logExitMessage(m, "Unable to instantiate cert: "+file);
                    return cert;
                }
            } else {
                throw new IOException("Invalid cert filename suffix");
            }
        }

        logExit(m);
        return cert;
    }

    /**
     * Returns null for a null array or when parsing throws a RuntimeException, so callers must
     * handle null.
     */
    public static Certificate2 getCert(byte[] bytes) {
        Certificate2 cert = null;

        final String m = "getCert(byte[]): ";
        logEntry(m);

        if (null == bytes) {
            logExitMessage(m, "Array is null");
            return cert;
        } else {
            try {
                cert = new Certificate2(bytes);
                logMessage(m, "Was able to instantiate cert");
            } catch (RuntimeException e) {
                logMessage(m, e.getMessage());
                e.printStackTrace();
                logExitMessage(m, "Unable to instantiate cert");
                return cert;
            }
        }

        logExit(m);
        return cert;
    }

    /**
     * Propagates the IOException for a bad suffix, and returns null when the file cannot be
     * parsed.
     */
    public static CertKey getKey(File file)
        throws IOException {
        CertKey key = null;

        final String m = "getKey(): ";
        logEntry(m);

        Certificate2 cert;
        try {
            cert = CertificateManager.getCert(file);
        } catch (IOException e) {
            logExitMessage(m, e.getMessage());
            throw e;
        }

        if (null == cert) {
            logExitMessage(m, "Unable to generate cert from file");
            return null;
        } else {
            logMessage(m, "Found valid key for: "+file);
            key = cert.getCertKey();
            logExitMessage(m, "Returned key: "+key);
        }

        return key;
    }
    
    /**
     * Static, so it reports the shared pending list without needing an instance.
     */
    public static boolean needToInstallCerts() {
        return !pendingInstalls.isEmpty();
    }
    
    /**
     * Files the cert under its own key and returns that key. A null cert returns null. If an equal
     * cert is already listed, the existing key is returned and nothing is written to the install
     * DB. Otherwise the cert is appended, the list is re-sorted, and a row is committed.
     */
    public synchronized CertKey add(Certificate2 cert) {
        final String meth = "add(Certificate): ";

        logEntry(meth);
        CertKey key = null;

        if (null == cert) {
            logExitMessage(meth, "Exit: Cert is null");
            return key;
        }

        // Get key from cert
        key = cert.getCertKey();

        printCertTable(certTable);

        // Add to table if it doesn't exist
        if (!certTable.containsKey(key)) {
            // Add if null or doesn't exist
            if (!quiet) {
                logMessage(meth, "Adding list for Issued by/to: "+key.toString());
            }
            certTable.put(key, new LinkedList <Certificate2>());
        } else {
            if (true == findMatch(cert, certTable.get(key))) {
                // Do nothing
                logExitMessage(meth, "Cert is already registered");
                return key;
            }
        }

        // Add cert to the table
        if (!certTable.get(key).add(cert)) {
            key = null;
        }

        if (!quiet) {
            logMessage(meth, "Adding to key: "+key.toString());
            logMessage(meth, "Adding cert: "+cert.toString());
        }

        // Resort list
        Collections.sort(certTable.get(key), new Comparator<Certificate2>() {
                /* Comparator specifies when dates are less than, greater than, or equal to each other */
                @Override
                public int compare(Certificate2 cert1, Certificate2 cert2) {
                    long date1 = cert1.getValidFromLong();
                    long date2 = cert2.getValidFromLong();
                    return date1 < date2 ? -1
                        : date1 == date2 ? 0 : 1;
                }
            });

        // Dump the contents
        printCertTable(certTable);

        // Add to DB
        commit(installDb, key, cert);

        logExit(meth);
        return key;
    }

    /**
     * Looks the argument up in the pending list by equals and works with the pending instance,
     * which carries the uname assigned at registration. The result is whether that instance was
     * removed from the list, so an unknown cert returns false with no changes.
     */
    public synchronized boolean addInstalledCert(Certificate2 cert) {
        boolean success = false;
        final String m = "addInstalledCert(): ";
        logEntry(m);

        if (null == pendingInstalls || null == cert) {
            logExitMessage(m, (null == cert) ? "Cert is null" : "Pending cert list is null");
            return false;
        }

        // Get the cert
        Certificate2 found = null;
        for (Certificate2 item : pendingInstalls) {
            if (item.equals(cert)) {
                logMessage(m, "Found cert: "+cert.getFile());
                found = item;
                break;
            }
        }

        // Remove from pending certs
        if (null != found) {
            // Add to approved cert table
            add(found);

            // remove from pending list and db
            success = pendingInstalls.remove(found);
            // The delete row is built from the same key and uname that registerCertFileForInstall
            // committed, so it targets that registry row.
            removeFromDb(registryDb, found.getCertKey(), found);
        }

        logExitMessage(m, success ? "" : "Unable to remove cert");
        return success;
    }

    /**
     * Peeks at the head without removing it, so repeated calls return the same cert until
     * addInstalledCert removes it. Returns null when nothing is pending.
     */
    public synchronized Certificate2 getNextCertToInstall() {
        Certificate2 cert = null;
        final String m = "getNextCertToInstall(): ";
        logEntry(m);

        if (needToInstallCerts()) {
            cert = pendingInstalls.getFirst();
            if (null == cert) {
                logExitMessage(m, "Couldn't find registry entry");
                return null;
            } else {
                logExitMessage(m, (null == cert) ? "Unable to get registered cert" : "");
            }
        } else {
            logExitMessage(m, "No registered certs");
            return null;
        }

        return cert;
    }

    /**
     * Returns null for a null key, an unknown key, an empty list, or no valid match. An empty list
     * also causes its key to be dropped from the in-memory table only.
     */
    public synchronized Certificate2 getValidCert(CertKey key) {
        final String meth = "getValidCert(): ";
        logEntry(meth);
        Certificate2 cert = null;

        if (null == key) {
            logExitMessage(meth, "Key is null");
        } else {
            // Search table
            printCertTable(certTable);
            // Verify key exists and list isn't empty
            if (certTable.get(key) == null) {
                logExitMessage(meth, "Key not found: "+key);
            } else if (certTable.get(key).isEmpty()) {
                logExitMessage(meth, "List is empty. Removing key");
                certTable.remove(key);
            } else {
                // Get certificate match
                cert = findCert(key, certTable.get(key));
            }
        }

        return cert;
    }

    public synchronized String getValidCertUname(CertKey key) {
        final String meth = "getValidCertUname(): ";
        logEntry(meth);
        String uname = null;

        if (null == key) {
            logExitMessage(meth, "Key is null");
        } else {
            // Search table
            printCertTable(certTable);

            // Verify key exists and list isn't empty
            if (certTable.get(key) == null) {
                logExitMessage(meth, "Key not found: "+key);
            } else if (certTable.get(key).isEmpty()) {
                logExitMessage(meth, "List is empty. Removing key");
                certTable.remove(key);
            } else {
                Certificate2 cert = findCert(key, certTable.get(key));

                if (null != cert) {
                    // Construct prefix
                    uname =  "keystore://"+"CACERT_" + cert.getUname();
                }

                printCertTable(certTable);

                logExitMessage(meth, "Exit: Uname = "+((uname == null) ? "NULL. NO MATCH FOUND!" : uname));
            }
        }

        return uname;
    }

    /**
     * A path that is not a directory is registered as a single file. Otherwise each .cer/.crt
     * entry is registered in listing order, and the method stops at the first failure, leaving
     * earlier entries registered. A directory with no matching names yields an empty array and
     * returns true; only a null listing returns false.
     */
    public synchronized boolean registerCertDirForInstall(File directory) {
        final String meth = "registerCertDirForInstall(): ";
        logEntry(meth);

        if (null == directory) {
            logExitMessage(meth, "Directory is null");
            return false;
        }

        // If not a directory, try installing as a file
        if (!directory.isDirectory()) {
            logExitMessage(meth, "Not a directory. Try installing as a file");
            return registerCertFileForInstall(directory);
        }

        // Iterate through user cert directory and register each cert file
        File certFile = null;
        String [] certFileArray = directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".cer") || name.endsWith(".crt")) {
                        return true;
                    }
                    return false;
                }
            });

        if (null != certFileArray) {
            for (int i = 0; i < certFileArray.length; i++) {
                // The child path is built by concatenating the directory, "/" and the listed name.
                certFile = new File(directory+"/"+certFileArray[i]);
                if (!registerCertFileForInstall(certFile)) {
                    // Exit on first failed to add
                    logExitMessage(meth, "Failed to register file: "+certFile);
                    return false;
                }
            }
            // Succeeded if got all the way through
            logExitMessage(meth, "Registered files in: "+directory);
            return true;
        } else {
            logExitMessage(meth, "No files in directory");
            return false;
        }
    }

    /**
     * Returns true without writing anything when an equal cert is already installed or pending.
     * Returns false for a null file, a wrong suffix, or a parse failure. Otherwise it names the
     * cert, commits it to the registry DB, and appends it to the pending list.
     */
    public synchronized boolean registerCertFileForInstall(File file) {
        final String m = "registerCertFileForInstall(): ";
        logEntry(m);

        // Validate input param
        if (null == file) {
            logExitMessage(m, "File is null");
            return false;
        } else {
            logMessage(m, "Registering file: "+file);
        }

        // Get cert from file
        Certificate2 cert;
        try {
            cert = CertificateManager.getCert(file);
        } catch (IOException e) {
            logExitMessage(m, e.getMessage());
            return false;
        }

        if (null == cert) {
            logExitMessage(m, "Unable to create cert. File: "+file);
            return false;
        } else {
            // Check to see if we've installed this cert before
            if (true == findMatch(cert, certTable.get(cert.getCertKey()))) {
                logExitMessage(m, "Cert is already installed. File: "+file);
                return true;
            } else {
                // Check registry
                Iterator itr = pendingInstalls.iterator();
                while (itr.hasNext()) {
                    if (cert.equals(itr.next())) {
                        logExitMessage(m, "Already registered file: "+file);
                        return true;
                    }
                }

                // Create and set name for the cert
                cert.setUname(appendSuffix(cert.getPrefix()));

                // Store pairing
                commit(registryDb, cert.getCertKey(), cert);

                logExit(m);

                // Add to list
                return pendingInstalls.add(cert);
            }
        }
    }
}
