package com.zalveren.alert.mobile.v2.managers;

import com.zalveren.alert.mobile.v2.helpers.HtmlFilenameFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebPageManager {

    private static final Logger Log = LogManager.getLogger(WebPageManager.class);

    private static WebPageManager instance = null;

    private boolean mIsInitialized = false;

    public boolean isInitialized() {
        return mIsInitialized;
    }

    private String _rootDirPath;

    /**
     * Returns a new list copied from the map's keys, so changing it does not affect the index; the
     * order follows Hashtable enumeration and is not defined.
     */
    public List<String> getFileNames() {
        List<String> fileNames = new ArrayList<String>();

        Enumeration<String> enumeration = _fileNameToFilePath.keys();

        while (enumeration.hasMoreElements()) {
            String next = enumeration.nextElement();

            fileNames.add(next);
        }

        return fileNames;
    }

    public String getRootDirPath() {
        return _rootDirPath;
    }

    /**
     * Maps base name (extension stripped) to a path built under _rootDirPath; filled only by
     * initialize and emptied by uninitialize.
     */
    private final Hashtable<String, String> _fileNameToFilePath;

    /**
     * Returns null for an unknown name, and for every name after uninitialize.
     */
    public String getFilePath(String fileName) {
        return _fileNameToFilePath.get(fileName);
    }

    private WebPageManager() {
        _fileNameToFilePath = new Hashtable<String, String>();
    }

    public static synchronized WebPageManager getInstance() {
        if (instance == null) {
            instance = new WebPageManager();
        }

        return instance;
    }

    /**
     * A null directory still marks the manager initialized, leaving the map empty and the root
     * path null.
     */
    public void initialize(File directory) throws InvalidObjectException {
        Log.info("->initialize(" + directory + ")");

        if (mIsInitialized == true) {
            throw new InvalidObjectException("Already initialized");
        }

        if (null != directory) {
            this._rootDirPath = String.format("file://%s", directory);

            FilenameFilter fileNameFilter = new HtmlFilenameFilter();
            String[] fileNames = directory.list(fileNameFilter);
            String fileName = null;

            // list() returns null when the directory cannot be read
            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    fileName = fileNames[i];

                    Log.info(String.format("Loading HTML: %s", fileName));

                    File filePath = new File(_rootDirPath, fileName);

                    // key is the file name without its extension
                    int indexOfDot = fileName.lastIndexOf(".");
                    // Only a dot after the first character counts, so "alarm.html" becomes "alarm"
                    // while a name starting with its only dot is kept whole.
                    if (indexOfDot > 0) {
                        fileName = fileName.substring(0, indexOfDot);
                    }

                    // put replaces any earlier entry, so if two listed names reduce to the same
                    // base name, the one later in the list wins.
                    this._fileNameToFilePath.put(fileName, filePath.getPath());
                }
            }
        }

        mIsInitialized = true;

        Log.info("<-initialize");
    }

    /**
     * Clears the index but leaves _rootDirPath set until the next initialize overwrites it.
     */
    public void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        this._fileNameToFilePath.clear();

        mIsInitialized = false;

        Log.info("<-uninitialize");
    }
}
