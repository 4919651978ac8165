/*
 * Builds a view-change command from an XML element by reading its ViewId attribute into an int;
 * other attributes are skipped.
 */
package com.zalveren.alert.mobile.v2.controls.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMCommandChangeView extends AMCommand
{
    private static final Logger Log = LogManager.getLogger(AMCommandChangeView.class);

    private int mViewId;

    public int getViewId() {
        return mViewId;
    }

    public void setViewId(int viewId) {
        mViewId = viewId;
    }

    /**
     * A null node gives null, and a node with no attributes gives a command with view id 0. ViewId
     * is matched ignoring case and parsed with Integer.parseInt, so " 5" or "5.0" throws
     * NumberFormatException, which is logged while the id stays 0.
     */
    public static AMCommandChangeView Load(Node node) {
        if (node == null)
            return null;

        AMCommandChangeView command = new AMCommandChangeView();

        NamedNodeMap attributes = node.getAttributes();
        if ((attributes == null) ||(attributes.getLength() <= 0))
            return command;

        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);

            if (attribute.getNodeName().equalsIgnoreCase("ViewId")) {
                try {
                    command.setViewId(Integer.parseInt(attribute.getNodeValue()));
                } catch (NumberFormatException e1) {
                    Log.error(e1);
                }
            }
        }

        return command;
    }
}
