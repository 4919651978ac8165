package com.zalveren.alert.mobile.v2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.enums.CommandError;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the app's screens: the layout from getLayoutResource(), its R.id.toolbar as the support
 * action bar, the error/warning dialogs and the login through LoginActivity (the BaseFragment
 * counterpart for activities).
 */
public abstract class BaseActivity extends AppCompatActivity {

	private static final Logger Log = LogManager.getLogger(BaseActivity.class);

	/**
	 * Request code for LoginActivity. It differs from the subclasses' own codes, so only the login
	 * result reaches onLoginIsCompleted.
	 */
	private static final int REQUEST_LOGIN = 100;

	protected Toolbar _toolbar;

	protected abstract int getLayoutResource();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		_toolbar = findViewById(R.id.toolbar);
		if (_toolbar != null) setSupportActionBar(_toolbar);
	}

	/**
	 * Shows the icon as the toolbar's home button, which closes the screen.
	 */
	protected void setActionBarIcon(int iconRes) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(iconRes);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void invalidOptionsMenuHelper() {
		invalidateOptionsMenu();
	}

	/**
	 * Replaces the action mode close button's label with the app's cancel string, as
	 * BaseFragment.customizeActionModeCloseButton does.
	 */
	protected void customizeActionModeCloseButton() {
		int closeButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View v = findViewById(closeButtonId);
		if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() > 1 && ((LinearLayout) v).getChildAt(1) instanceof TextView)
			((TextView) ((LinearLayout) v).getChildAt(1)).setText(R.string.cancel);
	}

	// region Login
	/**
	 * A logged site completes at once; otherwise LoginActivity is shown, and its result comes back
	 * through onLoginIsCompleted with the same request and bundle.
	 */
	protected void login(long siteId, int requestCode, Bundle bundle) {
		try {
			Site site = SiteManager.getInstance().getSite(siteId);
			if (site != null) {
				if (site.isLogged()) {
					onLoginIsCompleted(siteId, requestCode, bundle);
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("LOGIN_DIALOG_SITE_ID", siteId);
					intent.putExtra("LOGIN_DIALOG_REQUEST", requestCode);
					intent.putExtra("LOGIN_DIALOG_BUNDLE", bundle);
					startActivityForResult(intent, REQUEST_LOGIN);
				}
			}
		} catch (Exception e) {
			Log.error(e);
			showError(e);
		}
	}

	protected void onLoginIsCompleted(long siteId, int requestCode, Bundle bundle) {
		invalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
			onLoginIsCompleted(data.getLongExtra("LOGIN_DIALOG_SITE_ID", 0),
					data.getIntExtra("LOGIN_DIALOG_REQUEST", 0),
					data.getBundleExtra("LOGIN_DIALOG_BUNDLE"));
		}
	}
	// endregion

	// region Dialogs
	protected void showWarn(int messageId) {
		showAlertDialog(R.string.warning, getString(messageId), null);
	}

	protected void showError(String message) {
		showAlertDialog(R.string.error, message, null);
	}

	/**
	 * Same mapping as BaseFragment.showError: server error codes and connection failures get the
	 * app's messages, any other exception shows its own message. A null exception shows nothing.
	 */
	protected void showError(Exception e) {
		if (e == null) return;
		int messageId = 0;
		if (e instanceof AlertApiException) {
			CommandError error = CommandError.getByValue(((AlertApiException) e).getErrorCode());
			messageId = R.string.str_unknown_error;
			if (error != null) {
				switch (error) {
					case NoApp: messageId = R.string.str_no_app; break;
					case InvalidCommand: messageId = R.string.str_invalid_command; break;
					case SyntaxError: messageId = R.string.str_syntax_error; break;
					case InvalidGroup: messageId = R.string.str_invalid_group; break;
					case InvalidAlarm: messageId = R.string.str_invalid_alarm; break;
					case Acknowledged: messageId = R.string.str_acknowledged; break;
					case InvalidUser: messageId = R.string.str_invalid_user; break;
					case Limited: messageId = R.string.str_limited; break;
					case DeniedCommand: messageId = R.string.str_denied_command; break;
					case NoUserLogged: messageId = R.string.str_no_logged; break;
					case InvalidPassword: messageId = R.string.str_invalid_password; break;
					case Timeout: messageId = R.string.str_request_timeout; break;
					default: break;
				}
			}
		} else if (e instanceof LoginException || e instanceof FileNotFoundException) {
			messageId = R.string.str_invalid_user;
		} else if (e instanceof SecurityException) {
			messageId = R.string.str_denied_command;
		} else if (e instanceof TimeoutException || e instanceof ConnectException || e instanceof UnknownHostException) {
			messageId = R.string.no_server_connection;
		} else if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Alarm already acknowledged")) {
			messageId = R.string.str_acknowledged;
		}
		showError(messageId != 0 ? getString(messageId) : e.getMessage());
	}

	protected void showAlertDialog(int titleResId, String message, DialogInterface.OnClickListener listener) {
		showAlertDialog(getString(titleResId), message, listener);
	}

	/**
	 * Posted to the UI thread, so it can be called from background callbacks. A null message shows
	 * the unknown-error text. The OK button runs the listener.
	 */
	protected void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
		runOnUiThread(() -> {
			try {
				if (isFinishing()) return;
				new MaterialAlertDialogBuilder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setMessage(message != null ? message : getString(R.string.str_unknown_error))
						.setPositiveButton(R.string.ok, listener)
						.show();
			} catch (Exception e) {
				Log.error(e);
			}
		});
	}
	// endregion
}
