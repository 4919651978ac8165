package com.zalveren.alert.mobile.v2.controls.converters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalveren.alert.mobile.v2.controls.AMControl;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AMImageConverter extends AMControlConverter
{
    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * A null node gives null. Url gives the bitmap, and every other attribute goes to the common
     * handler, so Value, ForeColor and BackColor apply too.
     */
    public static AMImageConverter Load(Node node) {
        if (node == null)
            return null;

        AMImageConverter converter = new AMImageConverter();
        setProperties(converter, node);
        return converter;
    }

    protected static void setProperties(AMImageConverter converter, Node node) {
        NamedNodeMap attributes = node.getAttributes();
        if ((attributes == null) ||(attributes.getLength() <= 0))
            return;

        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);

            if (attribute.getNodeName().equalsIgnoreCase(AMControl.AttribUrl)) {
                // Same path rule as AMImage: backslashes become slashes and the path is appended to
                // ApplicationPath. A missing or unreadable file leaves the bitmap null.
                converter.mBitmap = BitmapFactory.decodeFile(AMControl.ApplicationPath + attribute.getNodeValue().replace('\\', '/'));
            }
            else {
                // Let through for common properties
                AMControlConverter.setCommonProperties(converter, attribute);
            }
        }
    }
}
