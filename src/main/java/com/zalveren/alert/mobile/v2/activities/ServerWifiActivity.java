package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWifi;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Screen for entering a Wi-Fi server's address, port and secure flag. The device is registered
 * with the server before the server is added to the site or updated. A server id of 0 means a
 * new server, which is named after its address (it can be renamed from the server list).
 */
public class ServerWifiActivity extends BaseActivity {

    private static final Logger Log = LogManager.getLogger(ServerWifiActivity.class);

    private TextView _header;

    private EditText _serverAddress;
    private EditText _serverPort;
    private AppCompatCheckBox _chkSecureConnection;

    private long _siteId;
    private long _serverId;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_server_wifi;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_action_arrow_left);

        Intent intent = getIntent();
        if (intent != null) {
            _siteId = intent.getLongExtra("ADD_SERVER_DIALOG_SITE_ID", 0);
            _serverId = intent.getLongExtra("ADD_SERVER_DIALOG_SERVER_ID", 0);
        }

        _header = findViewById(R.id.list_header);

        _serverAddress = findViewById(R.id.server_address);
        _serverAddress.requestFocus();

        _chkSecureConnection = findViewById(R.id.chkSecureConnection);
        _chkSecureConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // As in ServerWebActivity, toggling the box writes the scheme's default port.
                _serverPort.setText(isChecked ? "8443" : "8080");
            }
        });

        _serverPort = findViewById(R.id.editPort);
        _serverPort.setText("8080");
        _serverPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        save();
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
                _header.setText(this.getResources().getString(R.string.wifi));

                if (_serverId != 0) {
                    Server server = site.getServer(_serverId);
                    if (server != null) {
                        _serverAddress.setText(server.getAddress());
                        // The stored port is set after the box, whose listener writes a default.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_wifi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done_item:
                save();
                return true;
        }

        Log.warn("Item unknown");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the device with the entered server, then adds it to the site (or updates the
     * edited one) and closes with RESULT_OK, as ServerWebAlertListActivity does for web servers.
     */
    private void save() {
        try {
            final String serverAddress = _serverAddress.getText().toString();
            // Empty or non-numeric port text throws here and is shown by the catch below.
            final int serverPort = Integer.parseInt(_serverPort.getText().toString());
            final boolean isSecure = _chkSecureConnection.isChecked();

            final Site site = SiteManager.getInstance().getSite(_siteId);
            if (site == null) {
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String deviceNumber = prefs.getString(getResources().getString(R.string.device_number), null);

            final boolean isNew = _serverId == 0;
            final Server server;
            if (isNew) {
                server = new ServerWifi(getApplicationContext(), _siteId, serverAddress, serverAddress, serverPort, isSecure);
            } else {
                server = site.getServer(_serverId);
                if (server == null) {
                    return;
                }
                // Uninitialized while its settings change, so registration uses the new ones.
                if (server.isInitialized()) {
                    server.uninitialize();
                }
                server.setAddress(serverAddress);
                server.setPort(serverPort);
                server.setSecureConnection(isSecure);
            }

            if (!server.isInitialized()) {
                server.initialize();
            }

            RegisterDeviceAsyncTask task = server.registerDeviceAsync(this, new RegisterDeviceCompleted() {
                @Override
                public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs e) {
                    try {
                        if (e.getResult() && e.getError() == null) {
                            if (isNew) {
                                SiteManager.getInstance().addServer(_siteId, server);
                            } else {
                                SiteManager.getInstance().updateServer(_siteId, server);
                            }

                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // A new server that was not added is released again.
                            if (isNew) {
                                server.uninitialize();
                            }
                            if (e.getError() != null) {
                                showError(e.getError());
                            } else {
                                showError(String.format(getString(R.string.no_operator_with_driver_android_for_number), deviceNumber));
                            }
                        }
                    } catch (Exception ex) {
                        Log.error(ex);
                        showError(ex);
                    }
                }
            }, null);

            if (task != null) {
                task.execute();
            }
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }
}
