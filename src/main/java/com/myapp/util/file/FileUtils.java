package com.myapp.util.file;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    /** Deletes a file or a directory with all its contents; returns false if that failed. */
    public static boolean deleteRecursively(File file) {
        // deleteQuietly never throws, so callers see only the false result.
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }
}
