/*
 * Reads a site name, creates and stores a Site, and returns its id to the calling screen. onCreate
 * wires the text field so Enter or the keyboard's Done action runs onOk, and the menu's ok item
 * runs it too. onOk validates the name, stores the site, checks that it got an id, and finishes
 * with RESULT_OK. On any failure it shows an error and the screen stays open.
 */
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
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Screen for naming a new site. The site is stored through SiteManager and its id is returned
 * under "ADD_SITE_DIALOG_SITE_ID", so the caller can go on with the server type list.
 */
public class AddSiteActivity extends BaseActivity {

    private static final Logger Log = LogManager.getLogger(AddSiteActivity.class);

    private EditText _editSiteName;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_site;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_action_cancel);

        _editSiteName = findViewById(R.id.edit_site_name);
        _editSiteName.requestFocus();
        _editSiteName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter produces a down event and an up event. Every Enter event that
                // is not ACTION_DOWN is consumed here by returning true, so onOk runs once per key
                // press, on the down event.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                // Either an Enter down event or the keyboard's Done action submits. onOk's result
                // tells the framework whether the event was handled.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    return onOk();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_site, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ok_item) {
            return onOk();
        }

        Log.warn("Item unknown");
        // Any other item falls back to BaseActivity's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * SiteManager.addSite only logs its failures, so a site still without an id (0) after the
     * call was not stored.
     */
    private boolean onOk() {
        // Trimming makes a name made only of spaces count as empty, so it is rejected.
        String name = _editSiteName.getText().toString().trim();
        if (name.isEmpty()) {
            showError(getString(R.string.site_name_empty));
            return false;
        }

        try {
            Site site = new Site(getApplicationContext(), name);
            SiteManager.getInstance().addSite(site);
            if (site.getId() == 0) {
                showError(getString(R.string.site_not_created));
                return false;
            }

            Intent data = new Intent();
            data.putExtra("ADD_SITE_DIALOG_SITE_ID", site.getId());
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
            return false;
        }
    }
}
