/*
 * Gives alert fragments shared behaviour for talking to their host activity, for connecting and
 * logging in to a site, and for showing error and warning dialogs. The host must implement
 * MasterDetailCallbacks. It is cast when the fragment attaches and dropped when it detaches, and
 * site selection and fragment navigation go through it. connect() registers the device when the
 * site is not connected and ends in onConnectCompleted. login() reuses a saved login through an
 * async session or opens LoginActivity for a result, and ends in onLoginIsCompleted; subclasses
 * can override both hooks. Every error path ends in the showAlertDialog overloads, which post to
 * the UI thread and keep at most one such dialog open.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.enums.CommandError;
import com.zalveren.alert.mobile.sdk.events.CloseSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.OpenSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CloseSessionCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.OpenSessionCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.tasks.OpenSessionAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.activities.ServerTypeListActivity;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.MasterDetailCallbacks;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.io.FileNotFoundException;
import java.io.InvalidObjectException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link Fragment} containing common util functions
 */
public abstract class BaseFragment extends Fragment {

	private static final Logger Log = LogManager.getLogger(BaseFragment.class);

	/**
	 * Request code for LoginActivity. onActivityResult sends only this code to onLoginDialogResult
	 * and passes every other code to the superclass.
	 */
	private static final int REQUEST_LOGIN = 0;

	/**
	 * Host activity seen through its callbacks. It is null before onAttach and after onDetach, so
	 * the helpers check it before use.
	 */
	private MasterDetailCallbacks mCallbacks;
	private MenuInflater _menuInflater;
	private Menu _optionsMenu;
	/**
	 * Allows one alert dialog at a time. It is set after show() and cleared on OK or cancel, and
	 * it is read and written only inside the runnable posted to the UI thread.
	 */
	private volatile boolean _isShowing;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails at attach time with a
		// ClassCastException that carries a message, not later at first use.
		try {
		    mCallbacks = (MasterDetailCallbacks) activity;
		} catch (ClassCastException e) {
		    throw new ClassCastException("Activity must implement BaseFragmentCallbacks.");
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reports that this fragment contributes options menu items, so the invalidateOptionsMenu
		// calls below rebuild them.
		setHasOptionsMenu(true);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Rebuilds the options menu after a configuration change such as rotation, so its items
		// are recreated for the new configuration.
		invalidateOptionsMenu();
    }


	@Override
	public void onDetach() {
       // Cleared before super, so setSelectedSite and showFragment do nothing once the fragment
       // has left its activity.
       mCallbacks = null;
	   super.onDetach();
	}

	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		switch(requestCode) {
			case REQUEST_LOGIN:
				onLoginDialogResult(resultCode, data);
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * The host must be a MainActivity because the cast is unchecked. The close button is
	 * relabelled right after the action mode starts, while its view exists.
	 */
	protected ActionMode startActionMode(final ActionMode.Callback callback) {
		ActionMode am = ((MainActivity) getActivity()).startSupportActionMode(callback);
		customizeActionModeCloseButton();
		return am;
	}
	
	
	protected void customizeActionModeCloseButton() {
	    // Looks up the framework's own close-button view by resource name. When no such view is
	    // present, the method returns without changing anything.
	    int closeButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View v = getActivity().findViewById(closeButtonId);
		if(v == null) {
	    	return;
	    }
	    	    
		LinearLayout llButtons = (LinearLayout) v;
	    
		// Treats the close button as a LinearLayout whose second child is the text label. With
		// fewer than two children the label is left as is.
		if(llButtons.getChildCount() > 1 && llButtons.getChildAt(1) != null) {
			TextView txtCancel = (TextView) llButtons.getChildAt(1);
			txtCancel.setText(R.string.cancel);
		}
	}
	
	
	protected void invalidateOptionsMenu() {
		// Guarded because async callbacks can call this after the fragment has detached.
		if(getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	
	/**
	 * Returns 0 when there is no activity or it is not a MainActivity. showLoginDialog treats 0 as
	 * no site selected.
	 */
	protected long getSelectedSiteId() {
		if(getActivity() == null || !(getActivity() instanceof MainActivity)) {
			return 0;	
		}	
		return ((MainActivity) getActivity()).getSelectedSiteId();
	}
	
	
	protected void setSelectedSite(final long siteId) {
		if (mCallbacks != null) {
			mCallbacks.setSelectedSite(siteId);
	    }
	}
	
	
	protected void showFragment(final Fragment fragment) {
		if (mCallbacks != null) {
			mCallbacks.showFragment(fragment, this);
	    }
	}
	
	
	/**
	 * Empty hook for subclasses that reload data for a site; the base class does nothing.
	 */
	public void refreshData(final long siteId) {
		
	}
	

	/**
	 * Closes the site's session asynchronously. The menu is invalidated right away and again in
	 * the completion callback. An unknown site id skips the close, and a lookup failure is only
	 * logged.
	 */
	protected void disconnect(final long siteId) {
		try {
			final Site site = SiteManager.getInstance().getSite(siteId);
			if (site != null) {
				site.closeSessionAsync(getActivity(), new CloseSessionCompleted() {
					public void onCloseSessionCompleted(Object sender, CloseSessionAsyncCompletedEventArgs args) {
						// Clears the saved-login flag, so the next login() opens the login screen
						// instead of reusing the stored login and password.
						site.setSaveLogin(false);
						// The fragment may have detached by the time the close completes, so the
						// toast needs a live activity.
						Activity activity = getActivity();
						if (activity != null) {
							Toast.makeText(activity, activity.getString(R.string.disconnection_success), Toast.LENGTH_SHORT).show();
						}
						invalidateOptionsMenu();
					}
				}, siteId);
			}
		} catch (InvalidObjectException e) {
			Log.error(e);
		}
		invalidateOptionsMenu();
	}


	/**
	 * Warnings use the same one-at-a-time dialog as errors, with no listener on OK.
	 */
	protected void showWarn(final int messageId) {
		showAlertDialog(R.string.warning, getResources().getString(messageId), null);
	}


	protected void showWarn(final String message) {
		showAlertDialog(R.string.warning, message, null);
	}

	
	/**
	 * Maps each listed CommandError to its error text. Any other value gets the unknown-error
	 * text. The listener, if given, runs after OK is pressed.
	 */
	protected void showError(final CommandError errorId, final DialogInterface.OnClickListener listener) {

		switch(errorId) {
			case NoApp: {
				showAlertDialog(R.string.error, R.string.str_no_app, listener);
				break;
			}

			case InvalidCommand: {
				showAlertDialog(R.string.error, R.string.str_invalid_command, listener);
				break;
			}

			case SyntaxError: {
				showAlertDialog(R.string.error, R.string.str_syntax_error, listener);
				break;
			}

			case InvalidGroup: {
				showAlertDialog(R.string.error, R.string.str_invalid_group, listener);
				break;
			}

			case InvalidAlarm: {
				showAlertDialog(R.string.error, R.string.str_invalid_alarm, listener);
				break;
			}

			case Acknowledged: {
				showAlertDialog(R.string.error, R.string.str_acknowledged, listener);
				break;
			}

			case InvalidUser: {
				showAlertDialog(R.string.error, R.string.str_invalid_user, listener);
				break;
			}

			case Limited: {
				showAlertDialog(R.string.error, R.string.str_limited, listener);
				break;
			}

			case DeniedCommand: {
				showAlertDialog(R.string.error, R.string.str_denied_command, listener);
				break;
			}

			case NoUserLogged: {
				showAlertDialog(R.string.error, R.string.str_no_logged, listener);
				break;
			}

			case InvalidPassword: {
				showAlertDialog(R.string.error, R.string.str_invalid_password, listener);
				break;
			}

			case Timeout: {
				showAlertDialog(R.string.error, R.string.str_request_timeout, listener);
				break;
			}

			default: {
				showAlertDialog(R.string.error, R.string.str_unknown_error, listener);
				break;
			}
		}
	}


	/**
	 * Converts a raw code through CommandError.getByValue. For example, the LOGIN_DIALOG_ERROR
	 * result extra arrives here, and it is 0 when absent.
	 */
	protected void showError(int errorId, final DialogInterface.OnClickListener listener) {
		showError(CommandError.getByValue(errorId), listener);
	}
	
	
	protected void showError(final int errorId) {
		showError(errorId, null);
	}


	/**
	 * Picks a message by exception type, testing in order. API errors use their own error code,
	 * login and file-not-found errors mean invalid user, and security errors mean denied command.
	 * Timeout, refused connection and unknown host all mean no server connection. A message equal
	 * to "Alarm already acknowledged", ignoring case, gets the acknowledged text. Every other
	 * exception shows its own message, and a null message becomes the unknown-error text in
	 * showAlertDialog. A null exception shows nothing.
	 */
	protected void showError(final Exception e, final DialogInterface.OnClickListener listener) {

		if(e != null) {

			if(e instanceof AlertApiException) {
				showError(((AlertApiException) e).getErrorCode(), listener);

			} else if(e instanceof LoginException || e instanceof FileNotFoundException) {
				showAlertDialog(R.string.error, R.string.str_invalid_user, listener);

			} else if(e instanceof SecurityException) {
				showAlertDialog(R.string.error, R.string.str_denied_command, listener);

			} else if(e instanceof TimeoutException) {
				showAlertDialog(R.string.error, R.string.no_server_connection, listener);

			} else if(e instanceof ConnectException) {
				showAlertDialog(R.string.error, R.string.no_server_connection, listener);

			} else if(e instanceof UnknownHostException) {
				showAlertDialog(R.string.error, R.string.no_server_connection, listener);

			} else if(e.getMessage() != null && e.getMessage().equalsIgnoreCase("Alarm already acknowledged")) {
				showAlertDialog(R.string.error, R.string.str_acknowledged, listener);

			} else {
				showAlertDialog(R.string.error, e.getMessage(), listener);

			}
		}

	}

	protected void showError(final Exception e) {
		showError(e, null);
	}
	

	/**
	 * Built directly instead of through showAlertDialog, so the one-dialog flag does not limit it.
	 */
	protected void showNoSiteSelected() {
		if (getActivity() != null) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			builder.setTitle(R.string.warning);
			builder.setMessage(getResources().getString(R.string.no_site_selected));
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
		}
	}
	
	
	/**
	 * OK opens ServerTypeListActivity with the site id so a server can be added; Cancel only
	 * closes the dialog.
	 */
	protected void showAddServerDialog(final long siteId) {
		if(getActivity() != null) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			builder.setTitle(R.string.warning);
			builder.setMessage(getResources().getString(R.string.no_server_for_site));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(getActivity().getApplicationContext(), ServerTypeListActivity.class);
					intent.putExtra("ADD_SERVER_DIALOG_SITE_ID", siteId);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}

	
	/**
	 * Calls onConnectCompleted at once when the site is already connected. Otherwise it is called
	 * after device registration reports a true result. A registration error is logged and shown,
	 * and the hook still runs if the result is also true. An unknown site does nothing, and any
	 * thrown exception is logged and shown. request and extra pass through unchanged to the hook.
	 */
	protected void connect(final long siteId, final int request, final Bundle extra) {
		try {
			Site site = SiteManager.getInstance().getSite(siteId);
			if(site != null) {
				if(!site.isConnected()) {
					site.connect(getActivity(), new RegisterDeviceCompleted() {
						@Override
						public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs args) {
							if (args.getError() != null) {
								Log.error(args.getError());
								showError(args.getError());
							}

							if (args.getResult()) {
								onConnectCompleted(siteId, request, extra);
							}
						}
					}, null);
				} else {
					onConnectCompleted(siteId, request, extra);
				}
			}
			
		} catch(Exception e) {
			Log.error(e);
			showError(e);
		}
	}


	protected void onConnectCompleted(final long siteId, final int request, final Bundle extra) {
		invalidateOptionsMenu();
	}


	/**
	 * Calls onLoginIsCompleted once the site has a session. If the site is already logged in, the
	 * hook runs at once. With a saved login, a session opens with the stored login and password;
	 * on error the message is shown and OK opens the login screen. Without a saved login, the
	 * login screen opens directly. A ConnectException while starting the session falls back to
	 * connect(), which ends in onConnectCompleted rather than onLoginIsCompleted.
	 */
	protected void login(final long siteId, final int request, final Bundle extra) {
		
		try {
			Site site = SiteManager.getInstance().getSite(siteId);
			if(site != null) {
				if(!site.isLogged()) {

					if(site.getSaveLogin()) {
						try {
							final OpenSessionAsyncTask task = site.openSessionAsync(getActivity(), 0, site.getLogin(), site.getPassword(), new OpenSessionCompleted() {
								@Override
								public void onOpenSessionCompleted(Object sender, OpenSessionAsyncCompletedEventArgs args) {
									if(args.getError() != null) {
										// The sender is the Site whose session was being opened,
										// and its id reopens the login screen.
										final Site site = (Site) sender;
										showError(args.getError(), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												showLoginDialog(site.getId(), request, extra);
											}
										});
									} else {
										onLoginIsCompleted(siteId, request, extra);
									}
								}
							}, null);

							// The session task is started here only when openSessionAsync returns
							// one.
							if(task != null) {
								task.execute();
							}

						} catch(ConnectException e) {
							Log.error(e);
							connect(siteId, request, extra);
						}

					} else {
						showLoginDialog(site.getId(), request, extra);
					}

				} else {
					onLoginIsCompleted(siteId, request, extra);
				}
			}
			
		} catch(Exception e) {
			Log.error(e);
			showError(e);
		}
		
	}

	
	/**
	 * Checks in order. Id 0 shows the no-site warning, and a site with no server offers to add
	 * one. Otherwise LoginActivity opens for a result carrying the site id, request and extra,
	 * which come back in onLoginDialogResult.
	 */
	private void showLoginDialog(final long siteId, final int request, final Bundle extra) {
		
		if(siteId == 0) {
			showNoSiteSelected();
			
		} else if (!SiteManager.getInstance().siteHasServer(siteId)) {
			showAddServerDialog(siteId);
		
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("LOGIN_DIALOG_SITE_ID", siteId);
			intent.putExtra("LOGIN_DIALOG_REQUEST", request);
			intent.putExtra("LOGIN_DIALOG_BUNDLE", extra);
			startActivityForResult(intent, REQUEST_LOGIN);
		}
	}
	
	
	/**
	 * On OK, the site id, request and extra that showLoginDialog put in the intent come back and
	 * finish the login; missing values default to 0 and null. On cancel, the error code in the
	 * result is shown. Any other result code, or null data, does nothing.
	 */
	private void onLoginDialogResult(final int resultCode, final Intent data)  {
		switch(resultCode) {
			case LoginActivity.RESULT_OK: {
				if(data != null) {
					final long siteId = data.getLongExtra("LOGIN_DIALOG_SITE_ID", 0);
					final int request = data.getIntExtra("LOGIN_DIALOG_REQUEST", 0);
					final Bundle extra = data.getBundleExtra("LOGIN_DIALOG_BUNDLE");
					onLoginIsCompleted(siteId, request, extra);
				}
				break;
			}
			
			case Activity.RESULT_CANCELED: {
				if(data != null) {
					final int cerror = data.getIntExtra("LOGIN_DIALOG_ERROR", 0);
					showError(cerror);
				}
				break;
			}
			
		}
	}
	
	
	/**
	 * Hook for subclasses; the base only rebuilds the menu so it reflects the logged-in state.
	 */
	protected void onLoginIsCompleted(final long siteId, final int request, final Bundle extra) {
		invalidateOptionsMenu();
	}

	
	
	/**
	 * Both resource ids are resolved only while the fragment is attached, since the lookup needs
	 * the activity's resources.
	 */
	protected void showAlertDialog(final int titleResId, final int messageResId, final DialogInterface.OnClickListener listener) {
		Activity activity = getActivity();
		if(activity != null && isAdded()) {
			final String title= activity.getResources().getString(titleResId);
			final String message = activity.getResources().getString(messageResId);
			showAlertDialog(title, message, listener);
		}
	}


	protected void showAlertDialog(final int titleResId, final String message, final DialogInterface.OnClickListener listener) {
		Activity activity = getActivity();
		if(activity != null && isAdded()) {
			final String title = activity.getResources().getString(titleResId);
			showAlertDialog(title, message, listener);
		}
	}

	
	/**
	 * Builds and shows the dialog on the UI thread. The activity is checked again inside the
	 * runnable because the fragment can detach between posting and running. A call made while a
	 * dialog is open is dropped, not queued. Any exception is logged, and no dialog is shown.
	 */
	protected void showAlertDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {

		final Activity activity = getActivity();
		if(activity != null && isAdded()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Activity thisac = getActivity();
						if (thisac != null) {
							if (!_isShowing) {
								MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(thisac);

								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle(title);
								// A null message becomes the unknown-error text, for example from
								// showError with an exception that has no message.
								builder.setMessage((message != null) ? message : getResources().getString(R.string.str_unknown_error));

								builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Cleared before the caller's listener runs, so that
										// listener can itself call showAlertDialog and have its
										// dialog shown.
										_isShowing = false;
										dialog.dismiss();
										if (listener != null) {
											listener.onClick(dialog, id);
										}
									}
								});

								// Cancelling with back does not call the caller's listener; it
								// only frees the flag.
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										_isShowing = false;
									}
								});

								builder.show();

								_isShowing = true;
							}
						}
					} catch(Exception e) {
						Log.error(e);
					}
				}
			});
		}
	}
	
}
