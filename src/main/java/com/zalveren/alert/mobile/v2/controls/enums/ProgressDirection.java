/*
 * The four directions in which a progress fill can grow.
 */
package com.zalveren.alert.mobile.v2.controls.enums;

public enum ProgressDirection {
    Bottom_To_Top,
    Left_To_Right,
    Top_To_Bottom,
    Right_To_Left
}
