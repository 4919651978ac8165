package com.ralvenex.myco.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The various Ascom support aspects.
 */
public final class AscomSupport
{
    
    /**
     * API versions of the support aspect.
     * 
     */
    public static class Api
    {
        /** Represents the first level of API. */
        public static final int LEVEL_1 = 1;
        /** Represents the second level of API. */
        public static final int LEVEL_2 = 2;
        /** Represents the third level of API. */
        public static final int LEVEL_3 = 3;
        /** Represents the fourth level of API. */
        public static final int LEVEL_4 = 4;
        /** Represents the fifth level of API. */
        public static final int LEVEL_5 = 5;
        /** Represents the sixth level of API. */
        public static final int LEVEL_6 = 6;

        private static final String API_LEVEL_META_DATA_LABEL =
                "ascom_support_api_level";

        private static final int DEFAULT_API_LEVEL_VALUE = LEVEL_1;

        /**
         * Get the API level among system applications declaring support
         * aspect meta-data.
         * 
         * Since different MyCo applications manage different features of the
         * support aspect this method will query all such system applications
         * on the device and return the lowest API version among them. In this
         * way we can get the common denominator of features.
         * 
         * @param context The context to be used to query the package manager
         * @return the lowest API level among support enabled applications, or
         *         the default level if none declares one
         */
        public static int getLevel(Context context)
        {
            // GET_META_DATA is required here; without it applicationInfo.metaData is null for
            // every package and the method always returns the default level.
            final List<PackageInfo> installedPackages = context
                    .getPackageManager().getInstalledPackages(
                            PackageManager.GET_META_DATA);

            final List<Integer> apiLevels = new ArrayList<>();

            for (final PackageInfo packageInfo : installedPackages)
            {
                // Updated system apps count as system apps as well. A package with neither flag
                // never affects the result, whatever meta-data it declares.
                final boolean isSystemApp =
                        (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0;

                if (isSystemApp == false)
                {
                    continue;
                }

                final Bundle metaDataBundle =
                        packageInfo.applicationInfo.metaData;

                if (metaDataBundle == null)
                {
                    continue;
                }

                // Bundle.getInt returns 0 when the key is absent or holds a non-int value, so 0
                // means "not declared" rather than a real level.
                final int apiLevel =
                        metaDataBundle.getInt(API_LEVEL_META_DATA_LABEL);

                if (apiLevel == 0)
                {
                    continue;
                }

                apiLevels.add(apiLevel);
            }

            // With no declaring app the result is LEVEL_1; otherwise it is the minimum, e.g.
            // declared levels 3, 5 and 2 give 2.
            return apiLevels.size() == 0 ?
                    DEFAULT_API_LEVEL_VALUE :
                    Collections.min(apiLevels);
        }
    }
}
