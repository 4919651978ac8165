/*
 * A ListView drawn as a rounded rectangle. The constructor sets a rounded solid background and a
 * gradient row selector. Each size change rebuilds a clip path of the same shape, and dispatchDraw
 * clips every child row to it, so rows never paint past the curved corners.
 */
package com.zalveren.alert.mobile.v2.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class RoundedRectListView extends ListView {

    /**
     * Corner radius in pixels, shared by the background shape and the clip path so their corners
     * line up.
     */
    private static final float RADIUS = 16.0f;

    /**
     * Rounded outline matching the current size, rebuilt in onSizeChanged and read by
     * dispatchDraw.
     */
    private Path mClip;

    public RoundedRectListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(RADIUS);
        shape.setColor(0xFF208020);
        setBackgroundDrawable(shape);

        // A transparent cache color hint stops the list filling its area with a solid color while
        // scrolling, which would hide the rounded background.
        setCacheColorHint(Color.TRANSPARENT);
        setVerticalFadingEdgeEnabled(false);

        StateListDrawable states = new StateListDrawable();
        // Pressed rows get one horizontal gradient; the empty state set matches every other state,
        // so it must be added after the pressed entry.
        states.addState(PRESSED_ENABLED_STATE_SET,
                        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                             new int[] {0xFFA58CF5, 0xFFA13F99}));
        states.addState(EMPTY_STATE_SET,
                        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[] {0xFF058CF5, 0xFF013F99}));
        setSelector(states);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mClip = new Path();
        RectF rect = new RectF(0.0f, 0.0f, w, h);
        mClip.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Save and restore bracket the clip so it applies only to the children and not to later
        // drawing on the same canvas.
        canvas.save();
        canvas.clipPath(mClip);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

}
