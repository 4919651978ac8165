package com.zalveren.alert.mobile.v2.controls.actions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the actions that a data control hands over when an edit is saved. An Action element
 * holds one child element per action, for example
 * {@code <Action><ChangeDataSource SourceId="S1" Value="1"/><ExecuteCommand Name="Open"/></Action>}.
 */
public abstract class AMAction {

    /**
     * Never returns null. Children are matched by element name, ignoring case, and kept in document
     * order; other children, including text nodes, are skipped.
     */
    public static List<AMAction> LoadActionList(Node node) {
        List<AMAction> actionList = new ArrayList<>();
        if (node == null)
            return actionList;

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeName().equalsIgnoreCase("ChangeDataSource")) {
                actionList.add(AMChangeDataSource.Load(child));
            } else if (child.getNodeName().equalsIgnoreCase("ExecuteCommand")) {
                actionList.add(AMExecuteCommand.Load(child));
            } else if (child.getNodeName().equalsIgnoreCase("AckAlarm")) {
                actionList.add(new AMAckAlarm());
            }
        }
        return actionList;
    }
}
