/*
 * Compound button state that also carries an image path. Load repeats the parent's Id, Text and
 * Action parsing and adds Url, because the parent's Load builds only the plain state type.
 */
package com.zalveren.alert.mobile.v2.controls;

import com.zalveren.alert.mobile.v2.controls.actions.AMAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMCompoundButtonStateImage extends AMCompoundButtonState{
	
	private static final Logger Log = LogManager.getLogger(AMCompoundButtonStateImage.class);

	/**
	 * Full path, kept as a string and not decoded here.
	 */
	private String mImagePath;

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		this.mImagePath = imagePath;
	}

	public static AMCompoundButtonStateImage Load(Node node) {
		if (node != null) {
			AMCompoundButtonStateImage state = new AMCompoundButtonStateImage();
			NamedNodeMap attributes = node.getAttributes();
			Node attr;
			if (attributes != null && attributes.getLength() > 0) {
				for (int i = 0; i < attributes.getLength(); i++) {
					attr = attributes.item(i);
					if (attr.getNodeName().equalsIgnoreCase("Id")) {
						try {
							state.setId(Integer.parseInt(attr.getNodeValue()));
						} catch (NumberFormatException e) {
							Log.error(e);
						}
					} else if (attr.getNodeName().equalsIgnoreCase("Text")) {
						state.setText(attr.getNodeValue());
					} else if (attr.getNodeName().equalsIgnoreCase("Url")) {
						// "img\on.png" becomes ApplicationPath followed by "img/on.png".
						state.setImagePath(AMControl.ApplicationPath + attr.getNodeValue().replace('\\', '/'));
					}
				}
			}
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null && childNodes.getLength() > 0) {
				for (int i = 0; i < childNodes.getLength(); i++) {
					attr = childNodes.item(i);
					if (attr.getNodeName().equalsIgnoreCase(Action)) {
						// Actions from every Action child are appended in document order.
						state.getActionList().addAll(AMAction.LoadActionList(attr));
					}
				}
			}

			return state;
		} else
			return null;
	}
}
