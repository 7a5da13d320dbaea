/*
 * File and stream compression helpers built on java.util.zip. Zipping walks directories
 * recursively in one of two ways. listFilePaths gives entries relative to one root, while
 * addFileToZip filters by directory substrings and file extensions and names entries by absolute
 * path. unzip writes each entry below a target directory after checking that its canonical path
 * stays inside it, and the two extract methods locate or copy an archive into app storage before
 * calling unzip. compress gzips a string in memory.
 */
package com.sollevel.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Depth-first list of the absolute paths of regular files only, so empty directories leave no
     * trace in the result.
     */
    private static List<String> listFilePaths(File directory) {
        List<String> fileList = new ArrayList<String>();
        for (File file : directory.listFiles()) {
            if (file.isFile()) {
                fileList.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                fileList.addAll(listFilePaths(file));
            }
        }
        return fileList;
    }

    /**
     * Only logs a close failure, so it can run from a finally block without replacing the result
     * already decided. Null is accepted for when the archive or stream never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException io_ex) {
                OmLogger.e("OM.ZipUtil", "Exception at close :", io_ex.getMessage());
            }
        }
    }

    private static void checkEntryInsideDir(String targetDir, String entryName) throws IOException {
        // Both paths are canonicalised, so ".." segments and symbolic links are resolved before
        // comparing. Appending the separator to the base keeps a sibling such as /data/app2 from
        // passing as inside /data/app. Example: target /data/app with entry ../x resolves to
        // /data/x, which fails the prefix test and throws.
        String basePath = new File(targetDir).getCanonicalPath();
        String destPath = new File(targetDir + "/" + entryName).getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(basePrefix)) {
            throw new IOException("zip entry outside target directory: " + entryName);
        }
    }

    /**
     * Case-insensitive substring test over the whole absolute path. A null file or a null list
     * yields false.
     */
    private static boolean pathContainsAny(File fileToTest, String[] strings) {
        boolean result = false;
        if (fileToTest != null) {
            String path = fileToTest.getAbsolutePath().toLowerCase();
            if (strings != null) {
                for (String str : strings) {
                    if (path.contains(str.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /*
     * add the file or folder to zipped file; a file is added when its path contains
     * one of skipDirGroup or its name does not end with one of skipFileExt
     */
    public static boolean addFileToZip(File fileToZip, ZipOutputStream zout, String[] skipFileExt, String[] skipDirGroup) {
        boolean result = true;
        byte[] buf = new byte[4096];

        try {
            if (fileToZip.isFile()) {
                // With skipFileExt {".log"} and skipDirGroup {"crash"}, /d/crash/a.log is zipped
                // because its directory matches, while /d/other/a.log is left out.
                if (pathContainsAny(fileToZip, skipDirGroup) || !nameEndsWithAny(fileToZip, skipFileExt)) {
                    // read the file and write file path into zip
                    FileInputStream fis = new FileInputStream(fileToZip.getAbsolutePath());
                    try {
                        String filePath = fileToZip.getAbsolutePath();
                        // Drops the leading slash of the absolute path, so /sdcard/a.txt becomes
                        // the entry sdcard/a.txt.
                        String zipEntry = filePath.substring(1, filePath.length());
                        zout.putNextEntry(new ZipEntry(zipEntry));
                        int length;
                        while ((length = fis.read(buf)) > 0) {
                            zout.write(buf, 0, length);
                        }
                    } finally {
                        fis.close();
                    }
                    zout.closeEntry();
                }
            } else if (fileToZip.isDirectory()) {
                // go through the folder and subfolders
                for (String children : fileToZip.list()) {
                    // Each child is handled by its own recursive call, which catches and logs its
                    // own failures. The value returned here reflects only errors at this level.
                    addFileToZip(new File(fileToZip.getAbsoluteFile() + "/" + children), zout, skipFileExt, skipDirGroup);
                }
            }
        } catch (Exception ex) {
            OmLogger.e("OM.ZipUtil", "addFileToZip failed " + ex.getMessage());
            result = false;
        }

        return result;
    }

    // Zips all files below the given directory, with entry names relative to it.
    public static void addFilesToZipFile(File fileList, String zipFilePath) {
        FileOutputStream fos = null;
        ZipOutputStream zout = null;
        boolean done = false;
        try {
            String dir = fileList.getAbsolutePath();
            List<String> files = listFilePaths(fileList);
            fos = new FileOutputStream(zipFilePath);
            zout = new ZipOutputStream(fos);
            for (String filePath : files) {
                // Strips the root and then the separator left behind: with root /a/b, file
                // /a/b/c/d.txt becomes /c/d.txt and then the entry c/d.txt.
                String zipEntry = filePath.replace(dir, "");
                zout.putNextEntry(new ZipEntry(zipEntry.substring(1, zipEntry.length())));
                FileInputStream fis = new FileInputStream(filePath);
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zout.write(buffer, 0, length);
                    }
                } finally {
                    fis.close();
                }
                zout.closeEntry();

            }
            // Closing inside the try makes a failure to finish the archive count as an error. done
            // is set only after both closes succeed.
            zout.close();
            fos.close();
            done = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On failure, the partly written zip is deleted, but only if the output file had been
            // opened.
            if (!done) {
                // Closing the zip stream also closes the file stream under it.
                closeQuietly(zout);
                closeQuietly(fos);
                if (fos != null) {
                    new File(zipFilePath).delete();
                }
            }
        }
    }

    /**
     * Only the file name is lowercased, so extensions must be given in lower case to match. A null
     * list yields false.
     */
    private static boolean nameEndsWithAny(File fileToTest, String[] fileExts) {
        boolean result = false;
        String fileName = fileToTest.getName().toLowerCase();
        if (fileExts != null) {
            for (String str : fileExts) {
                if (fileName.endsWith(str)) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Null or empty input gives an empty array rather than a gzip header. If a write fails, the
     * bytes gathered so far are returned after logging.
     */
    public static byte[] compress(String string) {
        if (string == null || string.length() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
            gzip.write(string.getBytes("UTF-8"));
            gzip.close();
        } catch (Exception e) {
            OmLogger.e("OM.ZipUtil", e.getMessage());
        }
        return byteStream.toByteArray();
    }

    /**
     * Copy bytes from an InputStream to an OutputStream and close both streams.
     *
     * @param in  the InputStream to read from
     * @param out the OutputStream to write to
     * @throws IOException in case of I/O errors
     */
    public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        try {
            // read returns -1 only at end of stream. Both streams are closed in the finally block,
            // the output even when closing the input throws, so the caller hands over ownership of
            // both.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /*
     * Method to extract the zip file contents to desired target folder
     */
    public static boolean extractZipFile(Context context, String originDirName, String srcFile, String targetDirName) {
        boolean result = false;

        try {
            // Both directories come from Context.getDir, so they are app-private directories named
            // by the arguments, and srcFile is looked up inside the origin one.
            File zipFilePath = new File(context.getDir(originDirName, Context.MODE_PRIVATE), srcFile);
            if (!zipFilePath.exists()) {
                OmLogger.e("OM.ZipUtil", String.format("%s not found", srcFile));
            } else {
                // check the target directory and create if it doesn't exist
                File targetDirPath = context.getDir(targetDirName, Context.MODE_PRIVATE);

                if (!targetDirPath.exists() && !targetDirPath.mkdirs()) {
                    OmLogger.e("OM.ZipUtil", String.format("mkdirs failed for %s", targetDirName));
                } else if (!unzip(zipFilePath.toString(), targetDirPath.toString())) {
                    OmLogger.e("OM.ZipUtil", String.format("failed to unzip %s to %s", srcFile, targetDirName));
                } else {
                    OmLogger.d("OM.ZipUtil", "extractZipFile succeeded");
                    result = true;
                }
            }
        } catch (Exception e) {
            OmLogger.e("OM.ZipUtil", String.format("extractZipFile failed: %s", e.getMessage()));
        }
        return result;
    }

    //This method in addition to extracting the zip file contents to
    //desired target folder, deletes the zip file.
    public static void extractZipResource(Context context, int rawId, String destDir) {
        // check the directory to save the files and create if it doesn't exist
        File dir = new File(destDir);
        // The last component of destDir is reused as the temporary zip file name inside its
        // parent, and the archive is extracted into that parent, not into destDir. Example:
        // /files/pack gives the zip file /files/pack, whose contents land in /files.
        File parentDir = new File(dir.getParent());
        String zipFilePath = dir.getName();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        File file = null;
        FileOutputStream fo = null;
        InputStream is = null;
        try {
            // read the raw resource
            is = context.getResources().openRawResource(rawId);
            if (is != null) {
                // now write the file
                int bytesRead;
                byte[] buf = new byte[4096];
                while ((bytesRead = is.read(buf)) > 0) {
                    // The output file is opened only when the first non-empty chunk arrives, so an
                    // empty resource creates no file and the unzip below is skipped.
                    if (fo == null) {
                        file = new File(parentDir, zipFilePath);
                        fo = new FileOutputStream(file);
                    }
                    fo.write(buf, 0, bytesRead);
                }
                if (fo != null) {
                    fo.close();
                }
            }
        } catch (Exception e) {
            OmLogger.e("OM.ZipUtil", e.getMessage());
        } finally {
            closeQuietly(is);
            closeQuietly(fo);
        }
        // The path is rebuilt here because file stays null when nothing was written. The archive
        // is removed after unzip whatever unzip returns.
        file = new File(parentDir.getPath(), zipFilePath);
        if (file.exists()) {
            unzip(file.toString(), parentDir.toString());
            file.delete();
        }
    }

    /*
     *Unzip a given internal file to the given target directory
     *@param		ipFileZip	Internal location of the zip file
     *			targetDir	Location to where zip file contents have to extract
     */
    public static boolean unzip(String ipFileZip, String targetDir) {
        ZipFile zipFile = null;
        try {
            File oPathDir = new File(targetDir);
            if (!oPathDir.exists()) {
                oPathDir.mkdirs();
            }
            zipFile = new ZipFile(ipFileZip);
            Enumeration e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String entryName = entry.getName();
                // Every entry is checked before anything is created for it. An entry that resolves
                // outside targetDir ends the extraction with false, and entries already written
                // stay in place.
                checkEntryInsideDir(targetDir, entryName);
                File destFile = new File(entryName);
                // Names ending in a slash are directory entries and are only created. For file
                // entries the parent directories are made first, because an archive need not list
                // them as separate entries.
                if (entryName.endsWith("/")) {
                    new File(targetDir + "/" + destFile).mkdirs();
                    continue;
                }
                File pFileDir = destFile.getParentFile();
                if (pFileDir != null) {
                    new File(targetDir + "/" + pFileDir).mkdirs();
                }
                ZipUtil.copyInputStream(zipFile.getInputStream(entry),
                        new BufferedOutputStream(new FileOutputStream(targetDir + "/" + entry.getName())));
            }
        } catch (Exception ex) {
            OmLogger.e("OM.ZipUtil", String.format("unzip failed %s", ex.getMessage()));
            return false;
        } finally {
            closeQuietly(zipFile);
        }
        return true;
    }

    /**
     * Each source path may be a file or a directory and goes through the same filters. The result
     * turns false only when opening, writing or closing the archive itself throws here, since
     * addFileToZip catches and logs its own failures.
     */
    public static boolean zip(String[] srcFiles, String zip, String[] skipFileExt, String[] skipDirGroup) {
        boolean result = true;
        try {
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
            for (String file : srcFiles) {
                addFileToZip(new File(file), zout, skipFileExt, skipDirGroup);
            }
            zout.close();
        } catch (Exception ex) {
            OmLogger.e("OM.ZipUtil", "Error creating zip: " + ex.getMessage());
            result = false;
        }
        return result;
    }
}
