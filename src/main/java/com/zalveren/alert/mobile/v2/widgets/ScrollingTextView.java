/*
 * A TextView that reports itself as always focused and passes only focus gains to TextView, so
 * behaviour that depends on focus, such as marquee scrolling when that ellipsize mode is set,
 * keeps running.
 */
package com.zalveren.alert.mobile.v2.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is dropped, so the TextView never reacts to losing focus.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }

    /**
     * Always true, whatever focus the view really holds.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
