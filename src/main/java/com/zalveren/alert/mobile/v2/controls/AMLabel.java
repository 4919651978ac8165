/*
 * Shows text bound to a source value, in one of two modes fixed at load time. By default each
 * source change and each end of waiting run updateText, which applies the colors and text of the
 * first label converter whose value equals the source value, or else shows a String source value
 * as it is. When the element has an OnViewUpdated child, activeWaiting and onActiveWaitingTimeout
 * show the waiting state instead: "Updating...", then the completion time, or "Timeout".
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMLabelConverter;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;

import java.text.DateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMLabel extends AMTextControl {

    private static final Logger Log = LogManager.getLogger(AMLabel.class);
    private TextView mLabel;

    private void updateText() {
        // Posted so the update runs on the view's UI thread, reading the source value at that
        // moment.
        mLabel.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object sourceValue = AMSourceManager.getInstance().getDataSource(AMLabel.this.mSourceId);
                    // Match a converter
                    AMLabelConverter mostRelevant = null;
                    if (AMLabel.this.mConverterList != null) {
                        for (AMControlConverter converter : AMLabel.this.mConverterList) {
                            if (converter.getValue() != null && converter.getValue().equals(sourceValue)) {
                                if (converter instanceof AMLabelConverter) {
                                    mostRelevant = (AMLabelConverter) converter;
                                    break;
                                }
                            }
                        }
                    }
                    if (mostRelevant != null) {
                        // TRANSPARENT means "not set" for converter colors, so a converter cannot
                        // make the background or text fully transparent; the background is also
                        // skipped until a view has supplied _context.
                        if (mostRelevant.getBackColor() != Color.TRANSPARENT && _context != null)
                            mLabel.setBackgroundColor(mostRelevant.getBackColor());
                        if (mostRelevant.getForeColor() != Color.TRANSPARENT)
                            mLabel.setTextColor(mostRelevant.getForeColor());
                        // A null or empty converter text keeps the current text, so a converter
                        // can change only the colors.
                        if (mostRelevant.getText() != null && !mostRelevant.getText().equals(""))
                            mLabel.setText(mostRelevant.getText());
                    } else {
                        // Without a matching converter only String values are shown; a value of
                        // any other type, such as a number, leaves the previous text.
                        if (sourceValue instanceof String) {
                            mLabel.setText(String.valueOf(sourceValue));
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
            }
        });
    }

    @Override
    public View onCreate(Context context, double scaleX, double scaleY) {
        // Created before setCommonProperties registers the listener, so callbacks have a view to
        // update.
        mLabel = new TextView(context);
        super.setCommonProperties(mLabel, scaleX, scaleY);
        if (mSourceId != null && !mSourceId.equals(""))
            updateText();
        return mLabel;
    }

    @Override
    protected void onDataSourceChanged() {
        super.onDataSourceChanged();
        // Update text
        updateText();
    }

    @Override
    public void activeWaiting(boolean waiting) {
        super.activeWaiting(waiting);
        // In view-updated mode the source value is never shown here; otherwise only the end of
        // waiting refreshes the text from the source.
        if (mOnViewUpdated) {
            if (waiting) {
                mLabel.setText("Updating...");
            } else {
                // DateFormat.getInstance uses the default locale's short date and time style,
                // applied to the current moment.
                DateFormat dateFormat = DateFormat.getInstance();
                Calendar cal = Calendar.getInstance();
                String formattedDateMS = dateFormat.format(cal.getTime());
                mLabel.setText(formattedDateMS);
            }
        } else {
            if (!waiting) {
                updateText();
            }
        }
    }

    @Override
    public void onActiveWaitingTimeout() {
        super.onActiveWaitingTimeout();
        // Outside view-updated mode a timeout leaves the text unchanged.
        if (mOnViewUpdated) {
            mLabel.setText("Timeout");
        }
    }

    public static AMLabel Load(Node node) {
        AMLabel amLabel = null;
        if (node != null) {
            amLabel = new AMLabel();
            NamedNodeMap listNamedNode = node.getAttributes();
            if (listNamedNode != null && listNamedNode.getLength() > 0) {
                for (int index = 0; index < listNamedNode.getLength(); index++) {
                    // Every attribute goes through AMTextControl.setAttribute; unlike AMImage,
                    // none is handled in this loader itself.
                    AMTextControl.setAttribute(amLabel, listNamedNode.item(index));
                }
            }
            NodeList nLabel = node.getChildNodes();
            if (nLabel != null && nLabel.getLength() > 0) {
                for (int i = 0; i < nLabel.getLength(); i++) {
                    Node nn = nLabel.item(i);
                    // The flag and the converters do not depend on each other, so the order of
                    // these children does not matter.
                    if (nn.getNodeName().equalsIgnoreCase(AMControl.OnDataSourceChanged)) {
                        AMControl.setDataSourceChanged(amLabel, nn);
                    } else if (nn.getNodeName().equalsIgnoreCase(AMControl.OnViewUpdated)) {
                        AMControl.setOnViewUpdated(amLabel);
                    }
                }
            }
        }
        return amLabel;
    }
}
