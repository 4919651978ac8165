/*
 * Holds the row's title and subtitle views so they can be fetched again through the row's tag.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.widget.TextView;

public class CustomListItemAdapter {
    TextView title;
    TextView subtitle;
}
