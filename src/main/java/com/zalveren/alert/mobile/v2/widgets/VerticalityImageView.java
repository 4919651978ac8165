/*
 * An ImageView whose setRotation stores an angle instead of rotating the view itself; onDraw then
 * turns the canvas by that angle around the view's centre before the image is drawn.
 */
package com.zalveren.alert.mobile.v2.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerticalityImageView extends ImageView {
    private static final Logger Log = LogManager.getLogger(VerticalityImageView.class);
    private float _rotation;

    public VerticalityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int height= this.getHeight();
        int width = this.getWidth();

        // Integer halves: a 101-pixel width pivots at 50.
        canvas.rotate(_rotation, width/2, height/2);

        super.onDraw(canvas);
    }

    /**
     * Overrides View rotation, so the view's own rotation property stays unchanged; invalidate
     * triggers a redraw with the new angle.
     */
    @Override
    public void setRotation(float rotation) {
        Log.debug("Rotation = " + rotation);
        _rotation = rotation;
        invalidate();
    }
}
