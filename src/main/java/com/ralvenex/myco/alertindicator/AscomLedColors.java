/*
 * Named opaque color ints, built with Color.rgb so alpha is 255, for the AlertIndicator LED
 * setters; some names reuse another constant's value.
 */
package com.ralvenex.myco.alertindicator;

import android.graphics.Color;

/**
 * Class with colors Ascom LEDs are known to usually be able to display.
 */
public final class AscomLedColors {
    /**
     * Private so the class is never instantiated; only its static constants are used.
     */
    private AscomLedColors() {
    }

    public static final int RED = Color.rgb(255,0,0);

    public static final int YELLOW = Color.rgb(110,255,0);

    public static final int CYAN = Color.rgb(0,255,60);

    public static final int BLUE = Color.rgb(0,0,255);

    public static final int ORANGE = Color.rgb(255,180,0);

    public static final int PURPLE = Color.rgb(130,0,255);

    public static final int GREEN = Color.rgb(0,255,0);

    public static final int DARK_RED = RED;

    public static final int PINK = Color.rgb(255,190,100);

    public static final int WHITE = Color.rgb(95,255,45);

    /**
     * GREY, BLACK and BROWN each chain back to WHITE, so all four pass rgb(95,255,45).
     */
    public static final int GREY = WHITE;

    public static final int BLACK = GREY;

    public static final int BROWN = BLACK;
}
