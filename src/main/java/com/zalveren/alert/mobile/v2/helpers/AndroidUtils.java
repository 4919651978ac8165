package com.zalveren.alert.mobile.v2.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AndroidUtils {

    private static final Logger Log = LogManager.getLogger(AndroidUtils.class);

    /**
     * Builds android.resource://package/type/name for a resource, for example
     * android.resource://com.zalveren.alert.mobile.v2/raw/alarm. The name form stays valid when
     * the URI is saved in the preferences and the ids change in a later build. Returns null when
     * the id is unknown.
     */
    public static Uri getResourceUri(Context context, int resId) {
        try {
            Resources resources = context.getResources();
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.getPackageName())
                    .appendPath(resources.getResourceTypeName(resId))
                    .appendPath(resources.getResourceEntryName(resId))
                    .build();
        } catch (Resources.NotFoundException ex) {
            Log.error(ex);
            return null;
        }
    }
}
