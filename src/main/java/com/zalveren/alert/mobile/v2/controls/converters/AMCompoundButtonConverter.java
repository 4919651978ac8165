/*
 * Builds a compound-button converter from an XML element's attributes. StateId is read here, and
 * every other attribute goes up the text-converter chain. That chain fills the text, value and
 * colours, so one pass over the attributes sets both the button's own field and the inherited
 * ones.
 */
package com.zalveren.alert.mobile.v2.controls.converters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMCompoundButtonConverter extends AMTextControlConverter
{
    private static final Logger Log = LogManager.getLogger(AMCompoundButtonConverter.class);

    public static final String AttribStateId = "StateId";

    private int mStateId;

    public int getStateId() {
        return mStateId;
    }

    public void setStateId(int stateId) {
        mStateId = stateId;
    }

    public static AMCompoundButtonConverter Load(Node node) {
        if (node == null)
            return null;

        AMCompoundButtonConverter converter = new AMCompoundButtonConverter();

        NamedNodeMap attributes = node.getAttributes();
        if ((attributes == null) ||(attributes.getLength() <= 0))
            return converter;

        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);

            // Routing order: StateId stops here, Text is taken by the text converter, and Value,
            // ForeColor and BackColor by the base converter; any other name falls through all
            // three and is ignored.
            if (attribute.getNodeName().equalsIgnoreCase(AttribStateId)) {
                // A non-numeric StateId is logged and the state id stays 0; the other attributes
                // are still processed.
                try {
                    converter.setStateId(Integer.parseInt(attribute.getNodeValue()));
                } catch (NumberFormatException e1) {
                    Log.error(e1);
                }
            }
            else {
                // Let through for common properties
                AMTextControlConverter.setCommonProperties(converter, attribute);
            }
        }

        return converter;
    }
}
