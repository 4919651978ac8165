/*
 * Names a command to run, read from the Name attribute of an XML node; Load turns a null node into
 * a null result.
 */
package com.zalveren.alert.mobile.v2.controls.actions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Execute command
 * 
 */
public class AMExecuteCommand extends AMAction {
    private String mCommandName;

    public String getCommandName() {
        return mCommandName;
    }

    public void setCommandName(String commandName) {
        this.mCommandName = commandName;
    }

    /**
     * Name is matched without regard to case and every other attribute is ignored; when Name is
     * missing, the command name stays null rather than empty.
     */
    public static AMExecuteCommand Load(Node node) {
        AMExecuteCommand executeCommand = null;
        if (node == null)
            return executeCommand;
        executeCommand = new AMExecuteCommand();
        NamedNodeMap attributes = node.getAttributes();
        if ((attributes != null) && (attributes.getLength() > 0)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node compAttr = attributes.item(i);
                if (compAttr.getNodeName().equalsIgnoreCase("Name")) {
                    executeCommand.setCommandName(compAttr.getNodeValue());
                }
            }
        }
        return executeCommand;
    }
}
