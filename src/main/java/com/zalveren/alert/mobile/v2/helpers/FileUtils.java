package com.zalveren.alert.mobile.v2.helpers;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Deletes the directory with everything under it. Throws when a file or folder cannot be
     * deleted; what was deleted before stays deleted.
     */
    public static void deleteDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    deleteDirectory(file);
                else if (!file.delete())
                    throw new IOException("Unable to delete file: " + file);
            }
        }
        if (!directory.delete())
            throw new IOException("Unable to delete directory: " + directory);
    }
}
