/*
 * Shows a two-state toggle bound to a data source; its states come from the compound button state
 * list, with index 0 as off and index 1 as on. updateState maps the source value through a
 * matching converter to a state id. changeState then either swaps in that state's background image
 * or checks the button when the state's text equals the on text. The button stays unclickable
 * until setEditable(true). Only a user click sets the changed flag, never a programmatic
 * setChecked, and getActionList returns the actions of the state now shown.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.controls.actions.AMAction;
import com.zalveren.alert.mobile.v2.controls.converters.AMCompoundButtonConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.enums.TextAlignment;
import com.zalveren.alert.mobile.v2.controls.interfaces.IDataControl;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMToggleButton extends AMCompoundButton implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, IDataControl {
    private static final Logger Log = LogManager.getLogger(AMToggleButton.class);
    
    public static final String State = "State";
    
    public static AMToggleButton Load(Node node) {
    	AMToggleButton toggleButton = null;
        if (node != null) {
            toggleButton = new AMToggleButton();
            
            NamedNodeMap attributeList = node.getAttributes();

            if (attributeList != null && attributeList.getLength() > 0)
            {
                for (int i = 0; i < attributeList.getLength(); i++) {
                    Node attribute = attributeList.item(i);
                    
                    AMCompoundButton.setAttribute(toggleButton, attribute);
                }
            }

            NodeList childNodeList = node.getChildNodes();

            if (childNodeList != null && childNodeList.getLength() > 0) {
                for (int i = 0; i < childNodeList.getLength(); i++) {
                    Node child = childNodeList.item(i);
                    
                    AMCompoundButton.setNode(toggleButton, child);
                }
            }
        }
        
        return toggleButton;
    }

    private boolean mIsDataChanged;
    private boolean _stateBeforeEdit;
    private ToggleButton mToggleButton;
    
    private AMCompoundButtonState mStateOff;
    private AMCompoundButtonState mStateOn;
    
	public AMToggleButton() {
		// Toggle text is centred, and the size defaults to 30 by 30 unless the XML overrides it.
		mTextAlignment = TextAlignment.Center;	
		
		mWidth = 30;
		mHeight = 30;
	}
	
	@Override
	public View onCreate(Context context, double scaleX, double scaleY) {
		mToggleButton = new ToggleButton(context);
		
		super.setCommonProperties(mToggleButton, scaleX, scaleY);
		
		// The wrap-content size is replaced just below by the scaled width and height; a size of 0
		// falls back to 30.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		layoutParams.leftMargin = AMControl.CalculateScale(mXPos, scaleX);
		layoutParams.topMargin = AMControl.CalculateScale(mYPos, scaleY);
		layoutParams.width = AMControl.CalculateScale((mWidth == 0) ? 30 : mWidth, scaleX);
		layoutParams.height = AMControl.CalculateScale((mHeight == 0) ? 30 : mHeight, scaleY * 1.55);
		mToggleButton.setLayoutParams(layoutParams);
		
		mToggleButton.setBackgroundResource(R.drawable.btn_toggle_bg);		
		mToggleButton.setTextColor(Color.BLACK);
		
		boolean existStateList = (mStateList != null);
		
		// The off and on texts and the off image are read only when the list holds exactly two
		// states. Otherwise mStateOff and mStateOn stay null and getActionList returns an empty
		// list.
		if (existStateList && mStateList.size() == 2) {
			mStateOff = mStateList.get(0);       		
    		mStateOn = mStateList.get(1);
    		
    		if (mStateOff instanceof AMCompoundButtonStateImage) {
    			String backImagePath = ((AMCompoundButtonStateImage)mStateOff).getImagePath();
				
				if (backImagePath != null && !"".equals(backImagePath)) {
					BitmapDrawable image = new BitmapDrawable(backImagePath);
					mToggleButton.setBackgroundDrawable(image);
				}
    		}
    			
    		mToggleButton.setTextOff(mStateOff.getText());
    		mToggleButton.setTextOn(mStateOn.getText());
		}
		
		if (mSourceId != null && !mSourceId.equals(""))
        	updateState();
		
		mToggleButton.setOnClickListener(this);
		mToggleButton.setOnCheckedChangeListener(this);
        
        // Starts unclickable so the user cannot toggle the button before editing is enabled.
        mToggleButton.setClickable(false);
        
        return mToggleButton;
	}
	
	@Override
    protected void updateState() {
		// Posted so the source is read and the button changed on the UI thread.
		mToggleButton.post(new Runnable() {
			@Override
			public void run() {
				try {
					Object value = AMSourceManager.getInstance().getDataSource(mSourceId);
					
					AMCompoundButtonConverter converter = null;
					
					if (mConverterList != null) {
						for (AMControlConverter controlConverter : mConverterList) {
							if (controlConverter.getValue() != null 
									&& controlConverter.getValue().equals(value)
									&& controlConverter instanceof AMCompoundButtonConverter) {
								converter = (AMCompoundButtonConverter) controlConverter;
								break;
							}
						}
					}
					
					// No matching converter leaves the button unchecked. The flag is cleared
					// afterwards because none of this is a user change.
					if (converter != null) {
						int stateId = converter.getStateId();
						changeState(stateId);
					} else {
						mToggleButton.setChecked(false);
					}
					
					mIsDataChanged = false;
				} catch (Exception ex) {
					Log.error(ex);
				}
			}	
		});
    }
	
	/**
	 * Acts on the first state with the given id and ignores unknown ids. Image states only change
	 * the background and leave the checked value alone. Other states check the button when their
	 * text equals the on text ignoring case, so a state with text "ON" and an on text of "On"
	 * checks it.
	 */
	private void changeState(int stateId) {
		boolean existStateList = (mStateList != null);
		
		if (existStateList) {
			for (AMCompoundButtonState state : mStateList) {
            	if (state.getId() == stateId) {
            		if (state instanceof AMCompoundButtonStateImage) {
            			String backImagePath = ((AMCompoundButtonStateImage)state).getImagePath();
        				
        				if (backImagePath != null && !"".equals(backImagePath)) {
        					BitmapDrawable image = new BitmapDrawable(backImagePath);
        					mToggleButton.setBackgroundDrawable(image);
        				}
                	} else {
                		if (state.getText().equalsIgnoreCase(mToggleButton.getTextOn().toString())) {
                			mToggleButton.setChecked(true);
                    	} else {
                    		mToggleButton.setChecked(false);
                        }
                	}
            		
            		break;
            	}
            }
		}
	}
	
	@Override
    public void setEditable(boolean enabled) {		
		super.setEditable(enabled);
    	
		// The snapshot is taken only when enabling, so disabling after an edit keeps the pre-edit
		// value for restoreDefaultValue.
		if (enabled) 
			_stateBeforeEdit = mToggleButton.isChecked();
		
	    mToggleButton.setClickable(enabled);
    }
	
	@Override
    public void restoreDefaultValue() {
    	// setChecked here fires onCheckedChanged but not onClick, and the flag is cleared either
    	// way.
    	mToggleButton.setChecked(_stateBeforeEdit);
    	
    	mIsDataChanged = false;
    }

	@Override
	public void onClick(View v) {
		// The only place that marks a change; it runs for user clicks, not for setChecked.
		if (!mIsDataChanged)
			mIsDataChanged = true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Maps the new checked value to a state by index, 1 for checked and 0 for unchecked, so an
		// image state updates its background. When the two state texts differ, changeState calls
		// setChecked with the value already set, which CompoundButton ignores.
		boolean existStateList = (mStateList != null && !mStateList.isEmpty());
		
		if (existStateList) {
			int index = isChecked ? 1 : 0;
			if (index < mStateList.size()) {
				AMCompoundButtonState state = mStateList.get(index);
				changeState(state.getId());
			}
		}
	}
	
	@Override
	public boolean isDataChanged() {
		return mIsDataChanged;
	}
	
	@Override
    public List<AMAction> getActionList() {
        List<AMAction> actionList = new ArrayList<AMAction>();
        
        // Picks the on state when checked and the off state otherwise.
        AMCompoundButtonState changedState = mToggleButton.isChecked() ? mStateOn : mStateOff;
        
        // Sends the action list of the state currently shown; the empty list created above is
        // replaced when that state is set.
        if (changedState != null)
        	actionList = changedState.getActionList();
        
        return actionList;
    }
}
