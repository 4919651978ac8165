/*
 * Accepts names ending in ".xml", case-sensitively, in any directory.
 */
package com.zalveren.alert.mobile.v2.helpers;

import java.io.File;
import java.io.FilenameFilter;

public class XmlFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return name.endsWith(".xml");
    }

}
