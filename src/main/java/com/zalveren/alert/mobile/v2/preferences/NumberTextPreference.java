/*
 * Stores an integer preference typed into a numeric EditText dialog and mirrors it in the row's
 * TextView widget. It reuses the number_preference widget layout and the NumberPickerPreference
 * styleable for its bounds. Each opening builds a new field prefilled with the stored value. A
 * positive close parses the text, asks the change listener, and persists the number through
 * setValue.
 */
package com.zalveren.alert.mobile.v2.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumberTextPreference extends DialogPreference {
	
	//Log
	private static final Logger Log = LogManager.getLogger(NumberTextPreference.class);
	
	//Attributes
	private int _minValue = 0;
	private int _maxValue = 100;
	
	//Controls
	private EditText _editNumber;
	private TextView _txtNumber;
	
	//Values
	private int _value;
	
	
	public NumberTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//Widget  
		setWidgetLayoutResource(R.layout.number_preference); 
		
		//Attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.NumberPickerPreference,
				0,  
				0);  
		
		// Only the max and min indexes are handled; index 0 and any other index fall to the
		// default branch, which only logs.
		for (int i = a.getIndexCount() - 1; i >= 0; i--) {
			int index = a.getIndex(i);
			
	        switch (index) {
	            case 1:	// max value
	            	this._maxValue = a.getInteger(index, 100);
	                break;
	            case 2:	// min value
	            	this._minValue = a.getInteger(index, 0);
	                break;
	            default:
	            	Log.warn("Attribute unknown");
	        }
	    }		
		a.recycle();
	}
	
	
	@Override
	protected void onBindView(View view) {
		
		super.onBindView(view);
		
		//Get TextView control
	    _txtNumber = view.findViewById(R.id.number_preference_widget);
	    
	    if (_txtNumber != null) {
	    	 
	    	//Set current value
	    	_txtNumber.setText(String.valueOf(this._value));
	    	
	    }
	    
	}

	
	@Override
	protected View onCreateDialogView() {
		
		//Edit
		FrameLayout.LayoutParams paramsEditText = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		paramsEditText.setMargins(20, 20, 20, 20);
		paramsEditText.gravity = Gravity.CENTER; 
		_editNumber = new EditText(getContext());
		// TYPE_CLASS_NUMBER alone gives a digit keyboard without the signed or decimal flags, so
		// typed input is normally a non-negative whole number.
		_editNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		_editNumber.setLayoutParams(paramsEditText);
	  
		//Layout
		FrameLayout dialogView = new FrameLayout(getContext());
		dialogView.addView(_editNumber);
	 
	 	return dialogView;
	 
	}

	
	@Override
	protected void onBindDialogView(View view) {

		super.onBindDialogView(view);
		
		_editNumber.setText(String.valueOf(this.getValue()));
		_editNumber.requestFocus();
		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	
		if (positiveResult) {
		
			//Clear focus
			_editNumber.clearFocus(); 
	
	        //Get number (keep the current value if the text is not a number)
	        int newValue;
	        try {
	        	// Empty text or a number beyond the int range throws NumberFormatException; for
	        	// example, "" or "99999999999" closes the dialog with the stored value unchanged.
	        	newValue = Integer.valueOf(_editNumber.getText().toString());
	        } catch (NumberFormatException exc) {
	        	Log.warn("Invalid number");
	        	return;
	        }
	       
	        //Call change listener
			if (callChangeListener(newValue)) {
				setValue(newValue);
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
		// the XML default goes through setValue and is persisted.
		setValue(restoreValue ? getPersistedInt(this._minValue) : (Integer) defaultValue);
	}

	protected boolean needInputMethod() {
		return true;
	}


	
	//Methods
	public void setValue(int value) {

	    // Unlike NumberPickerPreference.setValue, this never calls the change listener; it only
	    // stores, persists and shows the value.
	    _value = value;
        
        persistInt(value);
       
        // The text view stays null until onBindView finds the widget view; the value is shown at
        // the next bind.
        if (_txtNumber != null) {
	    	_txtNumber.setText(String.valueOf(this._value));
        }
        
	}

	public int getValue() {
		return _value;
	}
	
}
