/*
 * Builds a full-screen FrameLayout from child controls read out of an XML DOM node, and turns
 * swipe gestures on that layout into view-change commands. Load reads the four swipe target ids
 * and a background bitmap from the node's attributes, and creates child controls from the child
 * elements whose names it knows. onCreate then makes this view the click listener of each child
 * before building the child's Android view. Commands from children, and the change-view command
 * made by a swipe, are passed up to this view's own listener with this view as the sender.
 * Waiting, timeout, editable, default-value and destroy calls are all passed on to each child in
 * the list.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.v2.controls.commands.AMCommand;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommandChangeView;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * View
 * 
 */
public class AMView extends AMTextControl implements View.OnTouchListener, AMControl.OnControlClickListener {

    /**
     * Children in the order Load met their elements; getControls hands out this same list, so
     * controls added to it before onCreate are built as well.
     */
    private List<AMControl> mControls = new ArrayList<>();

    public List<AMControl> getControls() {
        return mControls;
    }
    /**
     * Swipe targets taken from the viewleft, viewright, viewup and viewdown attributes; when an
     * attribute is absent its field stays 0, and a swipe that way then asks for view 0.
     */
    private int mViewLeftId;
    private int mViewRightId;
    private int mViewUpId;
    private int mViewDownId;
    /**
     * Touch-down point kept from ACTION_DOWN until ACTION_UP, then set back to 0.
     */
    private float mStartXPosition;
    private float mStartYPosition;
    /**
     * Decoded in Load; it stays null when there is no background attribute or when BitmapFactory
     * cannot decode the file.
     */
    private Bitmap mBackground;

    private static final Logger Log = LogManager.getLogger(AMView.class);

    /**
     * Reports the target id upward as an AMCommandChangeView with this view as the sender; with no
     * listener set, nothing happens.
     */
    private void changeView(int viewId) {
        AMCommandChangeView commandChangeView = new AMCommandChangeView();
        commandChangeView.setViewId(viewId);
        if (mOnControlClickListener != null)
            mOnControlClickListener.onControlClick(this, commandChangeView);
    }

    @Override
    public View onCreate(Context context, double scaleX, double scaleY) {
        FrameLayout container = new FrameLayout(context);
        if (mBackground != null)
            container.setBackgroundDrawable(new BitmapDrawable(mBackground));

        container.setId(mId);
        container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.FILL));

        for (AMControl control : mControls) {
            control.setOnControlClickListener(this);

            View newView = control.onCreate(context, scaleX, scaleY);

            container.addView(newView);
        }
        // Swipe detection only sees touch events that are delivered to the container itself.
        container.setOnTouchListener(this);

        return container;
    }

    @Override
    public void onDestroy() {
        if (mControls != null) {
            for (AMControl control : mControls) {
                control.setOnControlClickListener(null);
                control.onDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void activeWaiting(boolean doWait) {
        super.activeWaiting(doWait);
        if (mControls != null) {
            for (AMControl control : mControls) {
                control.activeWaiting(doWait);
            }
        }
    }

    @Override
    public void onActiveWaitingTimeout() {
        super.onActiveWaitingTimeout();
        if (mControls != null) {
            for (AMControl control : mControls) {
                control.onActiveWaitingTimeout();
            }
        }
    }

    @Override
    public void setEditable(boolean editable) {
        Log.debug(String.format("setEditable(%b)", editable));
        try {
            List<AMControl> tmpControls = getControls();
            for (AMControl control : tmpControls) {
                control.setEditable(editable);
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public void restoreDefaultValue() {
        Log.debug("restoreDefaultValue()");
        try {
            List<AMControl> tmpControls = getControls();
            for (AMControl control : tmpControls) {
                control.restoreDefaultValue();
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.debug("onTouchEvent(" + event + ") ");
        // Null means no swipe; a boxed Integer keeps that apart from a target id of 0.
        Integer viewId = null;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mStartXPosition = event.getX();
            mStartYPosition = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
            // Example: down at (300,200) and up at (120,230) gives distanceX 180 and distanceY 30;
            // 180 is over 100 and larger than 30, and 300 > 120, so the left target is chosen.
            float distanceX = Math.abs(event.getX() - mStartXPosition);
            float distanceY = Math.abs(event.getY() - mStartYPosition);
            Log.debug("DistX=" + distanceX);
            Log.debug("DistY=" + distanceY);
            // A swipe longer than 100 px along its main axis changes the view
            if ((distanceX > 100) || (distanceY > 100))
            {
                // When the two distances are equal, the vertical branch is taken.
                if (distanceX > distanceY) {
                    if (mStartXPosition > event.getX()) // Left
                    {
                        Log.debug("leftView");
                        viewId = mViewLeftId;
                    } else // Right
                    {
                        Log.debug("rightView");
                        viewId = mViewRightId;
                    }
                } else {
                    if (mStartYPosition > event.getY()) // Top
                    {
                        Log.debug("topView");
                        viewId = mViewUpId;
                    } else // Bottom
                    {
                        Log.debug("bottomView");
                        viewId = mViewDownId;
                    }
                }
            }
            // Children are made read-only and reset before the change command is sent, so the
            // listener receives it after the reset has happened.
            if (viewId != null) {
                // Force editable to false and restore default value...
                setEditable(false);
                restoreDefaultValue();
                changeView(viewId);
            }
            mStartXPosition = 0;
            mStartYPosition = 0;
            break;
        // Other actions, such as ACTION_CANCEL, only log; the start point is then kept until the
        // next DOWN.
        default:
            Log.warn("Action unknown");
        }
        return true;
    }

    @Override
    public void onControlClick(AMControl sender, AMCommand command) {
        if ((sender == null) || (command == null))
            return;
        if (mOnControlClickListener != null) {
            mOnControlClickListener.onControlClick(this, command);
        }
    }

    /**
     * Returns null only for a null node; a view id that is not a number makes Integer.parseInt
     * throw NumberFormatException out of Load; the background path is ApplicationPath plus the
     * value with backslashes turned to slashes, e.g. img\bg.png becomes img/bg.png; any other
     * attribute goes to AMTextControl.setAttribute.
     */
    public static AMView Load(Node node) {
        AMView view = null;
        if (node == null)
            return view;

        view = new AMView();
        NamedNodeMap attributes = node.getAttributes();
        if ((attributes != null) && (attributes.getLength() > 0)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node compAttr = attributes.item(i);
                if (compAttr.getNodeName().equalsIgnoreCase("viewleft")) {
                    view.mViewLeftId = Integer.parseInt(compAttr.getNodeValue());
                } else if (compAttr.getNodeName().equalsIgnoreCase("viewright")) {
                    view.mViewRightId = Integer.parseInt(compAttr.getNodeValue());
                } else if (compAttr.getNodeName().equalsIgnoreCase("viewup")) {
                    view.mViewUpId = Integer.parseInt(compAttr.getNodeValue());
                } else if (compAttr.getNodeName().equalsIgnoreCase("viewdown")) {
                    view.mViewDownId = Integer.parseInt(compAttr.getNodeValue());
                } else if (compAttr.getNodeName().equalsIgnoreCase("background")) {
                    view.mBackground = BitmapFactory.decodeFile(ApplicationPath
                            + compAttr.getNodeValue().replace('\\', '/'));
                } else {
                    AMTextControl.setAttribute(view, compAttr);
                }
            }
        }
        // Element names match without regard to case; unknown elements and text nodes are skipped,
        // and a null result from a loader is not added; Rectangle elements are built as AMShape.
        NodeList nodeList = node.getChildNodes();
        if ((nodeList != null) && (nodeList.getLength() > 0)) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node comp = nodeList.item(i);
                if (comp.getNodeName().equalsIgnoreCase("Label")) {
                    AMLabel label = AMLabel.Load(comp);
                    if (label != null)
                        view.getControls().add(label);
                } else if (comp.getNodeName().equalsIgnoreCase("TextBox")) {
                    AMTextBox textBox = AMTextBox.Load(comp);
                    if (textBox != null)
                        view.getControls().add(textBox);
                } else if (comp.getNodeName().equalsIgnoreCase("Button")) {
                    AMButton button = AMButton.Load(comp);
                    if (button != null)
                        view.getControls().add(button);
                } else if (comp.getNodeName().equalsIgnoreCase("Image")) {
                    AMImage image = AMImage.Load(comp);
                    if (image != null)
                        view.getControls().add(image);
                } else if (comp.getNodeName().equalsIgnoreCase("ViewStatus")) {
                    AMViewStatus viewStatus = AMViewStatus.Load(comp);
                    if (viewStatus != null)
                        view.getControls().add(viewStatus);
                } else if (comp.getNodeName().equalsIgnoreCase("ToggleButton")) {
                    AMToggleButton toggleButton = AMToggleButton.Load(comp);
                    if (toggleButton != null)
                        view.getControls().add(toggleButton);
                } else if (comp.getNodeName().equalsIgnoreCase("AlarmState")) {
                    AMAlarmState alarmState = AMAlarmState.Load(comp);
                    if (alarmState != null)
                        view.getControls().add(alarmState);
                }else if (comp.getNodeName().equalsIgnoreCase("Animation")) {
                    AMAnimation animation = AMAnimation.Load(comp);
                    if (animation != null)
                        view.getControls().add(animation);
                } else if (comp.getNodeName().equalsIgnoreCase("Rectangle")) {
                    AMShape rectangle = AMShape.Load(comp);
                    if (rectangle != null)
                        view.getControls().add(rectangle);
                }

            }
        }
        return view;
    }

    public interface OnRefreshListener {
        void onRefreshClick(View sender, String controlId);
    }
}
