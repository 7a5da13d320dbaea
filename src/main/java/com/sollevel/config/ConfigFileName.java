/*
 * Holds a configuration file's base name and extension and turns them into file names of the form
 * name.extension, for lookups and path building.
 */
package com.sollevel.config;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ConfigFileName {

    final String name;
    final String extension;

    public ConfigFileName(String filename, String ext) {
        this.name = filename;
        this.extension = ext;
    }

    public static String combine(String name, String extension) {
        return name + "." + extension;
    }

    /**
     * Gets a list of filenames with the extension in lower case and in upper case, like .txt and .TXT
     */
    public List<String> getFileNamesWithVariedExtn() {
        List<String> result = new LinkedList<String>();
        // Both forms use Locale.US, so the case change does not depend on the device locale; the
        // lower-case form is listed first.
        String firstPattern = ConfigFileName.combine(name, extension.toLowerCase(Locale.US));
        String secondPattern = ConfigFileName.combine(name, extension.toUpperCase(Locale.US));
        result.add(firstPattern);
        result.add(secondPattern);
        return result;
    }

    public String getFullFilename() {
        return ConfigFileName.combine(name, extension);
    }

    /**
     * Tries the lower-case extension first, then the upper-case one; for (PreAuthV2, XML) that is
     * PreAuthV2.xml then PreAuthV2.XML. Mixed case such as .Xml is not tried, and null is returned
     * when neither exists.
     */
    public File searchIgnoringExtnCase(String parentDir) {
        List<String> filenameList = getFileNamesWithVariedExtn();
        for (String currentFile : filenameList) {
            File file = new File(parentDir, currentFile);
            if (file.exists()) {
                return file;
            }
        }
        return null;

    }

    @Override
    public String toString() {
        return this.getFullFilename();
    }
}
