/*
 * Base for buttons that switch between states read from XML. setNode adds State and StateImage
 * children to a shared list in document order and passes OnDataSourceChanged to
 * setDataSourceChanged. Subclasses apply the current state in updateState, which runs after each
 * data source change and when waiting ends.
 */
package com.zalveren.alert.mobile.v2.controls;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public abstract class AMCompoundButton extends AMTextControl {
	
	public static final String State = "State";
	public static final String StateImage = "StateImage";

	/**
	 * Holds plain and image states together, since the image state extends the plain one.
	 */
	protected final List<AMCompoundButtonState> mStateList = new ArrayList<AMCompoundButtonState>();

	public List<AMCompoundButtonState> getStateList() {
		return mStateList;
	}

	protected abstract void updateState();

	@Override
	protected void onDataSourceChanged() {
		super.onDataSourceChanged();
		updateState();
	}

	@Override
	public void activeWaiting(boolean value) {
		super.activeWaiting(value);
		// Only leaving the waiting mode refreshes the state.
		if (!value) updateState();
	}

	/**
	 * Children with other names are ignored.
	 */
	public static void setNode(AMCompoundButton button, Node node) {
		if (node.getNodeName().equalsIgnoreCase(State)) {
			AMCompoundButtonState state = AMCompoundButtonState.Load(node);
			if (state != null) {
				button.getStateList().add(state);
			}
		} else if (node.getNodeName().equalsIgnoreCase(StateImage)) {
			AMCompoundButtonStateImage state = AMCompoundButtonStateImage.Load(node);
			if (state != null) {
				button.getStateList().add(state);
			}
		} else if (node.getNodeName().equalsIgnoreCase("OnDataSourceChanged")) {
			setDataSourceChanged(button, node);
		}
	}
}
