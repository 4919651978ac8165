package com.zalveren.alert.mobile.v2.helpers;

import java.io.File;
import java.io.FilenameFilter;

public class HtmlFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        // Case-sensitive match, so names ending ".HTML" are rejected.
        return name.endsWith(".html");
    }

}
