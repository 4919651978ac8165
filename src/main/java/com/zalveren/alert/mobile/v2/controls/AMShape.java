/*
 * Reads a shape element from the layout XML into a control object. Load only knows the element
 * name "Rectangle" and returns null for any other node. It then copies the fill direction and
 * range attributes into the shape and hands every other attribute to the common control parser.
 * Attributes that are absent keep the constructor defaults: a left-to-right fill and a 0 to 100
 * range.
 */
package com.zalveren.alert.mobile.v2.controls;

import com.zalveren.alert.mobile.v2.controls.enums.ProgressDirection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AMShape extends AMControl {
    
    protected ProgressDirection mDirection;        // The shape object's colored direction
    protected int mMinValue;                       // The shape object's minimum value
    protected int mMaxValue;                       // The shape object's maximum value
    
    public AMShape() {
        mDirection = ProgressDirection.Left_To_Right;
        mMinValue = 0;
        mMaxValue = 100;
    }
    
    public static AMShape Load(Node node) {
        AMShape shape = null;
        
        if (node != null) {
            if (node.getNodeName().equals("Rectangle"))
                shape = new AMRectangle();
            
            if (shape != null) {
                NamedNodeMap attributeList = node.getAttributes();
                
                if (attributeList != null && attributeList.getLength() > 0) {
	            	for (int i = 0; i < attributeList.getLength(); i++) {
	                    Node attribute = attributeList.item(i);
	                    
	                    // Attribute names match ignoring case, but the direction value must spell
	                    // a ProgressDirection constant exactly. Enum.valueOf throws otherwise, and
	                    // that exception is not caught here, nor is a NumberFormatException from
	                    // Minimum or Maximum, so both propagate out of Load.
	                    if (attribute.getNodeName().equalsIgnoreCase("FillDirection")) { // FillDirection
	                    	ProgressDirection direction = Enum.valueOf(ProgressDirection.class, attribute.getNodeValue());
	                    	shape.mDirection = direction;
	                    } else if (attribute.getNodeName().equalsIgnoreCase("Minimum")) { // Minimum
	                    	int minimum = Integer.parseInt(attribute.getNodeValue());
	                    	shape.mMinValue = minimum;
	                    } else if (attribute.getNodeName().equalsIgnoreCase("Maximum")) { // Maximum
	                    	int maximum = Integer.parseInt(attribute.getNodeValue());
	                    	shape.mMaxValue = maximum;
	                    } else { // Set common control attributes
	                    	AMControl.setAttribute(shape, attribute);
	                    }
	                }
                }
            }
        }
        
        return shape;
    }
}
