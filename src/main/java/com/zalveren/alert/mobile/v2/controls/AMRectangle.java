/*
 * Shows a filled rectangle that can act as a progress bar bound to a data source. onCreate builds
 * an ImageView whose background is a ClipDrawable. The ClipDrawable wraps a bitmap painted in the
 * back color, or in the fore color when the back color is 0, and is anchored on the side given by
 * mDirection. updateProgress reads the source value on the UI thread. It either tints the bar from
 * a matching converter or turns a numeric string into a clip level through refreshView. It runs at
 * creation when a source id is set, after every data source change and when waiting ends, so
 * onCreate must run before the other entry points.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMTextBoxConverter;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AMRectangle extends AMShape {
	private static final Logger Log = LogManager.getLogger(AMRectangle.class);
	
	private ImageView mImageView;
	
	private ClipDrawable mClipDrawable;
	/**
	 * ClipDrawable levels run from 0, where nothing is drawn, to 10000, where the whole drawable
	 * is drawn.
	 */
	private static final int MAX_LEVEL = 10000; // maximum level of ClipDrawable
	
	/**
	 * Posted to the view so the data source is read and the drawable changed on the UI thread;
	 * mImageView and mClipDrawable must already have been set by onCreate.
	 */
	private void updateProgress() {
		mImageView.post(new Runnable() {	
			@Override
			public void run() {
				try {
					Object value = AMSourceManager.getInstance().getDataSource(mSourceId);
					
					AMTextBoxConverter converter = null;
					
					// The first AMTextBoxConverter whose value equals the current source value
					// wins; converters of other types are skipped even when their value matches.
					if (mConverterList != null) {
						for (AMControlConverter controlConverter : mConverterList) {
							if (controlConverter.getValue() != null 
									&& controlConverter.getValue().equals(value)
									&& controlConverter instanceof AMTextBoxConverter) {
								converter = (AMTextBoxConverter) controlConverter;
								break;
							}
						}
					}
					
					// A matching converter only recolours the bar with a multiply filter, the back
					// color taking precedence over the fore color; the fill level stays where it
					// was.
					if (converter != null) {
						if (converter.getBackColor() != 0) {
							mClipDrawable.setColorFilter(converter.getBackColor(), PorterDuff.Mode.MULTIPLY);
							mImageView.setBackgroundDrawable(mClipDrawable);
						} else if (converter.getForeColor() != 0) {
							mClipDrawable.setColorFilter(converter.getForeColor(), PorterDuff.Mode.MULTIPLY);
							mImageView.setBackgroundDrawable(mClipDrawable);
						}
					} else {
						// Without a match, only a string holding an integer changes the level;
						// "abc" is logged and the bar keeps its level, and non-string values are
						// ignored.
						if (value instanceof String) {
							String s = (String) value;
							
							try {
								int d = Integer.parseInt(s);
								refreshView(d);
							} catch (Exception ex) {
								Log.error(ex);
							}
						}
			        }
				} catch (Exception ex) {
					Log.error(ex);
				}
			}	
		});
	}
	
	/**
	 * Turns a value into a fraction of mMaxValue and scales it to the clip level: 25 with a
	 * maximum of 100 gives 0.25 and level 2500, a quarter of the shape. A maximum of 0 or less
	 * leaves the level at 0, an empty bar.
	 */
	private void refreshView(int value) {
		float percent = 0;
        
        if (mMaxValue > 0) {
        	percent = value / (float)mMaxValue;
        }
        
        int level = (int)(percent * MAX_LEVEL);
        mClipDrawable.setLevel(level);
	}
	
	@Override
	public View onCreate(Context context, double scaleX, double scaleY) {
		mImageView = new ImageView(context);
		
		super.setCommonProperties(mImageView, scaleX, scaleY);
		
		// A width or height of 0 falls back to 30 before scaling, so a shape without a size still
		// gets a bitmap.
		int width = AMControl.CalculateScale((mWidth == 0) ? 30 : mWidth, scaleX);
		int height = AMControl.CalculateScale((mHeight == 0) ? 30 : mHeight, scaleY);
		
        try {
        	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	
        	if (mBackColor != 0)
        		bitmap.eraseColor(mBackColor);
        	else
        		bitmap.eraseColor(mForeColor);
        	
        	BitmapDrawable drawable = new BitmapDrawable(bitmap);
        	
        	// The gravity picks the edge the fill grows from, and the orientation decides whether
        	// the drawable is clipped across its width or its height.
        	switch (mDirection) {
        	case Left_To_Right:
        		mClipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        		break;
        	case Right_To_Left:
        		mClipDrawable = new ClipDrawable(drawable, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        		break;
        	case Bottom_To_Top:
        		mClipDrawable = new ClipDrawable(drawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        		break;
        	case Top_To_Bottom:
        		mClipDrawable = new ClipDrawable(drawable, Gravity.TOP, ClipDrawable.VERTICAL);
        		break;
        	default:
        		Log.warn("Direction unknown");
        		break;
        	}
        		
            mImageView.setBackgroundDrawable(mClipDrawable);
            mImageView.setVisibility(android.view.View.VISIBLE);
            
            // Without a source the level is set to the maximum so the whole shape shows, since a
            // ClipDrawable starts at level 0 and would draw nothing.
            if (mSourceId != null && !mSourceId.equals(""))
            	updateProgress();
            else
                mClipDrawable.setLevel(MAX_LEVEL);
        } catch (Exception ex) {
        	Log.error(ex);
        }
        
        return mImageView;
	}
	
	@Override
	protected void onDataSourceChanged() {
		super.onDataSourceChanged();
		updateProgress();
	}
	
	@Override
	public void activeWaiting(boolean enabled) {
		super.activeWaiting(enabled);
		
		if (!enabled) {
			updateProgress();
		}
	}
}
