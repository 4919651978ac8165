/*
 * Base type for screen controls built from an XML layout. Static helpers copy DOM attributes and
 * child nodes into a control's fields, and each subclass's onCreate turns those fields into an
 * Android view through setCommonProperties, which scales position and size. A control with a
 * non-empty source id registers itself with the AMSourceManager singleton when its view is set up
 * and unregisters in onDestroy. The manager's callbacks are filtered by that id and passed to
 * protected hooks that subclasses override. Converters parsed from "Convert" child nodes are kept
 * in mConverterList, in document order, so subclasses can match them against the current source
 * value.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.v2.activities.SplashActivity;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommand;
import com.zalveren.alert.mobile.v2.controls.converters.AMAlarmStateConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMCompoundButtonConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMImageConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMLabelConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMTextBoxConverter;
import com.zalveren.alert.mobile.v2.controls.enums.Visibility;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AMControl implements AMSourceManager.OnAMSourceManagerListener {

    // Converters field
    public static final String Converter = "Convert";
    /**
     * Child-node names of a control element: OnDataSourceChanged holds the Convert nodes read by
     * setDataSourceChanged, and OnViewUpdated makes setOnViewUpdated raise mOnViewUpdated.
     */
    public static final String OnDataSourceChanged = "OnDataSourceChanged";
    public static final String OnViewUpdated = "OnViewUpdated";
    public static final String OnAlarmStateChanged = "OnAlarmStateChanged";
    // Event field
    public static final String OnClick = "OnClick";
    // Common attributes
    public static final String AttribId = "Id";
    /**
     * The shown loaders compare these names with equalsIgnoreCase, so the casing of attribute
     * names in the XML does not matter.
     */
    public static final String AttribName = "Name";
    public static final String AttribSourceId = "SourceId";
    public static final String AttribPageId = "PageId";
    public static final String AttribPosition = "Position";
    public static final String AttribWidth = "Width";
    public static final String AttribHeight = "Height";
    public static final String AttribForeColor = "ForeColor";
    public static final String AttribBackColor = "BackColor";
    public static final String AttribVisible = "Visible";
    public static final String AttribEnable = "Enable";
    public static final String Rectangle = "Rectangle";
    public static final String Page = "Page";
    public static final String TextBox = "TextBox";
    public static final String Label = "Label";
    public static final String AttribFillDirection = "FillDirection";
    public static final String AttribFrameCount = "framecount";
    public static final String AttribInterval = "interval";
    public static final String AttribLoopCount = "loopcount";
    public static final String AttribInitialFrame = "initialframe";
    public static final String AttribAutoStart = "autostart";
    public static final String Image = "Image";
    public static final String AttribUrl = "Url";
    public static final String ToggleButton = "ToggleButton";
    public static final String Button = "Button";
    public static final String AttribTextOn = "TextOn";
    public static final String AttribTextOff = "TextOff";
    public static final String Animation = "Animation";
    public static final String AttribMin = "Minimum";
    public static final String AttribMax = "Maximum";
    public static final String AttribType = "type";
    public static final String AttribValues = "values";
    public static final String Source = "Source";
    public static final String SourceList = "Sources";
    public static final String View = "View";
    public static final String ViewStatus = "ViewStatus";
    public static final String AttribViewId = "ViewId";
    public static final String AttribDock = "dock";
    public static final String AttribViewUp = "viewup";
    public static final String AttribViewDown = "viewdown";
    public static final String AttribViewLeft = "viewleft";
    public static final String AttribViewRight = "viewright";
    // Application resolution
    public static final String AttribXResolution = "XResolution";
    public static final String AttribYResolution = "YResolution";
    public static final String AttribReadOnly = "ReadOnly";
    public static final String AttribTransparent = "transparent";
    public static final String AttribValue = "Value";
    public static final String AlarmState_2 = "AlarmState";
    private static final Logger Log = LogManager.getLogger(AMControl.class);
    /**
     * Root folder for files that a layout refers to, evaluated once at class load as the external
     * storage path, the separator and "AlertMobile"; AMImage appends an image Url straight to it.
     */
    public static String ApplicationPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "AlertMobile";
    /**
     * Filled lazily from the first view passed to setCommonProperties; AMLabel checks it before
     * applying a converter's background color.
     */
    protected Context _context = null;
    // Text
    public static final String AttribText = "Text";
    public static final String AttribTextAlignment = "TextAlignment";
    public static final String AttribFontFamily = "FontFamily";
    public static final String AttribFontSize = "FontSize";
    public static final String AttribFontStyle = "FontStyle";
    public static final String AttribFontWeight = "FontWeight";
    public static final String AttribTimeout = "Timeout";
    protected int mId = 0;
    protected String mSourceId = null;
    protected int mXPos = 0;
    protected int mYPos = 0;
    /**
     * Default size in layout units before scaling, kept when no Width or Height attribute is read;
     * a value of zero or less leaves that dimension at WRAP_CONTENT.
     */
    protected int mWidth = 50;
    protected int mHeight = 28;
    protected int mForeColor = Color.BLACK;
    /**
     * Applied with setBackgroundColor, so a control without a BackColor attribute lets whatever is
     * behind it show through.
     */
    protected int mBackColor = Color.TRANSPARENT;
    protected Visibility mVisibility = Visibility.Visible;
    protected boolean mEnable = true;
    /**
     * Filled by setDataSourceChanged in document order; subclasses use the first converter whose
     * value matches, so an earlier converter wins over a later one with an equal value.
     */
    protected final List<AMControlConverter> mConverterList = new ArrayList<>();
    /**
     * Raised by setOnViewUpdated when the element has an OnViewUpdated child; AMLabel then shows
     * the waiting state and a timestamp instead of the source value.
     */
    protected boolean mOnViewUpdated = false;
    protected OnControlClickListener mOnControlClickListener;

    public AMControl() {

    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getSourceId() {
        return mSourceId;
    }

    public void setSourceId(String sourceId) {
        mSourceId = sourceId;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getXPos() {
        return mXPos;
    }

    public void setXPos(int xPos) {
        mXPos = xPos;
    }

    public int getYPos() {
        return mYPos;
    }

    public void setYPos(int yPos) {
        mYPos = yPos;
    }

    public OnControlClickListener getOnControlClickListener() {
        return mOnControlClickListener;
    }

    public void setOnControlClickListener(OnControlClickListener value) {
        mOnControlClickListener = value;
    }

    /**
     * Applies the fields shared by all controls to a new view, registers the control with the
     * source manager when it is bound, and scales placement. Subclasses call it from onCreate
     * after storing their view, so any later callback finds that view. For example, Position
     * "10,20" with scales 1.5 and 2.0 gives margins 15 and 40.
     */
    protected void setCommonProperties(View view, double scaleX, double scaleY) {
        if (view != null) {
            view.setId(mId);
            // Check data binding
            if (mSourceId != null && !mSourceId.equals("")) {
                // Add listener to data source manager
                AMSourceManager.getInstance().addOnAMSourceManagerListeners(this);
            }
            if (_context == null) _context = view.getContext();
            // The view is anchored top-left in a FrameLayout and placed by its margins;
            // WRAP_CONTENT stays unless a positive width or height replaces it below.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            layoutParams.leftMargin = CalculateScale(mXPos, scaleX);
            layoutParams.topMargin = CalculateScale(mYPos, scaleY);
            if (mWidth > 0) {
                layoutParams.width = CalculateScale(mWidth, scaleX);
            }
            if (mHeight > 0) {
                layoutParams.height = CalculateScale(mHeight, scaleY);
            }
            view.setLayoutParams(layoutParams);
            view.setBackgroundColor(mBackColor);
            // Assign visibility
            view.setEnabled(mEnable);
            // Hidden keeps the view's space (INVISIBLE) and Collapsed removes it (GONE); any other
            // value is only logged, and the view keeps the visibility it already had.
            switch (mVisibility) {
                case Visible: {
                    view.setVisibility(android.view.View.VISIBLE);
                    break;
                }
                case Hidden: {
                    view.setVisibility(android.view.View.INVISIBLE);
                    break;
                }
                case Collapsed: {
                    view.setVisibility(android.view.View.GONE);
                    break;
                }
                default:
                    Log.warn("Item unknown");
            }
        }
    }

    /**
     * Subclasses create their view here, call setCommonProperties on it and return it.
     */
    public abstract View onCreate(Context context, double scaleX, double scaleY);

    /**
     * Uses the same test as the registration in setCommonProperties, so changing mSourceId between
     * creation and destruction can leave the listener registered.
     */
    public void onDestroy() {
        if (mSourceId != null && !mSourceId.equals("")) {
            // Remove listener from data source manager
            AMSourceManager.getInstance().removeOnAMSourceManagerListeners(this);
        }
    }

    // Occurs when view is active and data is waiting
    public void activeWaiting(boolean enable) {

    }

    // Occurs when time out reached
    public void onActiveWaitingTimeout() {

    }

    // Data source manager makes this callback for each data source change event
    @Override
    public void onSourceValueChanged(String id) {
        // The manager calls every registered control for every change, so only the control bound
        // to that id reacts; a null id, or a control with no source id, never matches.
        if (id != null && id.equals(mSourceId)) {
            onDataSourceChanged();
        }
    }

    // Data source manager makes this callback for each alarm event
    @Override
    public void onAlarmReceived(String id) {
        // The same id filter is applied to alarm events.
        if (id != null && id.equals(mSourceId)) {
            onAlarmReceived();
        }
    }

    // Occurs when data source is updated
    protected void onDataSourceChanged() {

    }

    // Occurs when alarm is raised
    protected void onAlarmReceived() {

    }

    public void setEditable(boolean enable) {

    }

    public void restoreDefaultValue() {

    }

    /**
     * Copies one attribute into the control when its name matches a common attribute; other names
     * are ignored, and AMImage handles its Url before calling this. Integer.parseInt,
     * Color.parseColor and Visibility.valueOf each throw on text they cannot parse, and the
     * exception reaches the loader that called this.
     */
    public static void setAttribute(AMControl control, Node node) {
        if (node.getNodeName().equalsIgnoreCase(AMControl.AttribId)) {
            control.setId(Integer.parseInt(node.getNodeValue()));
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribSourceId)) {
            control.setSourceId(node.getNodeValue());
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribPosition)) {
            // Position is "x,y"; for example " 12 , 30" gives X 12 and Y 30 after trimming, while
            // a value with one or three parts is ignored and the earlier position stays.
            String[] position = node.getNodeValue().split(",");
            if (position != null && position.length == 2) {
                control.setXPos(Integer.parseInt(position[0].trim()));
                control.setYPos(Integer.parseInt(position[1].trim()));
            }
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribWidth)) {
            control.setWidth(Integer.parseInt(node.getNodeValue()));
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribHeight)) {
            control.setHeight(Integer.parseInt(node.getNodeValue()));
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribForeColor)) {
            control.mForeColor = Color.parseColor(node.getNodeValue());
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribBackColor)) {
            control.mBackColor = Color.parseColor(node.getNodeValue());
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribVisible)) {
            // Unlike the attribute-name match, valueOf is case-sensitive and needs the exact name
            // of an enum constant.
            control.mVisibility = Visibility.valueOf(node.getNodeValue());
        } else if (node.getNodeName().equalsIgnoreCase(AMControl.AttribEnable)) {
            // parseBoolean gives true only for "true" in any casing; any other text disables the
            // control.
            control.mEnable = Boolean.parseBoolean(node.getNodeValue());
        }
    }

    /**
     * Adds one converter for each Convert child of an OnDataSourceChanged node, parsed by the
     * loader for the control's type. Other child names, a control of any other type, and a loader
     * that returns null add nothing.
     */
    public static void setDataSourceChanged(AMControl control, Node node) {
        if (control != null && node != null) {
            NodeList converterNodeList = node.getChildNodes();
            if (converterNodeList != null && converterNodeList.getLength() > 0) {
                for (int index = 0; index < converterNodeList.getLength(); index++) {
                    Node converterNode = converterNodeList.item(index);
                    AMControlConverter amConverter = null;
                    if (converterNode.getNodeName().equalsIgnoreCase(AMControl.Converter)) {
                        // Check all control type
                        if (control instanceof AMLabel) {
                            amConverter = AMLabelConverter.Load(converterNode);
                        } else if (control instanceof AMTextBox) {
                            amConverter = AMTextBoxConverter.Load(converterNode);
                        } else if (control instanceof AMImage) {
                            amConverter = AMImageConverter.Load(converterNode);
                        } else if (control instanceof AMCompoundButton) {
                            amConverter = AMCompoundButtonConverter.Load(converterNode);
                        } else if (control instanceof AMAlarmState) {
                            amConverter = AMAlarmStateConverter.Load(converterNode);
                        }
                        if (amConverter != null) control.mConverterList.add(amConverter);
                    }
                }
            }
        }
    }

    public static void setOnViewUpdated(AMControl control) {
        if (control != null) {
            control.mOnViewUpdated = true;
        }
    }

    /**
     * The cast truncates toward zero instead of rounding: 25 at scale 0.75 is 18.75, which becomes
     * 18.
     */
    public static int CalculateScale(int value, double scale) {
        return (int) (value * scale);
    }

    /**
     * A click carries the sending control and an AMCommand; the base class only stores the
     * listener given to setOnControlClickListener.
     */
    public interface OnControlClickListener {
        void onControlClick(AMControl sender, AMCommand command);
    }
}
