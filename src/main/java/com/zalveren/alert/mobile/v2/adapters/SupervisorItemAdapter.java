/*
 * Holds a supervisor row's name and chevron views for reuse through the row's tag.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public class SupervisorItemAdapter {
    TextView supervisorName;
    ImageView chevronImg;
}
