package com.zalveren.alert.mobile.v2.entities;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.AlertApiCst;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.entities.Patrol_Beacon;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;
import com.zalveren.alert.mobile.sdk.events.AckAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.AckAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.AckCallAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.CommentAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmHistoryListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetPatrolAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetPatrolListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetTagGroupListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetTagListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetUserStatusListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.events.OpenSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.SetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AckCallCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.CloseSessionCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.CommentAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmHistoryListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetTagValueListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetUserStatusCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagGroupListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetUserStatusListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.OpenSessionCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.SetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.WifiConnectionListener;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.AckCallAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CloseSessionAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CommentAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmExAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmHistoryListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetPatrolAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetPatrolListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagGroupListFromParentAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagListForTagGroupAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.MaskAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.MaskAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.OpenSessionAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ResetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetUserStatusAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.BeaconDbRepository;
import com.zalveren.alert.mobile.v2.datas.PatrolDbRepository;
import com.zalveren.alert.mobile.v2.datas.UserStatusRepository;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.interfaces.ConnectionListener;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.HistoryManager;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.zalveren.alert.mobile.v2.timers.SiteConnectionLostTimer;

import java.io.FileNotFoundException;
import java.io.InvalidObjectException;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a site composed of servers
 */
public class Site implements Serializable, AlertListener, ConnectionListener, WifiConnectionListener {
	
	/**
	 * A site groups servers and listens to each one. It re-publishes their alert, connection and
	 * wifi events as its own, and sends each request to its connected servers in list order.
	 */
	private static final long serialVersionUID = 1L;

	public static final String _ID = "ID";
	public static final String NAME = "NAME";
	public static final String IS_DEFAULT = "IS_DEFAULT";
	public static final String LOGIN = "LOGIN";
	public static final String PASSWORD = "PASSWORD";
	public static final String SAVE_LOGIN = "SAVE_LOGIN";

	public static final int NAME_MAX_LENGTH = 50;
	public static final int PASSWORD_MAX_LENGTH = 10;
	public static final int LOGIN_MAX_LENGTH = 150;

	private static Logger Log = LogManager.getLogger(Site.class.getName());

	private long _id;
	private String _name;
	private boolean _isDefault;
	private boolean _saveLogin;
	private String _login;
	private String _password;
	private SiteConnectionLostTimer _connectionLostTimer;
	private Boolean _isConnected;

	private Context _context;

	private final List<Server> _servers;
	private final List<AlertListener> _alertListeners;
	private final List<ConnectionListener> _connectionListeners;
	private final List<WifiConnectionListener> _wifiConnectionListeners;

	/**
	 * Site: instantiates an empty site;
	 * @param context the application context 
	 */
	public Site(Context context) {
		_context = context;
		_isDefault = false;
		_isConnected = null;
		_servers = new ArrayList<Server>();
		_alertListeners = new ArrayList<AlertListener>();
		_connectionListeners = new ArrayList<ConnectionListener>();
		_wifiConnectionListeners = new ArrayList<WifiConnectionListener>();

		// Create the timer for checking for Connection Lost
		_connectionLostTimer = new SiteConnectionLostTimer(context, 
				15000,
				1000);
	}
	
	/**
	 * Site: instantiates a site
	 * @param context
	 * @param name site name
	 */
	public Site(Context context, String name) {
		// The name is set after the base constructor has built the lists and the timer.
		this(context);
		_name = name;
	}

	/**
	 * Site: instantiate a site
	 * @param context
	 * @param id site id
	 * @param name site name
	 */
	public Site(Context context, long id, String name) {
		this(context, name);
		_id = id;
	}

	/**
	 * Site: instantiate a site
	 * @param context
	 * @param id site id
	 * @param name site name
	 * @param saveLogin if true, will possible to connect to the site without entering login/password
	 * @param login the login for the specified site 
	 * @param password the password for the specified site
	 */
	public Site(Context context, long id, String name, boolean saveLogin, String login, String password) {
		// The credentials are stored as given, including null.
		this(context, id, name);
		_saveLogin = saveLogin;
		_login = login;
		_password = password;
	}

	/**
	 * Site: instantiate a site
	 * @param context
	 * @param id site id
	 * @param name site name
	 * @param isDefault true if this site is the default one
	 * @param saveLogin if true, will possible to connect to the site without entering login/password
	 * @param login the login for the specified site
	 * @param password the password for the specified site
	 */
	public Site(Context context, long id, String name, boolean isDefault, boolean saveLogin, String login, String password) {
		// isDefault is applied last, after the other fields.
		this(context, id, name, saveLogin, login, password);
		_isDefault = isDefault;
	}

	/**
	 * Gets the site id
	 * @return the site id
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Sets the site id
	 * @param id site id
	 */
	public void setId(long id) {
		// Changing the id after replies are cached points later updates at a different cache key.
		_id = id;
	}

	/**
	 * Gets the site name
	 * @return the site name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the site name
	 * @param name site name
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Gets a boolean indicating if the site is the default site
	 * @return boolean value
	 */
	public boolean isDefault() {
		return _isDefault;
	}

	/**
	 * Sets a boolean indicating if the site is the default site
	 * @param isDefault if true, the site is the default one
	 */
	public void setDefault(boolean isDefault) {
		_isDefault = isDefault;
	}

	/**
	 * A site that has never reported a state, with null in _isConnected, reads as not connected.
	 */
	public boolean isConnected() {
		return (_isConnected != null) ? _isConnected : false;
	}

	protected void setConnected(boolean connected) {
		// _isConnected starts as null, so the first call always runs this block. That first call
		// notifies listeners and starts or stops the timer even when the new value is false. Later
		// calls do nothing unless the state actually flips.
		if (_isConnected == null || _isConnected != connected) {
			// Only real transitions are logged.
			Log.debug("->setConnected("+connected+")");

			_isConnected = connected;

			if (_connectionListeners != null) {
				for (ConnectionListener listener : _connectionListeners) {
					listener.onStateChanged(this);
				}
			}

			// Start tracking connection lost
			if (!connected) {
				// The timer starts only on a transition to disconnected. The isStarted check keeps
				// run from being called again while it is already running.
				if (_connectionLostTimer != null && !_connectionLostTimer.isStarted()) {
					_connectionLostTimer.run();
				}
			} else {
				// Stop tracking connection lost
				if (_connectionLostTimer != null) {
					// Any transition back to connected stops the loss tracking.
					_connectionLostTimer.abort();
				}
			}
			// Exit is logged only when the state changed.
			Log.debug("<-setConnected");
		}
	}

	/**
	 * Gets a boolean indicating if it's possible to connect to this site without entering a login/password
	 * @return boolean value
	 */
	public boolean getSaveLogin() {
		return _saveLogin;
	}

	/**
	 * Sets a boolean indicating if it's possible to connect to this site without entering a login/password
	 * @param saveLogin if true, the user can connect to this site without entering login/password
	 */
	public void setSaveLogin(boolean saveLogin) {
		_saveLogin = saveLogin;
	}

	/**
	 * Gets the login for this site if saveLogin equals to TRUE
	 * @return the login for this site
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Sets the login for this site if saveLogin equals to TRUE
	 * @param login the login
	 */
	public void setLogin(String login) {
		_login = login;
	}

	/**
	 * Gets the password for this site if saveLogin equals to TRUE
	 * @return the password
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Sets the password for this site if saveLogin equals to TRUE
	 * @param password the password
	 */
	public void setPassword(String password) {
		_password = password;
	}

	/**
	 * Gets the list of servers that compose this site
	 * @return list of servers
	 */
	public List<Server> getServers() {
		// This is the live list. Servers added or removed through it skip the listener wiring,
		// initialization and state updates done by addServer and removeServer.
		return _servers;
	}

	/**
	 * Adds an alert listener
	 * @param onAlertListener
	 */
	public void addOnAlertListener(AlertListener onAlertListener) {
		// The same listener can be added twice and would then get each event twice.
		_alertListeners.add(onAlertListener);
	}

	/**
	 * Removes an alert listener
	 * @param onAlertListener
	 */
	public void removeOnAlertListener(AlertListener onAlertListener) {
		// Only the first registration of the listener is removed.
		_alertListeners.remove(onAlertListener);
	}

	/**
	 * Adds a connection listener
	 * @param connectionListener
	 */
	public void addConnectionListener(ConnectionListener connectionListener) {
		// Listeners receive this site as sender on every state change.
		_connectionListeners.add(connectionListener);
	}

	/**
	 * Removes a connection listener
	 * @param connectionListener
	 */
	public void removeConnectionListener(ConnectionListener connectionListener) {
		// Only the first registration of the listener is removed.
		_connectionListeners.remove(connectionListener);
	}

	/**
	 * Adds a wifi connection listener
	 * @param wifiConnectionListener
	 */
	public void addOnWifiConnectionListener(WifiConnectionListener wifiConnectionListener) {
		// Listeners receive wifi changes from all servers of this site.
		_wifiConnectionListeners.add(wifiConnectionListener);
	}

	/**
	 * Removes a wifi connection listener
	 * @param wifiConnectionListener
	 */
	public void removeOnWifiConnectionListener(WifiConnectionListener wifiConnectionListener) {
		// Only the first registration of the listener is removed.
		_wifiConnectionListeners.remove(wifiConnectionListener);
	}

	@Override
	public String toString() {
		// The password is left out of this text.
		return "{Id:"+_id+", Name:"+_name+", IsDefault:"+_isDefault+", SaveLogin:"+_saveLogin+", Login:"+_login+", IsConnected:"+_isConnected+"}";
	}

	/**
	 * Maps a failed reply to a session close. API error codes 31 and 1 close the session, and so
	 * do LoginException, FileNotFoundException and Resources.NotFoundException. Any other API code
	 * is only logged, and null or other exception types are ignored.
	 */
	private void analyseError(Exception error) {
		if (error != null) {
			if (error instanceof AlertApiException) {
				AlertApiException apiException = (AlertApiException)error;
				int errorCode = apiException.getErrorCode();

				switch(errorCode) {
				// Either of these two API codes leads to the same session close.
				case AlertApiCst.ALERT_ERR_NOUSERLOGGED:
				case AlertApiCst.ALERT_ERR_NOAPP:
					try {
						// Closes with a null context, callback and userState, so nobody is
						// notified when these closes finish. A failure to start them is only
						// logged.
						closeSessionAsync(null,	null, null);
					} catch (Exception ex2) {
						Log.error(ex2);
					}
					break;

				default:
					// API errors with other codes leave sessions open.
					Log.warn("Error unknown");
					break;
				}
			} 
			else if (error instanceof LoginException || 
					error instanceof FileNotFoundException || 
					error instanceof Resources.NotFoundException) {
				try {
					closeSessionAsync(null,	null, null);
				} catch (Exception ex2) {
					Log.error(ex2);
				}
			}
		}
	}

	/**
	 * Sends the alarm to the connected server at index numTry. The connected list is rebuilt on
	 * each attempt and numTry must be below its size. On an error or a false result, the next
	 * connected server is tried. onCompleted receives only the outcome of the last attempt. The
	 * first task is returned unexecuted for the caller to run; retries are executed here. Returns
	 * null when nothing is connected.
	 */
	private CreateAlarmAsyncTask createAlarmAsync(final Context context, final int numTry, final String systemNumber, final AlarmType type, final Location location, final Calendar alarmDate, final CreateAlarmCompleted onCompleted, final Object userState) {
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected != null && serverListConnected.size() != 0) {
			// A null server at this index ends the attempt with null and no callback.
			Server server = serverListConnected.get(numTry);
			if (server != null) {
				return server.createAlarm(context, systemNumber, type, location, alarmDate, new CreateAlarmCompleted() {

					@Override
					public void onCreateAlarmStarted(Object sender, AlarmType type) {
						if (onCompleted != null) {
							onCompleted.onCreateAlarmStarted(Site.this, type);
						}
					}

					@Override
					public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {

						if ((e != null && e.getError() != null) || !e.getResult()) {
							
							// Fallback walks the snapshot in list order. Example: with three
							// connected servers, a failure on index 0 tries index 1, then index 2.
							// A failure on index 2 reaches the callback.
							if (serverListConnected.size() > (numTry + 1)) {
								CreateAlarmAsyncTask asyncTask = createAlarmAsync(context, (numTry + 1), systemNumber, e.getAlarmType(), location, alarmDate, onCompleted, userState);
								if (asyncTask != null) {
									asyncTask.execute();
								}

								// Returning here holds back the caller's callback for an
								// intermediate failure, so it fires once per request.
								return ;
							}
						}

						if (onCompleted != null) {
							// The caller sees this site as sender, not the server that answered.
							onCompleted.onCreateAlarmCompleted(Site.this, e);
						}
					}

				}, userState);
			}
		} else {
			// no server connected
			ConnectException ex = new ConnectException();
			// With no connected server the failure is delivered synchronously through onCompleted
			// with a ConnectException, not thrown. The method then returns null, so there is no
			// task to execute.
			CreateAlarmAsyncCompletedEventArgs args = new CreateAlarmAsyncCompletedEventArgs(type, false, ex, false, userState);
			if (onCompleted != null) {
				onCompleted.onCreateAlarmCompleted(this, args);
			}
		}

		return null;
	}
	
	private CreateAlarmExAsyncTask createAlarmExAsync(final Context context, final int numTry, final String systemNumber, final AlarmType type, final Location location, final Calendar timeStamp, final String extra, final CreateAlarmCompleted onCompleted, final Object userState) {
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected != null && serverListConnected.size() != 0) {
			// A null server at this index ends the attempt with null and no callback.
			Server server = serverListConnected.get(numTry);
			if (server != null) {
				return server.createAlarmEx(context, systemNumber, type, location, timeStamp, extra, new CreateAlarmCompleted() {

					@Override
					public void onCreateAlarmStarted(Object sender, AlarmType type) {
						if (onCompleted != null) {
							onCompleted.onCreateAlarmStarted(Site.this, type);
						}
					}

					@Override
					public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {

						if ((e != null && e.getError() != null) || !e.getResult()) {
							
							if (serverListConnected.size() > (numTry + 1)) {
								CreateAlarmAsyncTask asyncTask = createAlarmAsync(context, (numTry + 1), systemNumber, e.getAlarmType(), location, timeStamp, onCompleted, userState);
								if (asyncTask != null) {
									asyncTask.execute();
								}

								return ;
							}
						}

						if (onCompleted != null) {
							onCompleted.onCreateAlarmCompleted(Site.this, e);
						}
					}

				}, userState);
			}
		} else {
			// no server connected
			ConnectException ex = new ConnectException();
			CreateAlarmAsyncCompletedEventArgs args = new CreateAlarmAsyncCompletedEventArgs(type, false, ex, false, userState);
			if (onCompleted != null) {
				onCompleted.onCreateAlarmCompleted(this, args);
			}
		}

		return null;
	}

	/**
	 * Same per-server fallback as createAlarmAsync. Only the last attempt reaches onCompleted, and
	 * with nothing connected the failure is reported synchronously and null is returned.
	 */
	private ResetAlarmAsyncTask resetAlarmAsync(final Context context, final int numTry, final String systemNumber, final AlarmType type, final Calendar timeStamp, final ResetAlarmCompleted onCompleted, final Object userState) {
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected != null && serverListConnected.size() != 0) {
			// A null server at this index ends the attempt with null and no callback.
			Server server = serverListConnected.get(numTry);
			if (server != null) {
				return server.resetAlarm(context, systemNumber, type, timeStamp, new ResetAlarmCompleted() {

					@Override
					public void onResetAlarmStarted(Object sender, AlarmType type) {
						if (onCompleted != null) {
							onCompleted.onResetAlarmStarted(Site.this, type);
						}
					}
					
					@Override
					public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs e) {
						if ((e != null && e.getError() != null) || !e.getResult()) {
							if (serverListConnected.size() > (numTry + 1)) {

								ResetAlarmAsyncTask asyncTask = resetAlarmAsync(context, (numTry + 1), systemNumber, e.getAlarmType(), timeStamp, onCompleted, userState);
								if (asyncTask != null) {
									asyncTask.execute();
								}

								return ;
							}
						}

						if (onCompleted != null) {
							onCompleted.onResetAlarmCompleted(Site.this, e);
						}
					}
				}, userState);
			}
		} else {
			// no server connected
			ConnectException ex = new ConnectException();
			// A missing connection is reported through the callback rather than thrown.
			ResetAlarmAsyncCompletedEventArgs args = new ResetAlarmAsyncCompletedEventArgs(type, false, ex, false, userState);
			if (onCompleted != null) {
				onCompleted.onResetAlarmCompleted(this, args);
			}
		}

		return null;
	}

	/**
	 * Tries connected servers in list order, starting at numTry, until one returns a session.
	 * Unlike the alarm paths, an empty connected list throws ConnectException. The device number
	 * is read from default shared preferences under the R.string.device_number key and is null if
	 * never stored.
	 */
	private OpenSessionAsyncTask openSessionAutoAsync(final Context context, final int numTry, final String login, final String password, final OpenSessionCompleted openSessionCompleted, final Object userState) throws ConnectException {
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		try {
			String systemNumber = PreferenceManager.getDefaultSharedPreferences(context).getString(
					context.getString(R.string.device_number), null);

			// numTry must be below the size of the connected list.
			Server server = serverListConnected.get(numTry);
			// A null server yields a null task and no callback.
			if (server != null) {
				return server.openSessionAsync(context, systemNumber, login, password, new OpenSessionCompleted() {

					@Override
					public void onOpenSessionCompleted(Object sender, OpenSessionAsyncCompletedEventArgs e) {
						// A reply with no error but no session also counts as a failure and moves
						// on to the next server.
						if ((e != null && e.getError() != null) || (e != null && e.getSession() == null)) {
							// Runs on every failed attempt, before the retry. For the error kinds
							// it recognises, it closes the sessions of all logged servers, and
							// that can include the server the retry goes to next.
							analyseError(e.getError());
							if (serverListConnected.size() > (numTry + 1)) {
								try {
									OpenSessionAsyncTask asyncTask = openSessionAutoAsync(context, (numTry + 1), login, password, openSessionCompleted, userState);
									if (asyncTask != null) {
										asyncTask.execute();
									}
								} catch (ConnectException e1) {
									Log.error(e1);
									OpenSessionAsyncCompletedEventArgs args = new OpenSessionAsyncCompletedEventArgs(null, e1, false, userState);
									if (openSessionCompleted != null) {
										openSessionCompleted.onOpenSessionCompleted(Site.this, args);
									}
								}

								return ;
							}
						}

						// The caller sees this site as sender, with the last attempt's result.
						if (openSessionCompleted != null) {
							openSessionCompleted.onOpenSessionCompleted(Site.this, e);
						}
					}

				}, userState);
			}
		} catch (Exception ex) {
			Log.error(ex);
			// The catch only adds logging: the exception reaches the caller unchanged. Java's
			// precise rethrow keeps the declared type to ConnectException.
			throw ex;
		}

		return null;
	}

	/**
	 * No fallback here. An unknown id throws IllegalArgumentException and a known but disconnected
	 * server throws ConnectException. The error is analysed but the reply is passed on as is.
	 */
	private OpenSessionAsyncTask openSessionFromServerAsync(final Context context, final long serverId, final String login, final String password, final OpenSessionCompleted openSessionCompleted, final Object userState) throws ConnectException {
		Server server = getServer(serverId);
		if (server == null) {
			throw new IllegalArgumentException("Server is not found");
		}

		// Only the requested server's connection is checked, and other servers are not tried.
		if (!server.isConnected()) {
			throw new ConnectException();
		}

		// The same device number key is used as in the auto path.
		String systemNumber = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.device_number), null);

		return server.openSessionAsync(context, systemNumber, login, password, new OpenSessionCompleted() {

			@Override
			public void onOpenSessionCompleted(Object sender, OpenSessionAsyncCompletedEventArgs args) {
				if (args != null && args.getError() != null) {
					analyseError(args.getError());
				}

				// The reply is forwarded as is, with this site as sender.
				if (openSessionCompleted != null) {
					openSessionCompleted.onOpenSessionCompleted(Site.this, args);
				}
			}

		}, userState);
	}

	// OPERATIONS

	public void initialize() {
		// Entry and exit are logged at info level.
		Log.info("->initialize()");

		// Each server is wired to this site before it is initialized. Servers already initialized
		// are not initialized again, so repeated calls only reattach the listeners.
		if (_servers != null) {
			for (Server server : _servers) {
				server.setOnAlertListener(this);
				server.setConnectionListener(this);
				server.setOnWifiConnectionListener(this);

				if (!server.isInitialized()) {
					server.initialize();
				}
			}
		}

		Log.info("<-initialize");
	}

	public void uninitialize() {
		// Entry and exit are logged at info level.
		Log.info("->uninitialize()");

		if (_servers != null) {
			for (Server server : _servers) {
				// Each server has its own try block so one failure does not stop the rest. If
				// uninitialize throws, that server keeps its listeners.
				try {

					if (server.isInitialized()) {
						server.uninitialize();
					}

					server.setOnWifiConnectionListener(null);
					server.setConnectionListener(null);
					server.setOnAlertListener(null);
					
				} catch (Exception e) {
					Log.error(e);
				}
			}
		}

		Log.info("<-uninitialize");
	}

	/**
	 * Adds a new server to the site
	 * @param server the server to add
	 * @throws IllegalArgumentException if the server is null
	 */
	public void addServer(Server server) {
		// The server is logged before validation, so a null argument is logged and then rejected.
		Log.info("->addServer("+server+")");

		if (server == null) {
			throw new IllegalArgumentException();
		}

		_servers.add(server);
		server.setOnAlertListener(this);
		server.setConnectionListener(this);
		server.setOnWifiConnectionListener(this);

		// A server already initialized elsewhere is not initialized again.
		if (!server.isInitialized()) {
			server.initialize();
		}

		// Adding a server can only move the site to connected, when any server is connected. It
		// never marks the site disconnected.
		for (Server s : _servers) {
			if (s.isConnected()) {
				// One connected server is enough to mark the site connected.
				setConnected(true);
				break;
			}
		}

		Log.info("<-addServer");
	}

	/**
	 * Removes a server from the site
	 * @param server the server to remove
	 * @return true if this site has been updated
	 * @throws IllegalArgumentException if server is equals to null
	 */
	public boolean removeServer(Server server) {
		// The server is logged before validation, so a null argument is logged and then rejected.
		Log.info("->removeServer("+server+")");

		if (server == null) {
			throw new IllegalArgumentException();
		}

		boolean result = false;
		// The server is uninitialized and detached even when it is not in this site's list, in
		// which case result stays false.
		if (server.isInitialized()) {
			server.uninitialize();
		}

		// Detaching before removal stops the server's later events from reaching this site.
		server.setOnWifiConnectionListener(null);
		server.setConnectionListener(null);
		server.setOnAlertListener(null);

		result = _servers.remove(server);

		// The site is forced to disconnected only when the last server is removed. Otherwise the
		// state follows the next onStateChanged.
		if (result) {
			if (_servers.size() == 0) {
				// With no servers left the site cannot be connected.
				setConnected(false);
			}
		}

		Log.info("<-removeServer return "+result);

		return result;
	}

	/**
	 * Updates an existing server
	 * @param id the server id
	 * @param server the server to update
	 * @throws IllegalArgumentException if the server is null
	 */
	public void updateServer(long id, Server server) {
		// The update is logged before validation.
		Log.info("->updateServer("+id+","+server+")");

		if (server == null) {
			throw new IllegalArgumentException();
		}

		if (_servers != null && _servers.size() > 0) {
			for (Server tmpServer : _servers) {
				// Only name, address and port are copied onto the first server with this id. The
				// passed server is not stored. An unknown id is ignored.
				if (tmpServer.getId() == id) {
					tmpServer.setName(server.getName());
					tmpServer.setAddress(server.getAddress());
					tmpServer.setPort(server.getPort());
					break;
				}
			}
		}

		Log.info("<-updateServer");
	}

	/**
	 * Clear the servers list of this site
	 */
	public void clearServerList() {
		// An empty list is a no-op, so setConnected(false) is not called in that case.
		if (_servers != null && _servers.size() > 0) {
			for (Server server : _servers) {
				server.setOnWifiConnectionListener(null);
				server.setConnectionListener(null);
				server.setOnAlertListener(null);
				// Unlike uninitialize, this calls uninitialize without checking isInitialized, and
				// listeners are detached first.
				server.uninitialize();
			}
			_servers.clear();
			// The site is disconnected once all servers are gone.
			setConnected(false);
		}
	}

	public Server getServer(long id) {
		// Lookups are logged at debug level along with their result.
		Log.debug("->getServer("+id+")");

		Server server = null;
		if (_servers != null && _servers.size() > 0) {
			for (Server s : _servers) {
				// Ids are matched exactly, and the first match wins.
				if (s.getId() == id) {
					server = s;
					break;
				}
			}
		}

		// null is logged when no server has this id.
		Log.debug("<-getServer return "+server);

		return server;
	}

	public boolean hasServers() {
		// True when at least one server is attached, connected or not.
		return (_servers != null && !_servers.isEmpty());
	}

	public Server getServerByName(String name) {
		Server server = null;

		if (_servers != null && _servers.size() > 0) {
			for (Server s : _servers) {
				// The first server whose name equals the argument wins, and null is returned when
				// none matches.
				if (s.getName().equals(name)) {
					server = s;
					break;
				}
			}
		}

		return server;
	}

	public Server getServerByType(ServerType type) {
		Server server = null;

		if (_servers != null && _servers.size() > 0) {
			for (Server s : _servers) {
				// ServerType values are enum constants, so identity comparison is enough. The
				// first server of that type wins.
				if (s.getType() == type) {
					server = s;
					break;
				}
			}
		}

		return server;
	}

	public boolean isLogged() {
		boolean logged = false;

		if (_servers != null && _servers.size() > 0) {
			for (Server server : _servers) {
				// A server counts as logged only while it is also connected.
				if (server.isConnected() && server.isLogged()) {
					logged = true;
					break;
				}
			}
		}

		return logged;
	}

	/**
	 * Returns a new list on each call, in _servers order. That order decides fallback order and
	 * which logged server answers requests.
	 */
	public List<Server> getServerListConnected() {
		final List<Server> connectedServerList = new ArrayList<Server>();

		if(_servers != null && _servers.size() > 0){
			for (Server server : _servers) {
				if (server.isConnected()) {
					connectedServerList.add(server);
				}
			}
		}

		return connectedServerList;
	}

	/**
	 * Launch a registerDevice request for each servers of this site
	 * @param registerCompleted a valid callback method for the connect finished event
	 * @param userState user data
	 */
	public void connect(Context context, final RegisterDeviceCompleted registerCompleted, Object userState) {
		// Collects the response of each server
		final List<Boolean> waitingResponses = new ArrayList<Boolean>();

		// Run each server async
		for (final Server server : _servers) {

			if (server != null) {
				// Every task is started in the same loop, so the replies may arrive in any order.
				RegisterDeviceAsyncTask asyncTask = server.registerDeviceAsync(context, new RegisterDeviceCompleted() {

					@Override
					public void onRegisterDeviceCompleted(Object sender,
							RegisterDeviceAsyncCompletedEventArgs e) {
						// Add each server response to the list until all have responded
						waitingResponses.add(e.getResult());
						// waitingResponses is shared by all server callbacks. It only grows, so
						// the combined result is reported once.
						notifyConnectCompletedIfDone(waitingResponses, registerCompleted);
					}

				}, userState);

				// A server may return no task, in which case nothing is executed for it.
				if(asyncTask != null){
					asyncTask.execute();
				} else {
					// A server without a task counts as a failed response.
					waitingResponses.add(false);
					notifyConnectCompletedIfDone(waitingResponses, registerCompleted);
				}
			}
		}

		if (_servers.isEmpty()) {
			notifyConnectCompletedIfDone(waitingResponses, registerCompleted);
		}
	}

	private void notifyConnectCompletedIfDone(List<Boolean> waitingResponses, RegisterDeviceCompleted registerCompleted) {
		if (waitingResponses.size() == _servers.size()) {
			// All servers have responded, now return the result
			boolean result = (waitingResponses.contains(true)) ? true : false;
			ConnectException ex = (!result) ? new ConnectException() : null;

			// The combined args carry a null userState, not the userState given to connect.
			RegisterDeviceAsyncCompletedEventArgs args = new RegisterDeviceAsyncCompletedEventArgs(result, ex, false, null);
			if (registerCompleted != null) {
				registerCompleted.onRegisterDeviceCompleted(Site.this, args);
			}
		}
	}

	/**
	 * Allows a phone to send a call acknowledgement request to a specific server
	 * @param serverId the server id
	 * @param deviceId the ID of the device
	 * @param acq acknowledge
	 * @param ackCallCompleted a valid callback method for the ack call finished event
	 * @param userState user data
	 * @return
	 * @throws ConnectException
	 */
	public AckCallAsyncTask ackCallAsync(final Context context,	final long serverId, final String deviceId, final boolean acq, final AckCallCompleted ackCallCompleted, final Object userState) throws ConnectException {
		// The device id and ack flag are logged before the lookup.
		Log.debug("->ackCallAsync("+deviceId+","+acq+")");

		// Retrieve the server entity in the list
		Server server = getServer(serverId);
		// The server is looked up by id with no fallback. A missing server throws
		// ConnectException, and connection and login are not checked here.
		if (server == null) {
			throw new ConnectException();
		}

		AckCallAsyncTask asyncTask = server.ackCallAsync(context, deviceId, acq, new AckCallCompleted() {

			@Override
			public void onAckCallCompleted(Object sender, AckCallAsyncCompletedEventArgs e) {
				Log.debug("->onAckCallCompleted("+sender+","+e+")");
				if (ackCallCompleted != null) {
					// The reply is forwarded with this site as sender.
					ackCallCompleted.onAckCallCompleted(Site.this, e);
				}
				Log.debug("<-onAckCallCompleted");
			}
		}, userState);

		Log.debug("<-ackCallAsync return "+asyncTask);

		return asyncTask;
	}

	/**
	 * Allows a phone to send an alarm raise request to the servers of this site
	 * @param systemNumber the system number
	 * @param type type of alarm
	 * @param location location of the alarm
	 * @param timeStamp the date of the alarm
	 * @param onCompleted a valid callback method for the create alarm finished event
	 * @param userState user data
	 * @return
	 * @throws ConnectException
	 */
	public CreateAlarmAsyncTask createAlarm(final Context context, final String systemNumber, final AlarmType type, final Location location, final Calendar timeStamp, final CreateAlarmCompleted onCompleted, final Object userState) throws ConnectException {
		// Starts at the first connected server. A returned task must be executed by the caller,
		// and null means the failure was already reported through onCompleted.
		return createAlarmAsync(context, 0, systemNumber, type, location, timeStamp, onCompleted, userState);
	}
	
	/**
	 * Allows a phone to send an alarm raise request with extra data to the servers of this site
	 * @param systemNumber the system number
	 * @param type type of alarm
	 * @param location location of the alarm
	 * @param timeStamp the date of the alarm
	 * @param extra extra data sent with the alarm
	 * @param onCompleted a valid callback method for the create alarm finished event
	 * @param userState user data
	 * @return
	 * @throws ConnectException
	 */
	public CreateAlarmExAsyncTask createAlarmEx(final Context context, final String systemNumber, final AlarmType type, final Location location, final Calendar timeStamp, final String extra, final CreateAlarmCompleted onCompleted, final Object userState) throws ConnectException {
		// Same fallback rules as createAlarm, with extra data sent on the first attempt.
		return createAlarmExAsync(context, 0, systemNumber, type, location, timeStamp, extra, onCompleted, userState);
	}

	/**
	 * Allows a phone to send an alarm reset request to the servers of this site
	 * @param systemNumber the system number
	 * @param type type of alarm
	 * @param timeStamp timestamp the date of the alarm
	 * @param onCompleted a valid callback method for the reset alarm finished event
	 * @param userState user data
	 * @return
	 * @throws ConnectException
	 */
	public ResetAlarmAsyncTask resetAlarm(final Context context, final String systemNumber, final AlarmType type, final Calendar timeStamp, final ResetAlarmCompleted onCompleted, final Object userState) throws ConnectException {
		// Starts at the first connected server with the same fallback and null-return rules as
		// createAlarm.
		return resetAlarmAsync(context, 0, systemNumber, type, timeStamp, onCompleted, userState);
	}

	/**
	 * Opens a user session for the specified server, or for the first connected server that accepts it if serverId is 0
	 * @param serverId the server id
	 * @param login the login for the specified server
	 * @param password the password for the specified server
	 * @param openSessionCompleted a valid callback method for the open session finished event
	 * @param userState user data
	 * @return
	 * @throws ConnectException
	 */
	public OpenSessionAsyncTask openSessionAsync(final Context context, final long serverId, final String login, final String password, final OpenSessionCompleted openSessionCompleted, final Object userState) throws ConnectException {
		// A null return comes only from the auto path when the server at the index is null.
		OpenSessionAsyncTask asyncTask = null;
		// A serverId of 0 means any connected server, trying each in order. Any other id pins the
		// request to that server with no fallback.
		if (serverId == 0) {
			asyncTask = openSessionAutoAsync(context, 0, login, password, openSessionCompleted, userState);
		} else {
			asyncTask = openSessionFromServerAsync(context, serverId, login, password, openSessionCompleted, userState);
		}

		// The caller must execute the returned task.
		return asyncTask;
	}

	/**
	 * Closes the user's current session
	 * @param onCompleted a valid callback method for the close session finished event
	 * @param userState user data
	 */
	public void closeSessionAsync(final Context context, final CloseSessionCompleted onCompleted, final Object userState) {
		// Only connected servers with an open session are closed. Each task is executed here,
		// unlike most methods, which return the task for the caller to run. onCompleted may
		// therefore fire once per closed server.
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected != null && serverListConnected.size() > 0) {
			for (Server server : serverListConnected) {
				if (server != null && server.isLogged()) {
					// Each close uses the caller's callback and userState.
					CloseSessionAsyncTask asyncTask = server.closeSessionAsync(context, onCompleted, userState);
					if(asyncTask != null) {
						asyncTask.execute();
					}
				}
			}
		}
	}

	/**
	 * Gets an alarm with its detail information
	 * @param alarmId
	 * @param getAlarmCompleted
	 * @param userState
	 * @return
	 * @throws LoginException
	 * @throws ConnectException
	 */
	public GetAlarmAsyncTask getAlarmAsync(final Context context, final int alarmId, final GetAlarmCompleted getAlarmCompleted, final Object userState) throws javax.security.auth.login.LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		// Every request below follows the same selection rule. An empty connected list throws
		// ConnectException. When servers are connected but none is logged in, LoginException is
		// thrown. Otherwise the first logged server in list order handles the request, without
		// fallback.
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new javax.security.auth.login.LoginException();
		}

		return server.getAlarmAsync(context, alarmId, new GetAlarmCompleted() {
			
			@Override
			public void onGetAlarmCompleted(Object sender, GetAlarmAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					// A reply without an alarm, including an error reply, removes the cached copy
					// of that alarm for this site.
					if (args.getAlarm() != null) {
						try {
							// Cached alarms are keyed by this site's _id, so the id must be set
							// before replies arrive.
							AlarmManager.getInstance().save(_id, args.getAlarm());
						} catch (InvalidObjectException ex) {
							Log.error(ex);
						} catch (IllegalStateException ex) {
							Log.error(ex);
						} catch (IllegalArgumentException ex) {
							Log.error(ex);
						}
					} else {
						try {
							// Deletion errors are logged and do not stop the caller's callback.
							AlarmManager.getInstance().delete(_id, alarmId);
						} catch (InvalidObjectException|NullPointerException|IllegalArgumentException ex) {
							Log.error(ex);
						}
					}
				}
				
				// The caller's callback always runs last, after the cache has been updated.
				if (getAlarmCompleted != null) {
					getAlarmCompleted.onGetAlarmCompleted(Site.this, args);
				}
			}
		}, userState);		
	}
	
	/**
	 * Asynchronously gets the list of still active alarms
	 * @param includeMasked true to include masked alarms too
	 * @param getAlarmListCompleted a callback
	 * @param userState an user data
	 * @return
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public GetAlarmListAsyncTask getAlarmListAsync(final Context context, final boolean includeMasked, final GetAlarmListCompleted getAlarmListCompleted, final Object userState) throws ConnectException, javax.security.auth.login.LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new javax.security.auth.login.LoginException();
		}

		return server.getAlarmListAsync(context, includeMasked, new GetAlarmListCompleted() {

			@Override
			public void onGetAlarmListCompleted(Object sender, GetAlarmListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						// An error is analysed first, but a list present in the same reply is
						// still applied to the cache.
						analyseError(args.getError());
					}
					
					if (args.getAlarmList() != null) {
						try {
							// Prepare last informations
							AlarmManager.getInstance().setAlarmStateListBySite(_id, AlarmState.InactiveAck);
							
							// Save information for each new alarm
							for (Alarm alarm : args.getAlarmList()) {
								// Each alarm is saved in its own try block, so one bad alarm is
								// logged and the rest are still saved.
								try {
									AlarmManager.getInstance().save(_id, alarm);
								} catch (Exception ex3) {
									Log.error(ex3);
								}
							}
							
						} catch (Exception ex1) {
							Log.error(ex1);
						}
					}
				}
				
				// The callback fires after every returned alarm has been saved.
				if (getAlarmListCompleted != null) {
					getAlarmListCompleted.onGetAlarmListCompleted(Site.this, args);
				}
			}
		}, userState);
	}

	/**
	 *
	 * @param alarmId
	 * @param ackAlarmCompleted
	 * @param userState
	 * @return
	 * @throws LoginException
	 * @throws ConnectException
	 */
	public AckAlarmAsyncTask ackAlarmAsync(final Context context, final int alarmId, final AckAlarmCompleted ackAlarmCompleted, final Object userState) throws LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.ackAlarmAsync(context, alarmId, new AckAlarmCompleted() {

			@Override
			public void onAckAlarmCompleted(Object sender, AckAlarmAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					if (args.getAlarm() != null) {
						try {
							// The cached alarm is replaced under the id carried by the returned
							// alarm, not under the requested alarmId.
							AlarmManager.getInstance().updateAlarmSynchronized(_id, args.getAlarm().getId(), args.getAlarm());
						} catch (InvalidObjectException ex) {
							Log.error(ex);
						} catch (IllegalArgumentException ex) {
							Log.error(ex);
						}
					}
				}
				
				if (ackAlarmCompleted != null) {
					ackAlarmCompleted.onAckAlarmCompleted(Site.this, args);
				}
			}
		} , userState);
	}
	
	/**
	 * Acknowledge a list of some alarms to notify that they have been read
	 * @param alarmIdList the list of id of the alarms to ack
	 * @param ackAlarmListCompleted
	 * @param userState
	 * @return
	 * @throws LoginException
	 * @throws ConnectException
	 */
	public AckAlarmListAsyncTask ackAlarmListAsync(final Context context, final List<Integer> alarmIdList, final AckAlarmListCompleted ackAlarmListCompleted, final Object userState) throws LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.ackAlarmListAsync(context, alarmIdList, new AckAlarmListCompleted() {

			@Override
			public void onAckAlarmListCompleted(Object sender, AckAlarmListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					// Map keys are alarm ids. Each returned alarm replaces the cached alarm with
					// that id.
					if (args.getAlarmMap() != null) {
						for (Map.Entry<Integer, Alarm> entry : args.getAlarmMap().entrySet()) {
							try {
								AlarmManager.getInstance().updateAlarmSynchronized(_id, entry.getKey(), entry.getValue());
							} catch (InvalidObjectException|IllegalArgumentException ex) {
								Log.error(args, ex);
							}
						}
					}
				}
				
				if (ackAlarmListCompleted != null) {
					ackAlarmListCompleted.onAckAlarmListCompleted(Site.this, args);
				}
			}

		} , userState);
	}

	/**
	 *
	 * @param alarmId
	 * @param systemNotes
	 * @param alarmState
	 * @param alarmTime
	 * @param setAlarmCompleted
	 * @param userState
	 * @return
	 * @throws LoginException
	 * @throws ConnectException
	 */
	public SetAlarmAsyncTask setAlarmAsync(final Context context, final int alarmId, final String systemNotes, final AlarmState alarmState, final Calendar alarmTime, final SetAlarmCompleted setAlarmCompleted, final Object userState) throws LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.setAlarm(context, alarmId, systemNotes, alarmState, alarmTime, new SetAlarmCompleted() {

			@Override
			public void onSetAlarmCompleted(Object sender,
					SetAlarmAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					// As with getAlarmAsync, a reply without an alarm deletes the cached alarm
					// with the requested id.
					if (args.getAlarm() != null) {
						try {
							AlarmManager.getInstance().updateAlarmSynchronized(_id, args.getAlarm().getId(), args.getAlarm());
						} catch (InvalidObjectException ex) {
							Log.error(ex);
						} catch (IllegalArgumentException ex) {
							Log.error(ex);
						}
					} else {
						try {
							AlarmManager.getInstance().delete(_id, alarmId);
						} catch (InvalidObjectException ex) {
							Log.error(ex);
						} catch (IllegalArgumentException ex) {
							Log.error(ex);
						}
					}
				}
				
				if (setAlarmCompleted != null) {
					setAlarmCompleted.onSetAlarmCompleted(Site.this, args);
				}
			}
		} , userState);
	}

	public MaskAlarmAsyncTask maskAlarmAsync(final Context context, final int alarmId, final boolean masked, final MaskAlarmCompleted maskAlarmCompleted, final Object userState) throws LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.maskAlarmAsync(context, alarmId, masked, new MaskAlarmCompleted() {
			
			@Override
			public void onMaskAlarmCompleted(Object sender,	MaskAlarmAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					} else {
						// The cache is touched only on success. The masked flag comes from the
						// reply. An alarm that is not cached is left alone, and no new entry is
						// created.
						try {
							// The alarm is read from this site's cache by the id echoed in the
							// reply.
							Alarm alarm = AlarmManager.getInstance().getAlarm(_id, args.getAlarmId());
							if (alarm != null) {
								alarm.setMasked(args.isMasked());
								AlarmManager.getInstance().updateAlarmSynchronized(_id, alarm.getId(), alarm);
							}
						} catch (InvalidObjectException ex) {
							Log.error(ex);
						} catch (IllegalArgumentException|IllegalStateException ex) {
							Log.error(ex);
						}
					}
				}
				
				if (maskAlarmCompleted != null) {
					maskAlarmCompleted.onMaskAlarmCompleted(Site.this, args);
				}
			}

		} , userState);
	}	
	
	public MaskAlarmListAsyncTask maskAlarmListAsync(final Context context, final HashMap<Integer, Boolean> alarmIdToMaskedToogle, final MaskAlarmListCompleted maskAlarmListCompleted, final Object userState) throws LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}
		
		return server.maskAlarmListAsync(context, alarmIdToMaskedToogle, new MaskAlarmListCompleted() {
			
			@Override
			public void onMaskAlarmListCompleted(Object sender,	MaskAlarmListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						// The error is analysed and the returned map is still applied.
						analyseError(args.getError());
					}

					if (args.getAlarmMap() != null) {
						for (Map.Entry<Integer, Boolean> entry : args.getAlarmMap().entrySet()) {							
							try {
								Alarm selectedAlarm = AlarmManager.getInstance().getAlarm(_id, entry.getKey());

								// A true value means flip the cached masked flag, and false leaves
								// it. Example: a cached alarm with masked false and an entry value
								// of true is saved with masked true. The map is applied even when
								// the reply also reports an error.
								boolean toogle = entry.getValue();
								if (selectedAlarm != null && toogle) {
									// The toggled alarm is written back with save, not
									// updateAlarmSynchronized.
									selectedAlarm.setMasked(!selectedAlarm.isMasked());
									AlarmManager.getInstance().save(_id, selectedAlarm);
								}
							} catch (Exception ex) {
								Log.error(ex);
							}
						}
					}
				}
				
				if (maskAlarmListCompleted != null) {
					maskAlarmListCompleted.onMaskAlarmListCompleted(Site.this, args);
				}
			}
		}, userState);
	}

	public CommentAlarmAsyncTask commentAlarmAsync(final Context context, final int alarmId, final String comment, final CommentAlarmCompleted onCompleted, final Object userState) throws LoginException, ConnectException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.commentAlarmAsync(context, alarmId, comment, new CommentAlarmCompleted() {
			
			@Override
			public void onCommentAlarmCompleted(Object sender, CommentAlarmAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					} else {
						try {
							AlarmManager.getInstance().getAlarm(_id, args.getAlarmId());
						} catch (InvalidObjectException ex) {
							Log.error(ex);
						} catch (IllegalArgumentException|IllegalStateException ex) {
							Log.error(ex);
						}
					}
				}
				
				if (onCompleted != null) {
					onCompleted.onCommentAlarmCompleted(Site.this, args);
				}
			}

		} , userState);
	}
	
	/**
	 * Get the history of alarm by criteria
	 * @param pageIndex  the page index
	 * @param pageSize    the page size
	 * @param type  is the alarmtype of the alarmhistory desired
	 * @param state is the alarmstate of the alarmhistory desired
	 * @param tagGroup tag's parent id wanted
	 * @param tag tag's parent id wanted
	 * @param user the user's id wanted
	 * @param startDate desired start range date of the history alarms
	 * @param endDate desired end range date of the history alarms
	 * @param sortField the field we want to sort, for example 'Name'
	 * @param sortOrder (asc or desc) The sort order
	 * @param onCompleted a valid callback method for the get alarm history list finished event
	 * @param userState user data
	 * @return
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public GetAlarmHistoryListAsyncTask getAlarmHistoryListAsync(
			final Context context,
			final int pageIndex,
			final int pageSize,
			final int type,
			final int state,
			final int tagGroup,
			final int tag,
			final int user,
			final Calendar startDate,
			final Calendar endDate,
			final String sortField,
			final String sortOrder,
			final GetAlarmHistoryListCompleted onCompleted,
			final Object userState) throws ConnectException, javax.security.auth.login.LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		// History is fetched from one logged server with no fallback.
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new javax.security.auth.login.LoginException();
		}

		return server.getAlarmHistoryListAsync(context, pageIndex, pageSize, type, state, tagGroup, tag, user, startDate, endDate, sortField, sortOrder, new GetAlarmHistoryListCompleted() {
			
			@Override
			public void onGetAlarmHistoryListCompleted(Object sender, GetAlarmHistoryListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					if (args.getPagingCollection() != null) {
						try {
							// History rows are saved one by one. A failing row is logged and
							// skipped.
							for (AlarmHistory item : args.getPagingCollection().getItems()) {
								// Save information for each new alarm result
								try {
									HistoryManager.getInstance().save(_id, item);
								} catch (Exception ex3) {
									Log.error(ex3);
								}
							}
							
						} catch (Exception ex) {
							Log.error(ex);
						}
					}
				}
				
				if (onCompleted != null) {
					onCompleted.onGetAlarmHistoryListCompleted(Site.this, args);
				}
			}
		}, userState);
	}
	
	/***
	 * Get the tag groups list of the server
	 * @param tagGroupParentId is the wanted taggroup's parent id (0 for none)
	 * @param getTagGroupListCompleted
	 * @param userState
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public GetTagGroupListFromParentAsyncTask getTagGroupListFromParentAsync(final Context context, final int tagGroupParentId, final GetTagGroupListCompleted getTagGroupListCompleted, final Object userState) throws ConnectException, javax.security.auth.login.LoginException {
		// Entry is logged with all arguments before any checks.
		Log.debug("->getTagGroupListFromParentAsync("+tagGroupParentId+", "+getTagGroupListCompleted+", "+userState+")");

		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new javax.security.auth.login.LoginException();
		}

		GetTagGroupListFromParentAsyncTask asyncTask = server.getTagGroupListFromParentAsync(context, tagGroupParentId, new GetTagGroupListCompleted() {

			@Override
			public void onGetTagGroupListCompleted(Object sender, GetTagGroupListAsyncCompletedEventArgs args) {
				if (args != null) {

					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					// Identify the taggroup parent id to associate the taggroups to this parent
					final int tagGroupParentId = args.getTagGroupParentId();
					try {
						// Clear all tagGroup by parent
						if (tagGroupParentId == 0) {
							// Clearing the root removes every tag group of the site, not only
							// root-level ones.
							TagManager.getInstance().clearTagGroupListFromSite(_id);
						} else {
							TagManager.getInstance().clearTagGroupListFromSiteAndParent(_id, tagGroupParentId);
						}

						// Now re-iterate through the list and save
						if (args.getTagGroupList() != null) {
							for (TagGroup tagGroup : args.getTagGroupList()) {
								// Save information for each new tagGroup
								try {
									// The parent id is stamped on each group before saving so the
									// group is filed under the parent that was just cleared.
									tagGroup.setParentId(tagGroupParentId);
									TagManager.getInstance().saveTagGroup(_id, tagGroup);
								} catch (Exception ex3) {
									Log.error(ex3);
								}
							}
						}


					} catch (Exception ex) {
						Log.error(ex);
					}
				}

				if (getTagGroupListCompleted != null) {
					getTagGroupListCompleted.onGetTagGroupListCompleted(Site.this, args);
				}
			}
		}, userState);

		Log.debug("<-getTagGroupListFromParentAsync return "+asyncTask);

		return asyncTask;
	}
	
	/**
	 * Get the list of the tags within a tag group
	 * @param tagGroupId the desired taggroup's id
	 * @param getTagListCompleted
	 * @param userState
	 * @return
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public GetTagListForTagGroupAsyncTask getTagListAsync(final Context context, final int tagGroupId, final GetTagListCompleted getTagListCompleted, final Object userState) throws ConnectException, javax.security.auth.login.LoginException {
		// Entry is logged with all arguments before any checks.
		Log.debug("->GetTagListForTagGroupAsyncTask("+tagGroupId+", "+getTagListCompleted+", "+userState+")");

		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new javax.security.auth.login.LoginException();
		}

		GetTagListForTagGroupAsyncTask asyncTask = server.getTagListAsync(context, tagGroupId, new GetTagListCompleted() {

			@Override
			public void onGetTagListCompleted(Object sender, GetTagListAsyncCompletedEventArgs args) {
				if (args != null) {

					if (args.getError() != null) {
						analyseError(args.getError());
					}

					// Identify the tagGroupId who's asking for sub tags from the user state
					int tagGroupId = (args.getUserState() != null) ? Integer.parseInt(args.getUserState().toString()) : 0;

					try {
						// Clear all tags of the tag group
						TagManager.getInstance().clearTagListFromTagGroup(_id, tagGroupId);

						// Now re-iterate through the list and save
						if (args.getTagList() != null) {
							for (Tag tag : args.getTagList()) {
								// Save information for each new tag
								try {
									TagManager.getInstance().saveTag(_id, tag);
									// The link uses the group id taken from userState.
									TagManager.getInstance().addTagToTagGroup(_id, tagGroupId, tag.getId());
								} catch (Exception ex3) {
									Log.error(ex3);
								}
							}
						}


					} catch (Exception ex) {
						Log.error(ex);
					}
				}

				if (getTagListCompleted != null) {
					getTagListCompleted.onGetTagListCompleted(Site.this, args);
				}
			}
		}, userState);

		Log.debug("<-GetTagListForTagGroupAsyncTask return "+asyncTask);

		return asyncTask;
	}
	
	/**
	 * Get the current values of the tags
	 * @param tagIdList the list of tags id wanted
	 * @param getTagValueListCompleted a valid callback method for the get tag value list finished event
	 * @param userState
	 * @return
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public GetTagValueListAsyncTask getTagValueListAsync(final Context context, final ArrayList<Integer> tagIdList, final GetOrSetTagValueListCompleted getTagValueListCompleted, final Object userState) throws ConnectException, LoginException {
		// Entry is logged with all arguments before any checks.
		Log.debug("->getTagValueListAsync("+tagIdList+", "+getTagValueListCompleted+", "+userState+")");

		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		GetTagValueListAsyncTask asyncTask = server.getTagValueListAsync(context, tagIdList, new GetOrSetTagValueListCompleted() {

			@Override
			public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs args) {
				if (args != null) {

					if (args.getError() != null) {
						analyseError(args.getError());
						
					} else if (args.getTagIdToValue() != null && !args.getTagIdToValue().isEmpty()) {
						// Save the value of each tag
						for (Map.Entry<Integer, String> entry : args.getTagIdToValue().entrySet()) {
							try {
								// Known tags keep their other fields and only get the new value.
								// Unknown ids become a new Tag built from id and value alone. In
								// this get path this happens only when there is no error.
								Tag tag = TagManager.getInstance().getTag(_id, entry.getKey());
								if (tag != null) {
									// Update
									tag.setValue(entry.getValue());
								} else {
									tag = new Tag(entry.getKey(), entry.getValue());
								}
								
								// The tag is saved whether it was updated or created.
								TagManager.getInstance().saveTag(_id, tag);
								
							} catch (Exception ex) {
								// A tag that fails to save is logged and the remaining values are
								// still saved.
								Log.error(ex);
							}
						}
					}
				}

				if (getTagValueListCompleted != null) {
					getTagValueListCompleted.onGetOrSetTagValueListCompleted(Site.this, args);
				}
			}
		}, userState);

		Log.debug("<-getTagValueListAsync return "+asyncTask);
		
		return asyncTask;
	}
	
	/**
	 * Update the values of the tags
	 * @param tagIdToValueMap
	 * @param setTagValueListCompleted a valid callback method for the set tag value list finished event
	 * @param userState
	 * @return
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public SetTagValueListAsyncTask setTagValueListAsync(final Context context, final Map<Integer, String> tagIdToValueMap, final GetOrSetTagValueListCompleted setTagValueListCompleted, final Object userState) throws ConnectException, LoginException {
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}
		
		return server.setTagValueListAsync(context, tagIdToValueMap, new GetOrSetTagValueListCompleted() {
			
			@Override
			public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs args) {
				if (args != null) {

					if (args.getError() != null) {
						analyseError(args.getError());
					}

					// Unlike the get path, returned values are written to the cache even when the
					// reply also reports an error.
					if (args.getTagIdToValue() != null && !args.getTagIdToValue().isEmpty()) {
					// Save the value of each tag
					for (Map.Entry<Integer, String> entry : args.getTagIdToValue().entrySet()) {
						try {
							Tag tag = TagManager.getInstance().getTag(_id, entry.getKey());
							if (tag != null) {
								// Update
								tag.setValue(entry.getValue());
							} else {
								tag = new Tag(entry.getKey(), entry.getValue());
							}
							
							TagManager.getInstance().saveTag(_id, tag);
							
						} catch (Exception ex) {
							Log.error(ex);
						}
					}
					}
				}

				if (setTagValueListCompleted != null) {
					setTagValueListCompleted.onGetOrSetTagValueListCompleted(Site.this, args);
				}
			}
		}, userState);
	}
	
	/**
	 * Sends a list of commands to execute.
	 * @param commandList the list of commands
	 * @param executeCommandListCompleted a valid callback method for the execute list of commands finished event
	 * @param userState
	 * @return
	 * @throws ConnectException
	 * @throws LoginException 
	 */
	public ExecuteCommandListAsyncTask executeCommandList(final Context context, final List<String> commandList, final ExecuteCommandListCompleted executeCommandListCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.executeCommandList(context, commandList, new ExecuteCommandListCompleted() {

			@Override
			public void onExecuteCommandListCompleted(Object sender,
					ExecuteCommandListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						// Commands only report errors through analyseError and leave the local
						// cache unchanged.
						analyseError(args.getError());
					}
				}
				
				if (executeCommandListCompleted != null) {
					executeCommandListCompleted.onExecuteCommandListCompleted(Site.this, args);
				}
			}
		}, userState);
	}

	/**
	 * Sends a command to execute
	 * @param command
	 * @param onCompleted
	 * @param userState
	 * @return
	 * @throws ConnectException
	 * @throws LoginException
	 */
	public ExecuteCommandAsyncTask executeCommand(final Context context, final String command, final ExecuteCommandCompleted onCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected == null || serverListConnected.size() == 0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.executeCommand(context, command, new ExecuteCommandCompleted() {

			@Override
			public void onExecuteCommandCompleted(Object sender, ExecuteCommandAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						// Same as executeCommandList: the only side effect is error analysis.
						analyseError(args.getError());
					}
				}

				if (onCompleted != null) {
					onCompleted.onExecuteCommandCompleted(Site.this, args);
				}
			}
		}, userState);
	}
	
	/**
	 * Allows a user to get the list UserStatus available for the site
	 * @return
	 * @throws ConnectException 
	 * @throws LoginException 
	 */
	public GetUserStatusListAsyncTask getUserStatusListAsync(final Context context, final GetUserStatusListCompleted getUserStatusListCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected==null || serverListConnected.size()==0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server==null) {
			throw new LoginException();
		}

		return server.getUserStatusListAsync(context, new GetUserStatusListCompleted() {

			@Override
			public void onGetUserStatusListCompleted(Object sender, GetUserStatusListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						analyseError(args.getError());
					}
					
					// A null or empty list keeps the cached statuses. A non-empty list replaces
					// all statuses of this site.
					if (args.getUserStatusList() != null && !args.getUserStatusList().isEmpty()) {
						// The clear happens only when replacements are available.
						UserStatusRepository.getInstance().clearBySite(_id);
						
						// Save each user status
						for (UserStatus userStatus : args.getUserStatusList()) {
							// Statuses are stored in reply order under this site.
							UserStatusRepository.getInstance().create(_id, userStatus);
						}
					}
				}
				
				if (getUserStatusListCompleted != null) {
					getUserStatusListCompleted.onGetUserStatusListCompleted(Site.this, args);
				}
			}

		}, userState);
	}

	/**
	 * Allows a user to get the current status from the server
	 * @return
	 * @throws ConnectException 
	 * @throws LoginException 
	 */
	public GetUserStatusAsyncTask getUserStatusAsync(final Context context, final GetOrSetUserStatusCompleted getUserStatusCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected==null || serverListConnected.size()==0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		
		if (server == null) {
			throw new LoginException();
		}

		return server.getUserStatusAsync(context, new GetOrSetUserStatusCompleted() {

			@Override
			public void onGetOrSetUserStatusCompleted(Object sender, GetOrSetUserStatusAsyncCompletedEventArgs args) {
				if (args != null && args.getError() != null) {
					analyseError(args.getError());
				} else {					
					// The current status is recorded only for replies without an error.
					UserStatusRepository.getInstance().setCurrentStatus(_id, args.getUserStatusId());
				}
				
				if (getUserStatusCompleted != null) {
					getUserStatusCompleted.onGetOrSetUserStatusCompleted(Site.this, args);
				}
			}
		}, userState);
	}

	/**
	 * Allows a user to set the current status to the server
	 * @return
	 * @throws ConnectException 
	 * @throws LoginException 
	 */
	public SetUserStatusAsyncTask setUserStatusAsync(final Context context, final int userStatusId, final GetOrSetUserStatusCompleted setUserStatusCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected==null || serverListConnected.size()==0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server==null) {
			throw new LoginException();
		}

		return server.setUserStatusAsync(context, userStatusId, new GetOrSetUserStatusCompleted() {

			@Override
			public void onGetOrSetUserStatusCompleted(Object sender,GetOrSetUserStatusAsyncCompletedEventArgs args) {
				if (args!=null && args.getError()!=null) {
					analyseError(args.getError());
					
				} else {
					// As in getUserStatusAsync, the current status is stored only for replies
					// without an error.
					UserStatusRepository.getInstance().setCurrentStatus(_id, args.getUserStatusId());
				}
				
				if (setUserStatusCompleted != null) {
					setUserStatusCompleted.onGetOrSetUserStatusCompleted(Site.this, args);
				}
			}

		}, userState);
	}
	
	/**
	 * Allows a user to get the list of patrol for the connected site
	 * @return
	 * @throws ConnectException 
	 * @throws LoginException 
	 */
	public GetPatrolListAsyncTask getPatrolListAsync(final Context context, final GetPatrolListCompleted getPatrolListCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected==null || serverListConnected.size()==0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}
		if (server == null) {
			throw new LoginException();
		}

		return server.getPatrolListAsync(context, new GetPatrolListCompleted() {

			@Override
			public void onGetPatrolListCompleted(Object sender, GetPatrolListAsyncCompletedEventArgs args) {
				if (args != null) {
					if (args.getError() != null) {
						// The error is analysed first, and the patrol list in the same reply is
						// then applied.
						analyseError(args.getError());
					}

					// First delete patrol that aren't in the list anymore
					if (args.getPatrolList() != null) {
					PatrolDbRepository.getInstance().deleteIfDontExistsAnymore(args.getPatrolList());
					
					// Add patrol to the cache
					for(Patrol patrol : args.getPatrolList()){
						// Each patrol is stored under this site's id.
						PatrolDbRepository.getInstance().addPatrol(_id, patrol);
					}
					}
				}
				
				if (getPatrolListCompleted != null) {
					getPatrolListCompleted.onGetPatrolListCompleted(Site.this, args);
				}
			}

		}, userState);
	}

	/**
	 * Allows a user to get a patrol with its beacons from the server
	 * @return
	 * @throws ConnectException 
	 * @throws LoginException 
	 */
	public GetPatrolAsyncTask getPatrolAsync(final Context context, final int patrolId, final GetPatrolCompleted getPatrolCompleted, final Object userState) throws ConnectException, LoginException {
		// Check if there is data connection available
		final List<Server> serverListConnected = getServerListConnected();
		if (serverListConnected==null || serverListConnected.size()==0) {
			throw new ConnectException();
		}

		Server server = null;
		for (Server s : serverListConnected) {
			if (s != null && s.isLogged()) {
				server = s;
				break;
			}
		}

		if (server == null) {
			throw new LoginException();
		}

		return server.getPatrolAsync(context, patrolId, new GetPatrolCompleted() {

			@Override
			public void onGetPatrolCompleted(Object sender, GetPatrolAsyncCompletedEventArgs args) {
				if (args != null && args.getError() != null) {
					analyseError(args.getError());
					
				} else {
					
					// First delete patrol beacons that aren't in the list anymore
					if (args.getPatrol().getPatrolsBeacons() != null && !args.getPatrol().getPatrolsBeacons().isEmpty()) {

						// Only beacons of this patrol that are missing from the reply are deleted.
						BeaconDbRepository.getInstance().deleteIfDontExistsAnymore(_id,
								args.getPatrol().getPatrolsBeacons(), 
								args.getPatrol().getId());
					
						for (Patrol_Beacon beacon : args.getPatrol().getPatrolsBeacons()) {
							// The beacon is stored first, then its link to the patrol.
							BeaconDbRepository.getInstance().addBeacon(_id, beacon);
							BeaconDbRepository.getInstance().addPatrolBeacon(_id, beacon);
						}
					}
				}
				
				if (getPatrolCompleted != null) {
					getPatrolCompleted.onGetPatrolCompleted(Site.this, args);
				}
			}

		}, userState);
	}
	
	// EVENTS

	/**
	 * Message from a server
	 */
	@Override
	public void onServiceMessage(Object sender, OnServiceMessageEventArgs args) {
		// Server events are re-sent to every site listener with this site as sender, so listeners
		// cannot tell which server raised them.
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onServiceMessage(this, args);
			}
		}
	}

	/**
	 * Generic event message from a server
	 */
	@Override
	public void onAlertEvent(Object sender, OnAlertEventEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onAlertEvent(this, args);
			}
		}
	}

	/**
	 * Generic event reset message from a server
	 */
	@Override
	public void onAlertEventReset(Object sender, OnAlertEventEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onAlertEventReset(this, args);
			}
		}
	}
	
	/**
	 * Alarm message from a server
	 */
	@Override
	public void onAlarm(Object sender, OnAlarmEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onAlarm(this, args);
			}
		}
	}

	/**
	 * Alarm reset message from a server
	 */
	@Override
	public void onAlarmReset(Object sender, OnAlarmEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onAlarmReset(this, args);
			}
		}
	}

	/**
	 * Alarm acknowledge message from a server
	 */
	@Override
	public void onAlarmAck(Object sender, OnAlarmEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onAlarmAck(this, args);
			}
		}
	}

	/**
	 * Information alarm message from a server
	 */
	@Override
	public void onInformationAlarm(Object sender, OnAlarmEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onInformationAlarm(this, args);
			}
		}
	}

	/**
	 * Information alarm reset message from a server
	 */
	@Override
	public void onInformationAlarmReset(Object sender, OnAlarmEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onInformationAlarmReset(this, args);
			}
		}
	}

	/**
	 * Information alarm acknowledge message from a server
	 */
	@Override
	public void onInformationAlarmAck(Object sender, OnAlarmEventArgs args) {
		if (_alertListeners != null) {
			for (AlertListener listener : _alertListeners) {
				listener.onInformationAlarmAck(this, args);
			}
		}
	}

	/**
	 * Recomputes the site state from all servers: the site is connected if any one server is.
	 * Through setConnected, listeners hear only real transitions.
	 */
	@Override
	public void onStateChanged(Object sender) {
		boolean connected = false;
		if (_servers != null && _servers.size() > 0) {
			for (Server s : _servers) {
				if (s.isConnected()) {
					connected = true;
					break;
				}
			}

			// setConnected ignores a value equal to the current state.
			setConnected(connected);

		} else {
			// A site without servers always reads as disconnected.
			setConnected(false);
		}
	}

	@Override
	public void onWifiConnectionChanged(Object sender, WifiConnectionDirection direction) {
		if (_wifiConnectionListeners != null) {
			for (WifiConnectionListener listener : _wifiConnectionListeners) {
				// Wifi changes from any server are forwarded with this site as sender.
				listener.onWifiConnectionChanged(this, direction);
			}
		}
	}

}
