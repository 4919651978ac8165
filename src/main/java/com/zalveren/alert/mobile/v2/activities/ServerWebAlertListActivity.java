/*
 * Lets the user pick which alert server behind a web gateway a device should use, then registers
 * the device and saves the site's server entry. onCreate reads the connection values passed by
 * ServerWebActivity and builds a table whose data source is filled later. Each onResume fetches
 * the gateway's alert server list asynchronously into _alertServerList, and refreshListView pushes
 * it into the data source on the UI thread. The done item calls save, which registers the device
 * for the chosen alert server. A new server (id 0) is then added to the site, an existing one is
 * changed in place, and RESULT_OK closes the screen.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalveren.alert.mobile.sdk.AlertClientWeb;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.enums.CommandError;
import com.zalveren.alert.mobile.sdk.events.GetAlertServerListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlertServerListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.tasks.GetAlertServerListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.ServerWebAlertListTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.ServerWebAlertListTableViewDelegate;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.view.ATableView;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerWebAlertListActivity extends BaseActivity {

    private static final Logger Log = LogManager.getLogger(ServerWebAlertListActivity.class);

    private long _siteId;
    private String _gatewayName;

    /**
     * Zero means a new server is being created; any other value names the site's server to update.
     */
    private long _serverId;

    private ATableView _tableView;
    private ServerWebAlertListTableViewDataSource _dataSource;

    private String _serverAddress;
    private boolean _isSecure;
    private int _serverPort;

    /**
     * Holds the alert server names from the last fetch; cleared at the start of each onResume
     * fetch and handed to the data source only when non-empty.
     */
    private ArrayList<String> _alertServerList = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_server_web_alert_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_action_arrow_left);

        Intent intent = getIntent();
        if (intent != null) {
            _siteId = intent.getLongExtra("ADD_SERVER_DIALOG_SITE_ID", 0);
            _gatewayName = intent.getStringExtra("ADD_SERVER_DIALOG_GATEWAY_NAME");

            _serverId = intent.getLongExtra("ADD_SERVER_DIALOG_SERVER_ID", 0);

            _serverAddress = intent.getStringExtra("ADD_SERVER_DIALOG_SERVER_ADDRESS");
            // Defaults apply when an extra is absent: port 0, not secure, and a null address and
            // gateway name.
            _serverPort = intent.getIntExtra("ADD_SERVER_DIALOG_SERVER_PORT", 0);
            _isSecure = intent.getBooleanExtra("ADD_SERVER_DIALOG_SERVER_IS_SECURE", false);
        }

        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, this);
        // Selection must stay enabled, since save only acts when getAllowsSelection is true.
        _tableView.setAllowsSelection(true);

        _dataSource = new ServerWebAlertListTableViewDataSource(this);
        _tableView.setDataSource(_dataSource);

        ServerWebAlertListTableViewDelegate delegate = new ServerWebAlertListTableViewDelegate(this, _siteId);
        _tableView.setDelegate(delegate);

        FrameLayout layout = (FrameLayout) findViewById(R.id.content);
        layout.addView(_tableView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if (site != null) {
                setTitle(site.getName());
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        // The device number is read from default shared preferences under the key held in the
        // device_number string resource; it is null if never stored and is sent as is.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String deviceNumber = prefs.getString(getResources().getString(R.string.device_number), null);
        Proxy proxy = PreferenceHelper.getInstance().getProxy(this);

        // A new client is built and initialized on every resume, so the list is fetched again each
        // time the screen returns to the foreground; the callback uninitializes it before looking
        // at the result.
        final AlertClientWeb alertClient = new AlertClientWeb(this, _serverAddress, _serverPort, _isSecure, proxy);
        alertClient.initialize();
        // Clearing before the request keeps repeated resumes from appending the same names twice.
        _alertServerList.clear();

        GetAlertServerListAsyncTask task = alertClient.getAlertServerListAsync(this, deviceNumber, new GetAlertServerListCompleted() {
            @Override
            public void onGetServerListCompleted(Object sender, GetAlertServerListAsyncCompletedEventArgs e) {
                alertClient.uninitialize();
                // On error the message is shown and the table keeps whatever it showed before; on
                // success the names are appended and the view refreshed.
                if (e.getError() != null) {
                    showError(e.getError());
                } else {
                    _alertServerList.addAll(e.getServerList());
                    refreshListView();
                }
            }
        }, null);

        if (task != null) {
            task.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_web_alert_list, menu);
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
     * Reads the checked row, registers the device with the chosen alert server, and only after a
     * successful registration stores the server through SiteManager. Any exception thrown on the
     * calling path, including the no-selection case, ends in the outer catch and is logged and
     * shown. Nothing happens if the site id finds no site.
     */
    private void save() {
        try {
            if (_tableView.getAllowsSelection()) {
                // Table positions are one ahead of list indices: position 1 selects index 0, the
                // first alert server, while 0 or anything lower means no usable row and raises the
                // no-selection message.
                int selected = _tableView.getCheckedItemPosition();
                selected = selected - 1;

                if (selected < 0) {
                    throw new Exception(this.getResources().getString(R.string.alert_server_no_selected));
                }

                // The name comes from the data source's list, not _alertServerList, so the index
                // must match what the table was last reloaded with.
                String alertServer = _dataSource.getAlertServerList().get(selected);

                final Site site = SiteManager.getInstance().getSite(_siteId);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                final String deviceNumber = prefs.getString(getResources().getString(R.string.device_number), null);

                if (site != null) {
                    if (_serverId == 0) {
                        // New server: it is built from the intent values and the chosen alert
                        // name, and is added to the site only from the registration callback.
                        final ServerWeb server = new ServerWeb(getApplicationContext(), _siteId, _gatewayName, _serverAddress, _serverPort, _isSecure, alertServer);
                        if (!server.isInitialized()) {
                            server.initialize();
                        }

                        RegisterDeviceAsyncTask task = server.registerDeviceAsync(this, new RegisterDeviceCompleted() {
                            @Override
                            public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs e) {
                                try {
                                    // Success needs both a true result and no error; anything else
                                    // goes to the error branch below.
                                    if (e.getResult() && e.getError() == null) {
                                        try {
                                            // The first server of a site that has none becomes its
                                            // default.
                                            if (site.getServers() != null && site.getServers().size() == 0) {
                                                server.setDefault(true);
                                            }

                                            List<Site> siteList;

                                            siteList = SiteManager.getInstance().getSiteList();

                                            if (siteList != null && siteList.size() > 0) {
                                                // Scans every stored server of every site for the
                                                // same address and alert name and shows a short
                                                // notice on a match; the break leaves only that
                                                // site's server loop, and the server is added below
                                                // either way.
                                                for (Site site1 : siteList) {
                                                    if (site1.hasServers()) {
                                                        for (Server server1 : site1.getServers()) {
                                                            if (server1 != null && server1.getAddress() != null && server.getAddress() != null
                                                                    && server1.getAlertName() != null && server.getAlertName() != null) {
                                                                if (server1.getAddress().equals(server.getAddress()) && server1.getAlertName().equals(server.getAlertName())) {
                                                                    Toast.makeText(getApplicationContext(), ServerWebAlertListActivity.this.getString(R.string.connection_already_exist), Toast.LENGTH_SHORT).show();
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            SiteManager.getInstance().addServer(_siteId, server);

                                            // RESULT_OK reaches ServerWebActivity, which then
                                            // finishes as well, returning the user past both
                                            // screens.
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        } catch (Exception ex) {
                                            Log.error(ex);
                                            showError(ex);
                                        }
                                    } else {
                                        // An AlertApiException whose code equals
                                        // CommandError.InvalidCommand's value, or any other
                                        // exception whose message is "Invalid function" ignoring
                                        // case, is replaced by a message formatted with the device
                                        // number. Other errors, including a null error with a
                                        // false result, go to showError unchanged.
                                        Exception exception = e.getError();
                                        if (exception instanceof AlertApiException) {
                                            if (((AlertApiException) exception).getErrorCode() == CommandError.InvalidCommand.getValue()) {
                                                //mobile: Invalid function
                                                String message = String.format(getString(R.string.no_operator_with_driver_android_for_number), deviceNumber);
                                                exception = new Exception(message);
                                            }
                                        } else if (exception != null && exception.getMessage() != null) {
                                            if (exception.getMessage().equalsIgnoreCase("Invalid function")) {
                                                String message = String.format(getString(R.string.no_operator_with_driver_android_for_number), deviceNumber);
                                                exception = new Exception(message);
                                            }
                                        }

                                        showError(exception);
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
                    } else {
                        Server server = site.getServer(_serverId);
                        if (server != null) {
                            // Existing server: it is uninitialized before its connection fields
                            // change and initialized again after, so registration uses the new
                            // address, port, scheme and alert name. The gateway name sets both the
                            // server name and the ServerWeb gateway name, which requires the
                            // stored server to be a ServerWeb.
                            if (server.isInitialized()) {
                                server.uninitialize();
                            }

                            server.setAddress(_serverAddress);
                            server.setPort(_serverPort);
                            server.setName(_gatewayName);
                            server.setSecureConnection(_isSecure);

                            ((ServerWeb) server).setGatewayName(_gatewayName);
                            server.setAlertName(alertServer);

                            if (!server.isInitialized()) {
                                server.initialize();
                            }

                            RegisterDeviceAsyncTask task = server.registerDeviceAsync(this, new RegisterDeviceCompleted() {
                                @Override
                                public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs e) {
                                    try {
                                        if (e.getResult() && e.getError() == null) {
                                            try {
                                                // The changes are saved through updateServer only
                                                // after registration succeeds; the error handling
                                                // below matches the add branch.
                                                if (site.getServers() != null && site.getServers().size() == 0) {
                                                    server.setDefault(true);
                                                }
                                                SiteManager.getInstance().updateServer(_siteId, server);

                                                setResult(Activity.RESULT_OK);
                                                finish();
                                            } catch (Exception ex) {
                                                Log.error(ex);
                                                showError(ex);
                                            }
                                        } else {
                                            Exception exception = e.getError();
                                            if (exception instanceof AlertApiException) {
                                                if (((AlertApiException) exception).getErrorCode() == CommandError.InvalidCommand.getValue()) {
                                                    //mobile: Invalid function
                                                    String message = String.format(getString(R.string.no_operator_with_driver_android_for_number), deviceNumber);
                                                    exception = new Exception(message);
                                                }
                                            } else if (exception != null && exception.getMessage() != null) {
                                                if (exception.getMessage().equalsIgnoreCase("Invalid function")) {
                                                    String message = String.format(getString(R.string.no_operator_with_driver_android_for_number), deviceNumber);
                                                    exception = new Exception(message);
                                                }
                                            }

                                            showError(exception);
                                        }
                                    } catch (Exception ex) {
                                        Log.error(ex);
                                        showError(ex);
                                    }
                                }
                            }, null);

                            // A null task means no registration starts and the screen stays open
                            // without a message.
                            if (task != null) {
                                task.execute();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Does nothing for an empty list, leaving the table as it was. runOnUiThread makes the data
     * source update and reloadData run on the UI thread whichever thread delivers the fetch
     * callback.
     */
    private void refreshListView() {
        if (_alertServerList != null && _alertServerList.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _dataSource.update(_alertServerList);
                    _tableView.reloadData();
                }
            });
        }
    }
}
