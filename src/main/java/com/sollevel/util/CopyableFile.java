package com.sollevel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extend this class for easy deletion and copying of files or directories.
 *
 */
public class CopyableFile extends File {

    /**
     * Create an instance for the given file path.
     */
    public CopyableFile(String path) {
        // Wraps the path as given. Nothing is created on disk.
        super(path);
    }

    /**
     * Recursively copies the contents of a directory, including files and
     * child directories, into this directory.
     *
     * @param srcDir The directory to copy from
     * @return always true
     * @exception IOException if an I/O error occurred
     */
    public boolean copyDir(File srcDir) throws IOException {
        // mkdirs also creates missing parents, and an existing directory is fine. Files with the
        // same name are overwritten.
        this.mkdirs();
        File[] files = srcDir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list directory " + srcDir.getAbsolutePath());
        }
        for (File file : files) {
            if (file.isDirectory()) {
                String path = getAbsolutePath() + "/" + file.getName();
                if (!new CopyableFile(path).copyDir(file)) {
                    OmLogger.e("ContosoFile", "Failed to copy sub directory");
                }
            } else {
                CopyableFile childFile = new CopyableFile(getAbsolutePath() + "/" + file.getName());
                // copyFile's return value carries no result, so it is not checked.
                childFile.copyFile(file);
            }
        }
        return true;
    }

    /**
     * Copies the contents of a file into this file.
     *
     * @param src The file to copy from
     * @return always false
     * @exception IOException if an I/O error occurred
     */
    public boolean copyFile(File src) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            // FileOutputStream truncates an existing file before the copy.
            os = new FileOutputStream(this);
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when the copy throws.
            try {
                if (os != null) {
                    os.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        return false;
    }

    /**
     * Recursively deletes the contents of a directory, including files and
     * child directories.
     *
     * @return true if the directory was successfully deleted; otherwise false
     */
    @Override
    public boolean delete() {
        // A path that is neither a file nor a directory, such as a missing one, returns true. For
        // a directory, the result reflects only the final delete of the directory itself.
        boolean result = true;
        if (this.isFile()) {
            result = super.delete();
        } else if (this.isDirectory()) {
            File[] files = this.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    // Wrapped in CopyableFile so this recursive override runs. File.delete fails
                    // on a non-empty directory.
                    CopyableFile subDir = new CopyableFile(file.getAbsolutePath());
                    subDir.delete();
                }
            }
            result = super.delete();
        }
        return result;
    }
}
