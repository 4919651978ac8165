/*
 * Stores an integer preference chosen in a NumberPicker dialog and shows the current value in a
 * TextView widget on the preference row. The range and wrap mode come from XML attributes read
 * once in the constructor, or from setMinValue and setMaxValue later. Each opening builds a new
 * picker and fills it from the stored value. A positive close sends the picked number through the
 * change listener and then persists it with setValue.
 */
package com.zalveren.alert.mobile.v2.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumberPickerPreference  extends DialogPreference {
	
	//Log
	private static final Logger Log = LogManager.getLogger(NumberPickerPreference.class);
	
	//Attributes
	private int _minValue = 0;
	private int _maxValue = 100;
	private boolean _circular = false;
	
	//Controls
	private NumberPicker _pickerNumber;
	private TextView _txtNumber;
	
	//Values
	private int _value;
	
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//Widget  
		setWidgetLayoutResource(R.layout.number_preference); 
		
		//Attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.NumberPickerPreference,
				0,  
				0);  
		
		// The indexes are positions in the NumberPickerPreference styleable array, handled as the
		// case labels note; any other index only logs a warning and keeps the field default.
		for (int i = a.getIndexCount() - 1; i >= 0; i--) {
			int index = a.getIndex(i);
			
	        switch (index) {
	            case 0:	// circular
	            	this._circular = a.getBoolean(index, false);
	            	break;
	            case 1:	// max value
	            	this._maxValue = a.getInteger(index, 100);
	                break;
	            case 2:	// min value
	            	this._minValue = a.getInteger(index, 0);
	                break;
	            default:
	            	Log.warn("Item unknown");
	        }
	    }		
		a.recycle();
	}
	
	
	@Override
	protected void onBindView(View view) {
		
		super.onBindView(view);
		
		//Get TextView control
	    _txtNumber = view.findViewById(R.id.number_preference_widget);
	    
	    // This is null when the widget layout has no view with this id; setValue then skips both
	    // the text update and the change listener.
	    if (_txtNumber != null) {
	    	 
	    	//Set current value
	    	_txtNumber.setText(String.valueOf(this._value));
	    	
	    }
	    
	}

	
	@Override
	protected View onCreateDialogView() {
		
		//Layout
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
	 
		//Picker
		_pickerNumber = new NumberPicker(getContext());
		_pickerNumber.setLayoutParams(params);
	  
		//Layout
		FrameLayout dialogView = new FrameLayout(getContext());
		dialogView.addView(_pickerNumber);
	 
	 	return dialogView;
	 
	}

	
	@Override
	protected void onBindDialogView(View view) {

		super.onBindDialogView(view);
		
		// The range and wrap mode are set before the value because the picker fits the value into
		// its current range; for example, a stored 150 with max 100 and no wrap shows as 100.
		_pickerNumber.setMinValue(_minValue);
		_pickerNumber.setMaxValue(_maxValue);
		_pickerNumber.setWrapSelectorWheel(_circular);
		_pickerNumber.setValue(this.getValue());
		
		_pickerNumber.requestFocus();
		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	
		if (positiveResult) {
		
			//Clear focus
			_pickerNumber.clearFocus(); 
	
	        //Get number
	        int selectedValue = _pickerNumber.getValue();
	       
	        //Call change listener
			if (callChangeListener(selectedValue)) {
				// Already accepted by the listener above, so setValue only stores and shows it.
				_value = selectedValue;
				setValue(selectedValue);
	        }
	
		}
		
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An android:defaultValue given in XML is read as an int, falling back to the current
		// minimum.
		return a.getInt(index, this._minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore, the persisted int is used, or the minimum if nothing is stored; otherwise
		// the XML default is applied, and setValue persists it.
		setValue(restoreValue ? getPersistedInt(this._minValue) : (Integer) defaultValue);
	}

	protected boolean needInputMethod() {
		return true;
	}


	
	//Methods
	public void setValue(int value) {

		// This is measured before _value is overwritten. The listener below runs only for a real
		// change and only once the widget is bound; its result is ignored, so the value is stored
		// and persisted either way.
		boolean wasChanged = (value != _value);
        _value = value;
        
        persistInt(value);
       
        if (_txtNumber != null) {
	    	
        	_txtNumber.setText(String.valueOf(this._value));
        	
        	if (wasChanged) {
        		callChangeListener(value);
        	}
        	
        }
        
	}

	public int getValue() {
		return _value;
	}

	public void setMinValue(int value) {
		
		this._minValue = value;
		
		// The picker is null until the dialog has first been opened; the next onBindDialogView
		// then applies the field.
		if (this._pickerNumber != null) {
			_pickerNumber.setMinValue(value);
		}
		
	}

	public int getMinValue() {
		return _minValue;
	}

	public void setMaxValue(int value) {
		
		this._maxValue = value;
		
		if (this._pickerNumber != null) {
			_pickerNumber.setMaxValue(value);
		}
		
	}
	
	public int getMaxValue() {
		return _maxValue;
	}
	
}
