package com.zalveren.alert.mobile.v2.helpers;

import java.io.File;
import java.io.FilenameFilter;

public class LogFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        // The current log and its rolled copies, for example "AlertMobile.log" and "AlertMobile.log.1".
        return name.matches(".*\\.log(\\.\\d+)?");
    }

}
