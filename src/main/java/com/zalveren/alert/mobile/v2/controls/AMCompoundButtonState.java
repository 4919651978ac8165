/*
 * One state of a compound button: an id, a text and the actions to run, read from an XML node.
 * Load matches the Id and Text attributes case-insensitively and adds the actions from each Action
 * child through AMAction.LoadActionList.
 */
package com.zalveren.alert.mobile.v2.controls;

import com.zalveren.alert.mobile.v2.controls.actions.AMAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMCompoundButtonState {
	
	private static final Logger Log = LogManager.getLogger(AMCompoundButtonState.class);

	public static final String Action = "Action";

	private final List<AMAction>	mActionList = new ArrayList<AMAction>();
	private String					mText;
	/**
	 * Stays 0 when Id is missing or not a number.
	 */
	private int						mId;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public List<AMAction> getActionList() {
		return mActionList;
	}

	public static AMCompoundButtonState Load(Node node) {
		if (node != null) {

			AMCompoundButtonState state = new AMCompoundButtonState();
			NamedNodeMap attributes = node.getAttributes();
			Node attr;
			if (attributes != null && attributes.getLength() > 0) {
				for (int i = 0; i < attributes.getLength(); i++) {
					attr = attributes.item(i);
					if (attr.getNodeName().equalsIgnoreCase("Id")) {
						// A bad Id is logged and the load continues, so the state keeps id 0.
						try {
							state.setId(Integer.parseInt(attr.getNodeValue()));
						} catch (NumberFormatException e) {
							Log.error(e);
						}
					} else if (attr.getNodeName().equalsIgnoreCase("Text")) {
						state.setText(attr.getNodeValue());
					}
				}
			}
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null && childNodes.getLength() > 0) {
				for (int i = 0; i < childNodes.getLength(); i++) {
					attr = childNodes.item(i);
					// Several Action children append their actions in document order.
					if (attr.getNodeName().equalsIgnoreCase(Action)) {
						state.getActionList().addAll(AMAction.LoadActionList(attr));
					}
				}
			}

			return state;
		} else
			return null;
	}
}
