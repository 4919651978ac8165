package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks for the phone number of this device and stores it in the device_number preference.
 * MainActivity opens this screen on every resume while that preference is empty.
 */
public class DeviceNumberActivity extends BaseActivity {

    private static final Logger Log = LogManager.getLogger(DeviceNumberActivity.class);

    private EditText _editDeviceNumber;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_device_number;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        _editDeviceNumber = findViewById(R.id.edit_device_number);
        _editDeviceNumber.setText(sharedPref.getString(getResources().getString(R.string.device_number), ""));
        _editDeviceNumber.requestFocus();
        _editDeviceNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        return onOk();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_number, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ok_item) {
            return onOk();
        }

        Log.warn("Item unknown");
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty number is refused, since MainActivity would only send the user back here.
     */
    private boolean onOk() {
        String deviceNumber = _editDeviceNumber.getText().toString().trim();
        if (deviceNumber.isEmpty()) {
            showError(getString(R.string.device_number_empty));
            return false;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(getResources().getString(R.string.device_number), deviceNumber);
        editor.apply();

        setResult(Activity.RESULT_OK);
        finish();
        return true;
    }
}
