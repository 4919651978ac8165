/*
 * A status-bar control docked to the top or bottom of its parent, with a date label on the left
 * and a refresh button on the right. Pressing refresh puts the control into the waiting state and
 * sends the listener an AMCommandUpdateView that carries the configured timeout. The label shows
 * "Updating..." while waiting, the current date and time when waiting ends, and "Timeout" when the
 * wait times out, but only while the inherited mOnViewUpdated flag is true. Load calls
 * AMControl.setOnViewUpdated on each instance it builds.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommandUpdateView;
import com.zalveren.alert.mobile.v2.controls.enums.DockStyle;

import java.text.DateFormat;
import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * View status
 * 
 */
public class AMViewStatus extends AMControl implements View.OnClickListener {

    private TextView mLbDate;
    /**
     * Sent with every update command; 60 unless the Timeout attribute sets it.
     */
    private int mActivateTimeout = 60;
    /**
     * Only Bottom is handled apart; every other dock value places the bar at the top.
     */
    private DockStyle mDockStyle = DockStyle.Top;

    @Override
    public View onCreate(Context context, double scaleX, double scaleY) {
        FrameLayout container = new FrameLayout(context);
        super.setCommonProperties(container, scaleX, scaleY);
        // Full width and only as tall as its content, so the bar does not cover the whole view it
        // sits in.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.FILL);
        switch (mDockStyle) {
        case Bottom:
            params.gravity = Gravity.BOTTOM;
            break;
        default:
            params.gravity = Gravity.TOP;
            break;
        }
        container.setLayoutParams(params);

        mLbDate = new TextView(context);
        // NOTE: The label is always left.
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        dateParams.setMargins(5, 0, 0, 0);
        mLbDate.setLayoutParams(dateParams);
        // Shows the not-updated text until the first waiting cycle finishes.
        mLbDate.setText(R.string.not_updated);
        Button btnRefresh = new Button(context);
        btnRefresh.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        btnRefresh.setText(R.string.refresh);

        btnRefresh.setBackgroundResource(R.drawable.btn_default);
        btnRefresh.setTextColor(Color.BLACK);
        btnRefresh.setOnClickListener(this);
        container.addView(mLbDate);
        container.addView(btnRefresh);
        return container;
    }

    @Override
    public void onClick(View v) {
        if (mOnControlClickListener != null) {
            activeWaiting(true);
            AMCommandUpdateView command = new AMCommandUpdateView();
            command.setTimeout(mActivateTimeout);
            mOnControlClickListener.onControlClick(this, command);
        }
    }

    @Override
    public void activeWaiting(boolean doWait) {
        super.activeWaiting(doWait);
        if (mOnViewUpdated) {
            if (doWait)
                mLbDate.setText("Updating...");
            else {
                // DateFormat.getInstance uses the SHORT date and time style of the default locale,
                // so the label shows the local date and time of the moment waiting ended.
                DateFormat dateFormat = DateFormat.getInstance();
                String sDate = dateFormat.format(Calendar.getInstance().getTime());
                mLbDate.setText(sDate);
            }
        }
    }

    @Override
    public void onActiveWaitingTimeout() {
        super.onActiveWaitingTimeout();
        if (mOnViewUpdated) {
            mLbDate.setText("Timeout");
        }
    }

    /**
     * Returns null only for a null node; dock changes anything only when it is bottom, ignoring
     * case; the Timeout value is trimmed and parsed, and a value that is not a number throws
     * NumberFormatException; other attributes go to AMControl.setAttribute.
     */
    public static AMViewStatus Load(Node compAttr) {
        AMViewStatus viewStatus = null;
        if (compAttr == null)
            return viewStatus;

        viewStatus = new AMViewStatus();
        NamedNodeMap compAttrs = compAttr.getAttributes();
        if ((compAttrs != null) && (compAttrs.getLength() > 0)) {
            for (int i = 0; i < compAttrs.getLength(); i++) {
                Node viewStatusNodeAttr = compAttrs.item(i);
                if (viewStatusNodeAttr.getNodeName().equalsIgnoreCase("dock")) {
                    if (viewStatusNodeAttr.getNodeValue().equalsIgnoreCase("bottom")) {
                        viewStatus.mDockStyle = DockStyle.Bottom;
                    }
                } else if (viewStatusNodeAttr.getNodeName().equalsIgnoreCase("Timeout")) {
                    viewStatus.mActivateTimeout = Integer.parseInt(viewStatusNodeAttr.getNodeValue().trim());
                } else
                    AMControl.setAttribute(viewStatus, viewStatusNodeAttr);
            }
        }
        AMControl.setOnViewUpdated(viewStatus);
        return viewStatus;
    }
}
