/*
 * Holds a row's name view so it can be reused through the row's tag.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.widget.TextView;

public class StringItemAdapter {
    TextView name;
}
