/*
 * Shows an animation cut from a horizontal strip bitmap inside an ImageView and drives it from
 * string values. Load fills the fields from XML attributes, onCreate then slices the bitmap into
 * frames and builds the view, and setValue, which needs onCreate to have run, turns each value
 * into a hide, stop, show-frame or start command. With autostart, a Timer posts start requests to
 * the UI thread until setValue cancels it for a hide, stop or frame value, or onDestroy cancels
 * it.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zalveren.alert.mobile.v2.controls.actions.AMAction;
import com.zalveren.alert.mobile.v2.controls.interfaces.IDataControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMAnimation extends AMControl implements IDataControl {

	private final Logger Log = LogManager.getLogger(AMAnimation.class);

	/**
	 * Holds the sliced frames; onCreate fills it and it plays as the view background, while
	 * ShowFrame puts a still frame in the image slot.
	 */
	private AnimationDrawable mAnimation = new AnimationDrawable();
	private Bitmap mBitmap;
	/**
	 * mFrameCount is both the number of slices and, in setValue, the value that starts the
	 * animation.
	 */
	private int mFrameCount, mLoopCount, mCurrentFrame;
	private boolean mAutoStart = false;
	private ImageView mImageView;
	/**
	 * Milliseconds per frame and the autostart timer period.
	 */
	private int mInterval = 5;
	private Timer mTimer;
	/**
	 * Maps the strings from the "values" attribute to setValue codes; setValue looks a string up
	 * here before parsing it as a number.
	 */
	private Map<String, Integer> mValList = new HashMap<String, Integer>();

    /**
     * Default size until Load's attributes replace it.
     */
    public AMAnimation()
    {
        mWidth = 20;
        mHeight = 20;
    }

	@Override
	public View onCreate(Context ctx, double scaleX, double scaleY) {
		
		mImageView = new ImageView(ctx);
		super.setCommonProperties(mImageView, scaleX, scaleY);
		
		// A zero or negative interval gives each frame, and the autostart timer, 1000 ms.
		int frameDuration = mInterval > 0 ? mInterval : 1000;
		if (mBitmap != null) {
			// The source bitmap is a horizontal strip of equally wide frames
			for (int i = 0; i < mFrameCount; i++) {
				// Integer division sets the slice width: a 300 px wide strip with 3 frames gives
				// 100 px frames at x = 0, 100 and 200, and a 301 px strip drops its last column.
				Bitmap bm = Bitmap.createBitmap(
					mBitmap,
					mBitmap.getWidth() / mFrameCount * i, 0,
					mBitmap.getWidth() / mFrameCount, mBitmap.getHeight());
				BitmapDrawable frame = new BitmapDrawable(bm);
				mAnimation.addFrame(frame, frameDuration);
			}
		}
		// With no bitmap, or a frame count of zero or less, no frames are added and the drawable
		// stays empty.
		mImageView.setBackgroundDrawable(mAnimation);
		// With autostart, a timer calls StartAnimation every frameDuration ms from now. Otherwise
		// frame 0 is shown still.
		if (mAutoStart)
		{
			mTimer = new Timer();
			// Repeated timer calls are harmless because StartAnimation does nothing while the
			// animation is running. setValue cancels them when it hides, stops or shows a frame.
			mTimer.scheduleAtFixedRate(new AnimationTimeTask(), 0, frameDuration);
		}
		else
			ShowFrame(0);
		return mImageView;
	}
	
	private class AnimationTimeTask extends TimerTask {
        
        @Override
        public void run() {
            // The timer thread hands the start to the UI thread, which owns the view.
            mImageView.post(AMAnimation.this::StartAnimation);
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops further start posts after the view is torn down.
        if (mTimer != null) mTimer.cancel();
        super.onDestroy();
    }
	
	/**
	 * Making the view visible undoes an earlier hide, and setOneShot(false) makes the animation
	 * loop.
	 */
	private void StartAnimation() {
		mImageView.setVisibility(android.view.View.VISIBLE);
		mAnimation.setOneShot(false);
		if (!mAnimation.isRunning())
			mAnimation.start();
	}

	private void StopAnimation() {
		if (mAnimation.isRunning())
			mAnimation.stop();
	}
	
	/**
	 * Stops the running animation first so the still frame is not covered by playback, and records
	 * the index in mCurrentFrame.
	 */
	private void ShowFrame(int frameIndex) {
		this.StopAnimation();
		mImageView.setVisibility(android.view.View.VISIBLE);
		mCurrentFrame = frameIndex;
		Drawable dr = mAnimation.getFrame(frameIndex);
		if (dr != null)
			mImageView.setImageDrawable(dr);
	}

	/**
	 * With 4 frames, "-2" hides the view, "-1" stops, "0" to "3" show that frame, "4" starts, and
	 * "7" or "-5" do nothing.
	 */
	public void setValue(String str)
    {
        try {
            Integer newValue = mValList.get(str);
            if (newValue == null) {
                // Only strings missing from mValList are parsed; a non-number ends up in the
                // NumberFormatException handler and changes nothing.
                newValue = Integer.parseInt(str);
            }

            // -2 hides, -1 stops, a frame index shows that frame, the frame count starts the animation
            if (newValue >= -2 && newValue < mFrameCount && mTimer != null) mTimer.cancel();
            if (newValue == -2) {
                mImageView.setVisibility(android.view.View.INVISIBLE);
            } else if (newValue == -1) {
                StopAnimation();
            } else if (newValue > -1 && newValue < mFrameCount) {
                ShowFrame(newValue);
            } else if (newValue == mFrameCount) {
                // The start code does not cancel the timer, so autostart keeps requesting starts.
                StartAnimation();
            }
        } catch (NumberFormatException e) {
            Log.error("Invalid number format: " + str, e);
        } catch (Exception e) {
            // Any other failure here is logged instead of passed to the caller.
            Log.error("An unexpected error occurred", e);
        }
    }
	
	@Override
	public boolean isDataChanged() {
		// Always reports no change.
		return false;
	}
	
	/**
	 * A null node gives null. Attribute names match case-insensitively, unrecognised ones go to
	 * setAttribute, and a non-numeric framecount, interval, initialframe or loopcount throws
	 * NumberFormatException out of Load.
	 */
	public static AMAnimation Load(Node node)
    {
		if (node != null)
        {
			AMAnimation anim = new AMAnimation();
            NamedNodeMap attributes = node.getAttributes();
			Node attr;
			if (attributes != null && attributes.getLength() > 0)
			{
				for(int i = 0; i < attributes.getLength(); i++)
                {
					attr = attributes.item(i);
					if (attr.getNodeName().equalsIgnoreCase("Url"))
                    {
						// Url is relative to ApplicationPath with backslashes turned into slashes;
						// a file BitmapFactory cannot decode leaves mBitmap null and the animation
						// without frames.
						anim.mBitmap = BitmapFactory.decodeFile(
								ApplicationPath + attr.getNodeValue().replace('\\', '/'));
					}
                    else if (attr.getNodeName().equalsIgnoreCase("framecount"))
                        anim.mFrameCount = Integer.parseInt(attr.getNodeValue());
                    else if (attr.getNodeName().equalsIgnoreCase("interval"))
                        anim.mInterval = Integer.parseInt(attr.getNodeValue());
                    else if (attr.getNodeName().equalsIgnoreCase("initialframe"))
                        anim.mCurrentFrame = Integer.parseInt(attr.getNodeValue());
                    else if (attr.getNodeName().equalsIgnoreCase("loopcount"))
						anim.mLoopCount = Integer.parseInt(attr.getNodeValue());
					else if (attr.getNodeName().equalsIgnoreCase("autostart"))
						anim.mAutoStart = Boolean.parseBoolean(attr.getNodeValue());
                    else if (attr.getNodeName().equalsIgnoreCase("values"))
					{
						// Format: "[start:]v1,v2,..." mapping each value to consecutive frame indexes
						int idx = attr.getNodeValue().indexOf(':');
						String values[] = null;
						int start = 0;
						// "3:on,off" maps on to 3 and off to 4, while "on,off" maps on to 0 and
						// off to 1. Values are not trimmed, and a repeated value keeps its last
						// index.
						if (idx > -1)
                        {
							start = Integer.parseInt(attr.getNodeValue().substring(0, idx));
							values = attr.getNodeValue().substring(idx+1).split(",");
						}
						else values = attr.getNodeValue().split(",");
						for(String val : values)
                        {
							anim.mValList.put(val, start);
							start++;
						}
					} 
                    else setAttribute(anim, attr);
				}
			}
			return anim;
		}
        else return null;
	}
	
	/**
	 * No attached controls.
	 */
	public List<Integer> getAttachedControls() {
	   return null;
	}
	
	@Override
	public List<AMAction> getActionList() {
		// No actions.
		return null;
	}
}
