package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
 * Shows a tag's name and current value and lets the user enter a new value. OK returns RESULT_OK
 * with "CHANGE_TAG_VALUE_TAG_ID" and the new "CHANGE_TAG_VALUE_TAG_VALUE"; TagListFragment sends
 * it to the server.
 */
public class ChangeTagValueActivity extends BaseActivity {

    private static final Logger Log = LogManager.getLogger(ChangeTagValueActivity.class);

    private EditText _editValue;
    private int _tagId;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_change_tag_value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_action_cancel);

        String name = null;
        String value = null;
        Intent intent = getIntent();
        if (intent != null) {
            _tagId = intent.getIntExtra("CHANGE_TAG_VALUE_TAG_ID", 0);
            name = intent.getStringExtra("CHANGE_TAG_VALUE_TAG_NAME");
            value = intent.getStringExtra("CHANGE_TAG_VALUE_TAG_VALUE");
        }

        ((TextView) findViewById(R.id.txt_tag_name)).setText(name);
        ((TextView) findViewById(R.id.txt_tag_value)).setText(value);

        _editValue = findViewById(R.id.edit_tag_value);
        _editValue.setText(value);
        _editValue.requestFocus();
        _editValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        onOk();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.change_tag_value, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ok_item) {
            onOk();
            return true;
        }

        Log.warn("Item unknown");
        return super.onOptionsItemSelected(item);
    }

    private void onOk() {
        Intent data = new Intent();
        data.putExtra("CHANGE_TAG_VALUE_TAG_ID", _tagId);
        data.putExtra("CHANGE_TAG_VALUE_TAG_VALUE", _editValue.getText().toString());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
