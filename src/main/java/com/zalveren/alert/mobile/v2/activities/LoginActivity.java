/*
 * Shows a login form for one site, picked by the site id in the launching intent, and opens a
 * session on that site when the user confirms. onCreate reads the site, a request code and a
 * caller bundle from the intent extras. It fills the server spinner with an "automatically" entry
 * ahead of the site's servers and prefills the login and the save-login checkbox. openSession is
 * reached from the keyboard Enter/Done action or the done menu item. It stores changed credentials
 * through SiteManager and then starts an asynchronous session open. On success it hands the site
 * id, request code and bundle back to the caller with RESULT_OK and finishes; on error it shows a
 * message and stays open.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveren.alert.mobile.sdk.tasks.OpenSessionAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.CustomSpinnerAdapter;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginActivity extends BaseActivity {
    private static final Logger Log = LogManager.getLogger(LoginActivity.class);


    /**
     * Request code and caller bundle are passed back unchanged in the result intent so the caller
     * can resume what it asked for; they stay 0 and null when the intent had no extras.
     */
    private Bundle _bundle;
    private int _request;
    /**
     * Null when there were no extras or SiteManager has no site for the id; then no spinner
     * adapter is built.
     */
    private Site _site;

    private CustomSpinnerAdapter<Server> mServerListAdapter;
    private Spinner mServerSpinner;
    private EditText mEditLogin;
    private EditText mEditPassword;
    private CheckBox mCheckSaveLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.ic_action_cancel);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    long siteId = bundle.getLong("LOGIN_DIALOG_SITE_ID");
                    _site = SiteManager.getInstance().getSite(siteId);

                    _request = bundle.getInt("LOGIN_DIALOG_REQUEST");
                    _bundle = bundle.getBundle("LOGIN_DIALOG_BUNDLE");

                    if (_site != null) {
                        List<Server> items = new ArrayList<Server>();
                        // Synthetic first entry with id 0 and ServerType.None, so the spinner's
                        // default selection is the automatic choice and 0 is the id later passed
                        // to openSessionAsync.
                        items.add(new Server(this, 0, getResources().getString(R.string.automatically), ServerType.None));
                        items.addAll(_site.getServers());
                        mServerListAdapter = new CustomSpinnerAdapter<Server>(this, android.R.layout.simple_spinner_item, items);
                        mServerListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    }
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

            TextView header = findViewById(R.id.list_header);
            if (_site != null) {
                String headerText = _site.getName();
                if (preferences != null) {
                    String deviceNumber = preferences.getString(getResources().getString(R.string.device_number), "");
                    // For example, site "Main" with a stored device number "17" gives the header
                    // "Main (17)"; with no stored number it becomes "Main ()".
                    headerText += " (" + deviceNumber + ")";
                }
                header.setText(headerText);
            }

            mServerSpinner = findViewById(R.id.spin_server);
            if (mServerListAdapter != null) {
                mServerSpinner.setAdapter(mServerListAdapter);
            }

            mEditLogin = (EditText) findViewById(R.id.edit_login);
            mEditLogin.setTransformationMethod(new SingleLineTransformationMethod());

            mEditPassword = (EditText) findViewById(R.id.edit_password);
            // The numeric-password preference switches to a digit keyboard while keeping the input
            // masked.
            if (preferences != null && preferences.getBoolean(getResources().getString(R.string.pref_gen_use_numeric_password), false)) {
                mEditPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
            mEditPassword.setOnEditorActionListener((v, actionId, event) -> {
                // && binds tighter than ||, so this matches either an Enter key event or an IME
                // Done action.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                            actionId == EditorInfo.IME_ACTION_DONE) {
                    // A hardware Enter sends a down and an up event, and only the down opens the
                    // session, so it opens once; a Done action with a null event opens it
                    // directly. Returning true consumes both events.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        openSession();
                    }
                    return true;
                }
                return false;
            });

            mCheckSaveLogin = (CheckBox) findViewById(R.id.chk_save_login);

            // With a saved login, focus goes to the password so the user only types that.
            if (_site != null && _site.getLogin() != null && !_site.getLogin().equals("")) {
                mEditLogin.setText(_site.getLogin());
                mEditPassword.requestFocus();
            } else {
                mEditLogin.requestFocus();
            }
            if (_site != null) {
                mCheckSaveLogin.setChecked(_site.getSaveLogin());
            }
        } catch (Exception e) {
            // Any setup failure is only logged; the activity stays up with whatever fields were
            // already initialised.
            Log.error(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.done_item) {
            openSession();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    private void openSession() {
        try {
            // Null when no adapter was set, which happens when no site was loaded.
            Server server = (Server) mServerSpinner.getSelectedItem();
            String login = mEditLogin.getText().toString().trim();
            String password = mEditPassword.getText().toString().trim();
            boolean saveLogin = mCheckSaveLogin.isChecked();

            // An empty login or no selected server aborts with a LoginException; the outer catch
            // logs it and shows it through showError.
            if (server == null || (login == null || login.isEmpty())) {
                throw new LoginException();
            }

            // The site is written back only when the checkbox, login or password differs from what
            // it holds.
            if (_site != null && (_site.getSaveLogin() != saveLogin ||
                    !login.equals(_site.getLogin()) ||
                    !password.equals(_site.getPassword()))) {
                _site.setPassword(password);
                _site.setLogin(login);
                _site.setSaveLogin(saveLogin);
                // A failed save is only logged, and the session attempt still goes ahead.
                try {
                    SiteManager.getInstance().updateSite(_site);
                } catch (Exception e) {
                    Log.error(e);
                }
            }
            // A non-null server means the adapter built from _site exists, so _site is set here.
            // The server id is 0 for the automatic entry.
            OpenSessionAsyncTask openSessionAsyncTask = _site.openSessionAsync(this, server.getId(), login, password,
                    (sender, args) -> runOnUiThread(() -> {
                        try {
                            long siteId = 0;
                            if (sender instanceof Site) {
                                // Falls back to 0 when the sender is not a Site.
                                siteId = ((Site) sender).getId();
                            }
                            if (args.getError() != null) {
                                // A SecurityException is shown as the no-remote-access message;
                                // other errors are passed to showError as they are.
                                if (args.getError() instanceof SecurityException) {
                                    showError(getResources().getString(R.string.str_no_remote_access_right));
                                } else {
                                    showError(args.getError());
                                }
                            } else {
                                Intent intent = new Intent();
                                // The result uses the same keys as the incoming extras, so the
                                // caller reads them the way it wrote them.
                                intent.putExtra("LOGIN_DIALOG_SITE_ID", siteId);
                                intent.putExtra("LOGIN_DIALOG_REQUEST", _request);
                                intent.putExtra("LOGIN_DIALOG_BUNDLE", _bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        } catch (Exception e){
                            Log.error(e);
                            showError(e);
                        }
                    }),
                    null);
            // Execution starts only when openSessionAsync actually returned a task.
            if (openSessionAsyncTask != null) {
                openSessionAsyncTask.execute();
            }
        } catch (Exception e) {
            Log.error(e);
            showError(e);
        }
    }

}
