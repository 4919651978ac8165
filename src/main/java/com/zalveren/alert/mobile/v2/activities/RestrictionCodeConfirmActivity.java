/*
 * Asks the user to type a restriction code again and compares it with the one passed in as the
 * RESTRICTION_CODE extra. On a match it returns the code with RESULT_OK and closes; otherwise it
 * shows an error and stays open. The keyboard action and the ok menu item both lead to onOk.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestrictionCodeConfirmActivity extends BaseActivity {

	private static final Logger Log = LogManager.getLogger(RestrictionCodeConfirmActivity.class);
	private EditText _editCode;
	/**
	 * Stays 0 when the launch intent has no extras or no RESTRICTION_CODE key, since getInt
	 * returns 0 for a missing key.
	 */
	private int _restrictionCode;

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_restriction_code_confirm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarIcon(R.drawable.ic_action_arrow_left);
		_editCode = (EditText) findViewById(R.id.editCode);
		_editCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the down event or a null IME event submits, so one enter press checks the
				// code once.
				if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)
						return onOk();
					return true;
				}
				return false;
			}
		});
		Intent intent = getIntent();
		if (intent != null){
			Bundle bundle = intent.getExtras();
			if (bundle != null)
				_restrictionCode = bundle.getInt("RESTRICTION_CODE");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Shares its menu with RestrictionCodeActivity, so ok_item is the validate item here too.
		inflater.inflate(R.menu.restriction_code, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ok_item)
			return onOk();
		else {
			Log.warn("Item unknown");
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pour valider le code saisie
	 */
	private boolean onOk(){
		// valid stays false on every path except a matching code.
		boolean valid = false;
		if (_editCode == null || _editCode.getText() == null || _editCode.getText().length() <= 0) {
			showError(getString(R.string.restriction_code_error));
			return valid;
		}
		int code;
		try {
			// Non-numeric or out-of-range input gets the same message as an empty field.
			code = Integer.parseInt(_editCode.getText().toString());
		} catch (NumberFormatException e) {
			showError(getString(R.string.restriction_code_error));
			return valid;
		}
		// The comparison is numeric, so typing "0042" matches a code of 42.
		if (code == _restrictionCode) {
			// A fresh intent is built, so only the confirmed code goes back to the caller.
			Intent intent = new Intent();
			intent.putExtra("RESTRICTION_CODE", code);
			setResult(Activity.RESULT_OK, intent);
			finish();
			valid = true;
		} else
			showError(getString(R.string.restriction_code_error_confirmation));
		return valid;
	}
}
