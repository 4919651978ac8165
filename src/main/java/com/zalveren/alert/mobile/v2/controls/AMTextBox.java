/*
 * Shows a data-bound text field that can be switched between display and edit mode and reports
 * user edits back as a data source change. Load builds the box from XML and onCreate creates the
 * EditText. updateText copies the source value into the field, applying the first matching
 * converter's colours and display text. setEditable and restoreDefaultValue keep a snapshot of the
 * text so an edit can be cancelled, and mTextChanged marks user edits. isDataChanged and
 * getActionList then let the caller collect the new value, mapped back through the converters.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.controls.actions.AMAction;
import com.zalveren.alert.mobile.v2.controls.actions.AMChangeDataSource;
import com.zalveren.alert.mobile.v2.controls.converters.AMControlConverter;
import com.zalveren.alert.mobile.v2.controls.converters.AMTextBoxConverter;
import com.zalveren.alert.mobile.v2.controls.interfaces.IDataControl;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMTextBox extends AMTextControl implements IDataControl {
    private static final Logger Log = LogManager.getLogger(AMTextBox.class);

	public static AMTextBox Load(Node node) {
        AMTextBox textBox = null;
        
        if (node != null) {
            textBox = new AMTextBox();
            
            NamedNodeMap attributeList = node.getAttributes();
            if (attributeList != null && attributeList.getLength() > 0) {
            	for (int i = 0; i < attributeList.getLength(); i++) {
                    Node attribute = attributeList.item(i);
                    
                    // ReadOnly is true only for the value "true" in any case; anything else parses
                    // as false and leaves the box editable.
                    if (attribute.getNodeName().equalsIgnoreCase("ReadOnly")) {
                    	textBox.mReadOnly = Boolean.parseBoolean(attribute.getNodeValue());
                    } else { // Set common text control attributes
                    	AMTextControl.setAttribute(textBox, attribute);
                    }
                }
            }
            
            NodeList childNodeList = node.getChildNodes();

            if (childNodeList != null && childNodeList.getLength() > 0) {
            	for (int i = 0; i < childNodeList.getLength(); i++) {
                    Node child = childNodeList.item(i);
                    
                    // Only OnDataSourceChanged children are read; any other child element is
                    // ignored.
                    if (child.getNodeName().equalsIgnoreCase("OnDataSourceChanged")) {
                    	AMControl.setDataSourceChanged(textBox, child);
                    }
            	}
            }
        }
        
        return textBox;
    }
    
	private boolean mReadOnly;
	
	private EditText mTextBox;
    
    /**
     * Text captured when editing is switched on; restoreDefaultValue puts it back.
     */
    private String _textBeforeEdit;
    
    /**
     * Set by the TextWatcher on any text change, and cleared after programmatic updates and
     * restores.
     */
    private boolean mTextChanged;
    
    private void updateText() {
    	// Runs later on the UI thread through the view's queue. The TextWatcher is attached in
    	// onCreate once this is queued, so the setText calls below can fire it.
    	mTextBox.post(new Runnable() {
			@Override
			public void run() {
				try {
					Object value = AMSourceManager.getInstance().getDataSource(mSourceId);
					
					AMTextBoxConverter converter = null;
					
					if (mConverterList != null) {
						for (AMControlConverter controlConverter : mConverterList) {
							if (controlConverter.getValue() != null 
									&& controlConverter.getValue().equals(value)
									&& controlConverter instanceof AMTextBoxConverter) {
								converter = (AMTextBoxConverter) controlConverter;
								break;
							}
						}
					}
					
					if (converter != null) {
						// BackColor
						if (converter.getBackColor() != 0 && _context != null) {
							Resources resources = _context.getResources();
							Drawable drawable = resources.getDrawable(R.drawable.edit_text);
							drawable.setColorFilter(converter.getBackColor(), PorterDuff.Mode.MULTIPLY);
							mTextBox.setBackgroundDrawable(drawable);
						}
						
						// ForeColor
						if (converter.getForeColor() != 0)
							mTextBox.setTextColor(converter.getForeColor());
						
						// Text
						if (converter.getText() != null && !converter.getText().equals("")) {
							mTextBox.setText(converter.getText());
						} else {
							if (value instanceof String) {
								String s = (String) value;
								mTextBox.setText(s);
							}
						}
					} else {
						if (value instanceof String) {
							String s = (String) value;
							mTextBox.setText(s);
						}
					}	
					
					// Cleared after setText so a value pushed from the source does not count as a
					// user edit.
					mTextChanged = false;
				} catch (Exception ex) {
					Log.error(ex);
				}
			}	
		});
    }
	
    @Override
    public View onCreate(Context context, double scaleX, double scaleY) {
    	mTextBox = new EditText(context);
    	
    	super.setCommonProperties(mTextBox, scaleX, scaleY);
    	
        // A non-zero back color multiplies the edit_text background; 0 keeps the resource
        // untinted.
        if (mBackColor != 0) {
        	Resources resources = context.getResources();
        	
			Drawable drawable = resources.getDrawable(R.drawable.edit_text);
			
			drawable.setColorFilter(mBackColor, PorterDuff.Mode.MULTIPLY);
			
			mTextBox.setBackgroundDrawable(drawable);
        } else {
    		mTextBox.setBackgroundResource(R.drawable.edit_text);
        }

        if (mSourceId != null && !mSourceId.equals(""))
        	updateText();
    	
    	// Add change event
    	mTextBox.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTextChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {}		
		});

    	// Disable start focus
    	mTextBox.setFocusable(false);
    	
    	return mTextBox;
    }
    
    @Override
    protected void onDataSourceChanged() {
    	super.onDataSourceChanged();
    	updateText();
    }
    
    @Override
    public void activeWaiting(boolean enabled) {
    	super.activeWaiting(enabled);
    	
    	if (!enabled)
    		updateText();
    }
    
    @Override
    public void setEditable(boolean enabled) {
    	super.setEditable(enabled);
    	
    	// Read-only boxes never become focusable or snapshot their text, so they stay display-only
    	// whatever the caller passes.
    	if (!mReadOnly) {
    		if (enabled) {
    			_textBeforeEdit = mTextBox.getText().toString();
    			// setFocusableInTouchMode(true) also makes the view focusable, undoing the
    			// setFocusable(false) from onCreate.
    			mTextBox.setFocusableInTouchMode(true);
    		} else
    			mTextBox.setFocusable(false);
    	}
    }
    
    @Override
    public void restoreDefaultValue() {
    	if (!mReadOnly) {
    		// setText fires the TextWatcher, so the flag is cleared after it. If editing was never
    		// enabled, the snapshot is null and the box is emptied.
    		mTextBox.setText(_textBeforeEdit);
    		mTextChanged = false;
    	}
    }
    
    // Is data changed
    public boolean isDataChanged() {
        return mTextChanged;
    }
    
    // Return action list
    public List<AMAction> getActionList() {
    	// Always returns exactly one action, which sets the source to the current text.
    	List<AMAction> actionList = new ArrayList<AMAction>();
    	
    	String text = mTextBox.getText().toString();
    	
    	// Reverses the display mapping. If the text equals a converter's display text ignoring
    	// case, that converter's value is sent instead, so "open" becomes "1" for a converter with
    	// text "Open" and value "1". Only the first match is used.
    	if (mConverterList != null && mConverterList.size() > 0) {
    		for (AMControlConverter controlConverter : mConverterList) {
    			if (controlConverter instanceof AMTextBoxConverter) {
	    			AMTextBoxConverter converter = (AMTextBoxConverter) controlConverter;
	    			
	    			if (converter.getText() != null && converter.getText().equalsIgnoreCase(text)) {
	    				text = (String) converter.getValue();
	    				break;
	    			}
    			}
			}
    	}
    	
    	AMChangeDataSource changeDataSourceAction = new AMChangeDataSource(mSourceId, text);
        actionList.add(changeDataSourceAction);
        
        return actionList;
    }
}
