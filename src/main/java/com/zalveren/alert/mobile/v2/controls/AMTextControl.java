/*
 * Holds the text and font settings shared by text-based controls and applies them to an Android
 * TextView. Subclass loaders pass each XML attribute to setAttribute, which fills the fields read
 * here. Subclasses then call setCommonProperties while creating their view, and it sets the base
 * control properties before the text ones. The defaults are black text, size 12, normal weight and
 * style, and left alignment.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.controls.enums.FontStyle;
import com.zalveren.alert.mobile.v2.controls.enums.FontWeight;
import com.zalveren.alert.mobile.v2.controls.enums.TextAlignment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

public abstract class AMTextControl extends AMControl {
	private static final Logger Log = LogManager.getLogger(AMTextControl.class);
    
    protected String mText;
    
    public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	protected FontWeight mFontWeight;
    protected FontStyle mFontStyle;
    protected float mFontSize;
    protected TextAlignment mTextAlignment;

    public AMTextControl() {
    	mForeColor = Color.BLACK;
        mText = null;
        mFontWeight = FontWeight.Normal;
        mFontStyle = FontStyle.Normal;
        mFontSize = 12.0f;
        mTextAlignment = TextAlignment.Left;
    }
    
    /**
     * A null view is skipped entirely, base properties included.
     */
    protected void setCommonProperties(TextView textView, double scaleX, double scaleY) {
    	if (textView != null) {
    		super.setCommonProperties(textView, scaleX, scaleY);
    		
    		textView.setTextColor(mForeColor);
    		textView.setText(mText);   
    		
    		// Weight and style combine into one of four default typefaces; an unknown value keeps
    		// Typeface.DEFAULT and logs a warning.
    		Typeface typeface = Typeface.DEFAULT;
    		
    		switch (mFontWeight) {
        	case Normal:
        		switch (mFontStyle) {
        		case Normal:
        			typeface  = Typeface.defaultFromStyle(Typeface.NORMAL);
            		break;
        		case Italic:
        			typeface = Typeface.defaultFromStyle(Typeface.ITALIC);
        			break;
        		default:
        			Log.warn("Font style unknown");
        			break;
        		}
        		break;
        	case Bold:
        		switch (mFontStyle) {
        		case Normal:
        			typeface  = Typeface.defaultFromStyle(Typeface.BOLD);
            		break;
            	case Italic:
            		typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            		break;
            	default:
        			Log.warn("Font style unknown");
        			break;
        		}
        		break;
        	default:
        		Log.warn("Font weight unknown");
        		break;
        	}

    		textView.setTypeface(typeface);
    		// setTextSize(float) takes scaled pixels, and the size is not multiplied by scaleX or
    		// scaleY.
    		textView.setTextSize(mFontSize);
    		
    		switch(mTextAlignment) {
        	case Left:
        		textView.setGravity(Gravity.LEFT);
        		break;
        	case Right:
        		textView.setGravity(Gravity.RIGHT);
        		break;
        	case Center:
        		textView.setGravity(Gravity.CENTER);
        		break;
        	default:
        		Log.warn("Text alignments unknown");
        		break;
        	}
    	}
    }
    
    /**
     * Attribute names match ignoring case, but enum values must match a constant exactly. Any
     * parsing error, such as a FontSize of "big", is caught and logged. The field then keeps its
     * earlier value and loading goes on with the next attribute.
     */
    public static void setAttribute(AMTextControl textControl, Node node) {
    	try {
    	    if (node.getNodeName().equalsIgnoreCase("Text")) { // Text
	    		textControl.setText(node.getNodeValue());
	    	} else if (node.getNodeName().equalsIgnoreCase("FontWeight")) { // FontWeight
	    		FontWeight fontWeight = Enum.valueOf(FontWeight.class, node.getNodeValue());
	    	    textControl.mFontWeight = fontWeight;
	    	} else if (node.getNodeName().equalsIgnoreCase("FontStyle")) { // FontStyle
	    	    FontStyle fontStyle = Enum.valueOf(FontStyle.class, node.getNodeValue());
	    	    textControl.mFontStyle = fontStyle;
	    	} else if (node.getNodeName().equalsIgnoreCase("FontSize")) { // FontSize
	    	    float fontSize = Float.parseFloat(node.getNodeValue());
	    	    textControl.mFontSize = fontSize;
	    	} else if (node.getNodeName().equalsIgnoreCase("TextAlignment")) { // TextAlignment
	    	    TextAlignment textAlignment = Enum.valueOf(TextAlignment.class, node.getNodeValue());
	    	    textControl.mTextAlignment = textAlignment;
	    	} else { // Set common control attributes
	    		AMControl.setAttribute(textControl, node);
	    	}
    	} catch (Exception e) {
	    	Log.error(e);
	    }
    }
}
