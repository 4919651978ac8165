package com.zalveren.alert.mobile.v2.controls.converters;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMTextBoxConverter extends AMTextControlConverter
{
    /**
     * A null node gives null. Every attribute goes to the text-converter handler, so Text, Value,
     * ForeColor and BackColor apply. Unknown names are ignored.
     */
    public static AMTextBoxConverter Load(Node node) {
        if (node == null)
            return null;

        AMTextBoxConverter converter = new AMTextBoxConverter();

        NamedNodeMap attributes = node.getAttributes();
        if ((attributes == null) ||(attributes.getLength() <= 0))
            return converter;

        for (int i = 0; i < attributes.getLength(); i++) {
            AMTextControlConverter.setCommonProperties(converter, attributes.item(i));
        }

        return converter;
    }
}
