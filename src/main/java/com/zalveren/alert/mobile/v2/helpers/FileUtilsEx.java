package com.zalveren.alert.mobile.v2.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class FileUtilsEx {

    private final Context _context;

    public FileUtilsEx(Context context) {
        _context = context;
    }

    /**
     * The path of a file: URI. A content: URI gives no path, so its display name (the file name
     * the provider shows) is returned instead, or the URI path when the provider has none.
     */
    public String getPath(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = _context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    return cursor.getString(0);
            }
        }
        return uri.getPath();
    }
}
