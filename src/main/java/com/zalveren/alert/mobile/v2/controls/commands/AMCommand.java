package com.zalveren.alert.mobile.v2.controls.commands;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the commands a control sends to the page holder, for example from
 * {@code <OnClick><ChangePage PageId="2"/></OnClick>}.
 */
public abstract class AMCommand
{
    /**
     * Returns the command of the first ChangePage, ChangeView or UpdateView child (names match
     * ignoring case), or null for a null node or one without such a child.
     */
    public static AMCommand Load(Node node) {
        if (node == null)
            return null;

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeName().equalsIgnoreCase("ChangePage"))
                return AMCommandChangePage.Load(child);
            else if (child.getNodeName().equalsIgnoreCase("ChangeView"))
                return AMCommandChangeView.Load(child);
            else if (child.getNodeName().equalsIgnoreCase("UpdateView"))
                return AMCommandUpdateView.Load(child);
        }

        return null;
    }
}
