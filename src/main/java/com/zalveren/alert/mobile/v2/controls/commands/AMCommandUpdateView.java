/*
 * Builds a view-update command from an XML element, taking an optional Timeout attribute that
 * overrides a default of 30.
 */
package com.zalveren.alert.mobile.v2.controls.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMCommandUpdateView extends AMCommand
{
    private static final Logger Log = LogManager.getLogger(AMCommandUpdateView.class);

    private int mTimeout;

    /**
     * The default of 30 covers elements without a Timeout attribute and Timeout values that fail
     * to parse, so callers never see 0 unless the XML sets it.
     */
    public AMCommandUpdateView() {
        mTimeout = 30;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * A null node gives null; a node with no attributes keeps the default 30. A Timeout of "abc"
     * is logged and the default stays, while "0" or "-5" parse and are stored as given, with no
     * range check.
     */
    public static AMCommandUpdateView Load(Node node) {
        if (node == null)
            return null;

        AMCommandUpdateView command = new AMCommandUpdateView();

        NamedNodeMap attributes = node.getAttributes();
        if ((attributes == null) ||(attributes.getLength() <= 0))
            return command;

        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);

            if (attribute.getNodeName().equalsIgnoreCase("Timeout")) {
                try {
                    command.setTimeout(Integer.parseInt(attribute.getNodeValue()));
                } catch (NumberFormatException e1) {
                    Log.error(e1);
                }
            }
        }

        return command;
    }
}
