/*
 * Adds a text string to the control converter and extends the shared attribute routine so that it
 * also accepts Text.
 */
package com.zalveren.alert.mobile.v2.controls.converters;

import org.w3c.dom.Node;

public abstract class AMTextControlConverter extends AMControlConverter
{
    private String mText;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Text is copied as given with no parsing, so it cannot fail; every other name is passed to
     * the base routine for Value and the colours.
     */
    public static void setCommonProperties(AMTextControlConverter converter, Node node) {
        if ((converter == null) || (node == null))
            return;

        if (node.getNodeName().equalsIgnoreCase("Text")) {
            converter.setText(node.getNodeValue());
        }
        else {
            // Let through for common properties
            AMControlConverter.setCommonProperties(converter, node);
        }
    }
}
