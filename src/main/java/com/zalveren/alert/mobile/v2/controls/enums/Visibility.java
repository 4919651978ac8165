/*
 * Three visibility states for a control: visible, hidden or collapsed.
 */
package com.zalveren.alert.mobile.v2.controls.enums;

public enum Visibility {
    Visible,
    Hidden,
    Collapsed
}
