/*
 * Holds a control's value and its foreground and background colours as Android colour ints. It
 * also gives the shared routine that sets these from one XML attribute node, which the converter
 * subclasses use as the last step of their own attribute handling.
 */
package com.zalveren.alert.mobile.v2.controls.converters;

import android.graphics.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

public abstract class AMControlConverter
{
    private static final Logger Log = LogManager.getLogger(AMControlConverter.class);

    protected Object mValue;
    protected int mForeColor;
    protected int mBackColor;

    /**
     * Defaults used when the XML gives no colour: black text on a transparent background, with no
     * value.
     */
    public AMControlConverter() {
        mValue = null;
        mForeColor = Color.BLACK;
        mBackColor = Color.TRANSPARENT;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    public int getForeColor() {
        return mForeColor;
    }

    public void setForeColor(int foreColor) {
        mForeColor = foreColor;
    }

    public int getBackColor() {
        return mBackColor;
    }

    public void setBackColor(int backColor) {
        mBackColor = backColor;
    }

    /**
     * Matches the attribute name ignoring case; Value is stored as the raw string, and the colours
     * go through Color.parseColor, so "#FF0000" becomes opaque red. An unknown colour such as
     * "#12" throws IllegalArgumentException, which is logged and leaves the previous colour in
     * place. Any other name is silently ignored, and null arguments return without change.
     */
    public static void setCommonProperties(AMControlConverter converter, Node node) {
        if ((converter == null) || (node == null))
            return;

        try {
            if (node.getNodeName().equalsIgnoreCase("Value"))
                converter.setValue(node.getNodeValue());
            else if (node.getNodeName().equalsIgnoreCase("ForeColor"))
                converter.setForeColor(Color.parseColor(node.getNodeValue()));
            else if (node.getNodeName().equalsIgnoreCase("BackColor"))
                converter.setBackColor(Color.parseColor(node.getNodeValue()));
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
