/*
 * Builds a page-change command from an XML element by reading its PageId attribute into an int;
 * the command carries only that target page number.
 */
package com.zalveren.alert.mobile.v2.controls.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMCommandChangePage extends AMCommand
{
    private static final Logger Log = LogManager.getLogger(AMCommandChangePage.class);

    private int mPageId;

    public int getPageId() {
        return mPageId;
    }

    public void setPageId(int pageId) {
        mPageId = pageId;
    }

    /**
     * Returns null only for a null node, and an element with no attributes gives a command whose
     * page id is 0. Names match ignoring case, so if both PageId and pageid are present, the one
     * later in the attribute map wins. A value such as "12a" is logged and leaves the id as it
     * was.
     */
    public static AMCommandChangePage Load(Node node) {
        if (node == null)
            return null;

        AMCommandChangePage command = new AMCommandChangePage();

        NamedNodeMap attributes = node.getAttributes();
        if ((attributes == null) ||(attributes.getLength() <= 0))
            return command;

        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);

            if (attribute.getNodeName().equalsIgnoreCase("PageId")) {
                try {
                    command.setPageId(Integer.parseInt(attribute.getNodeValue()));
                } catch (NumberFormatException e1) {
                    Log.error(e1);
                }
            }
        }

        return command;
    }
}
