/*
 * Lets the user enter a web gateway's address, port and secure-connection flag for a site, then
 * asks that gateway for its name before moving on. onCreate reads the site and server ids from the
 * launching intent and wires the views, and onResume fills the fields once from a stored server
 * when a server id was given. The done menu item and the keyboard's enter or done action both call
 * getGatewayName. That method runs an asynchronous lookup and, on a non-empty name, starts
 * ServerWebAlertListActivity with the collected values. When that screen returns RESULT_OK, this
 * one passes the result on and closes.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.zalveren.alert.mobile.sdk.AlertClientWeb;
import com.zalveren.alert.mobile.sdk.events.GetGatewayNameAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetGatewayNameCompleted;
import com.zalveren.alert.mobile.sdk.tasks.GetGatewayNameAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.net.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerWebActivity extends BaseActivity {

    private static final Logger Log = LogManager.getLogger(ServerWebActivity.class);

    /**
     * Request code for the alert list screen; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int REQUEST_SELECT_ALERT = 0;

    private TextView _header;

    private EditText _serverAddress;
    private EditText _serverPort;
    private AppCompatCheckBox _chkSecureConnection;

    private long _siteId;
    private long _serverId;
    /**
     * Set once the stored server has been copied into the fields, so later onResume calls, such as
     * after returning from the alert list, keep the user's edits.
     */
    private boolean _serverLoaded;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_server_web;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_action_arrow_left);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0, and onResume treats a zero server id as adding a new server
            // rather than editing one.
            _siteId = intent.getLongExtra("ADD_SERVER_DIALOG_SITE_ID", 0);
            _serverId = intent.getLongExtra("ADD_SERVER_DIALOG_SERVER_ID", 0);
        }

        _header = findViewById(R.id.list_header);

        _serverAddress = findViewById(R.id.server_address);
        _serverAddress.requestFocus();

        _chkSecureConnection = findViewById(R.id.chkSecureConnection);
        // Each toggle replaces the port with the default for the scheme, 8443 when checked and
        // 8080 otherwise, discarding any port typed before. The listener uses _serverPort, which
        // is assigned a few lines below; it runs only on a later change of the checkbox.
        _chkSecureConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String port = "8080";
                if (isChecked) {
                    port = "8443";
                }
                _serverPort.setText(port);
            }
        });

        _serverPort = (EditText) findViewById(R.id.editPort);
        _serverPort.setText("8080");
        _serverPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on an enter key event or the IME done action. Returning true consumes both
                // the key-down and key-up events, while the inner check lets only the down event,
                // or an IME action with no event, start the lookup, so one press makes one
                // request.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        getGatewayName();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if (site != null) {
                setTitle(site.getName());
                _header.setText(this.getResources().getString(R.string.web));

                // Loads the stored values only when editing and only once. The checkbox is set
                // before the port because setChecked can trigger the listener above, which would
                // otherwise overwrite the stored port with 8080 or 8443.
                if (_serverId != 0 && !_serverLoaded) {
                    Server server = site.getServer(_serverId);
                    if (server != null) {
                        _serverLoaded = true;
                        _serverAddress.setText(server.getAddress());
                        _chkSecureConnection.setChecked(server.isSecureConnection());
                        _serverPort.setText(String.format("%d", server.getPort()));
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the alert list closes this screen too, handing RESULT_OK
        // to whoever started it; any other result leaves the entered values here for another try.
        if (requestCode == REQUEST_SELECT_ALERT) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_web, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done_item:
                getGatewayName();
                return true;
        }

        Log.warn("Item unknown");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a client from the current field values and the proxy from preferences, then asks the
     * gateway for its name. The address is passed as typed, with no check here. The values are
     * captured as finals so the callback forwards exactly what was sent, and the callback
     * uninitializes the client before looking at the result.
     */
    private void getGatewayName() {
        final String serverAddress = _serverAddress.getText().toString();
        // The port text must parse as a whole number. Empty or non-numeric text shows an error
        // here, and no request is made.
        final int serverPort;
        try {
            serverPort = Integer.parseInt(_serverPort.getText().toString());
        } catch (NumberFormatException ex) {
            showError(ex);
            return;
        }
        final boolean isSecure = _chkSecureConnection.isChecked();
        Proxy proxy = PreferenceHelper.getInstance().getProxy(this);

        final AlertClientWeb alertClient = new AlertClientWeb(this, serverAddress, serverPort, isSecure, proxy);
        alertClient.initialize();

        GetGatewayNameAsyncTask task = alertClient.getAlertGatewayNameAsync(this, new GetGatewayNameCompleted() {
            @Override
            public void onGetAlertGatewayNameCompleted(Object sender, GetGatewayNameAsyncCompletedEventArgs e) {
                try {
                    alertClient.uninitialize();
                    // Any error is reported with a message chosen by the secure flag, so a failed
                    // secure connection gets its own text.
                    if (e.getError() != null) {
                        if (isSecure) {
                            showError(getString(R.string.gateway_connection_secure_error));
                        } else {
                            showError(getString(R.string.gateway_connection_error));
                        }

                    } else {
                        // A null or empty name counts as an invalid gateway. The extras keys here
                        // must match those read in ServerWebAlertListActivity.onCreate.
                        if (e.getGatewayName() != null && !"".equals(e.getGatewayName())) {
                            Intent intent = new Intent(ServerWebActivity.this, ServerWebAlertListActivity.class);
                            intent.putExtra("ADD_SERVER_DIALOG_SITE_ID", _siteId);
                            intent.putExtra("ADD_SERVER_DIALOG_GATEWAY_NAME", e.getGatewayName());
                            intent.putExtra("ADD_SERVER_DIALOG_SERVER_ID", _serverId);
                            intent.putExtra("ADD_SERVER_DIALOG_SERVER_ADDRESS", serverAddress);
                            intent.putExtra("ADD_SERVER_DIALOG_SERVER_PORT", serverPort);
                            intent.putExtra("ADD_SERVER_DIALOG_SERVER_IS_SECURE", isSecure);

                            startActivityForResult(intent, REQUEST_SELECT_ALERT);
                        } else {
                            showError(getString(R.string.gateway_invalid_name));
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                    showError(ex);
                }
            }
        }, null);

        // The client may return no task, in which case no request runs and no message is shown.
        if (task != null) {
            task.execute();
        }
    }
}
