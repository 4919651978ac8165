package com.zalveren.alert.mobile.sdk;

import android.content.Context;
import android.content.res.Resources;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.PagingCollection;
import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.entities.Session;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.helpers.JsonUtils;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AckCallCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AlertClientListener;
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
import com.zalveren.alert.mobile.sdk.tasks.GetTagGroupListAsyncTask;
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

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for ALERT clients. It holds the connection settings and turns each operation into a task
 * object built around this instance. Subclasses supply the synchronous calls plus initialize and
 * uninitialize. Nothing in this class opens a connection.
 */
public abstract class AlertClient
{
	/**
	 * This is an instance field, so each client looks up its logger when it is built. The name is
	 * always AlertClient's, so subclasses log under the same category as the base class.
	 */
	private final Logger Log = LogManager.getLogger(AlertClient.class.getName());
	
	/**
	 * Only the context is final. Address, port and the secure flag can be changed later through
	 * setters, so code that reads these fields at call time sees the latest values.
	 */
	protected final Context _context;
	protected String _address;
	protected int _port;
	protected boolean _isSecure;
	/**
	 * The proxy has no setter or getter in this class. It keeps whatever the constructor received,
	 * null included.
	 */
	protected Proxy _proxy;
	
	/**
	 * Stays null until setAlertName is called, because the constructor never assigns it.
	 */
	protected String _alertName;
	/**
	 * Stays null until setAlertClientListener is called. Code that raises events has to allow for
	 * no listener being set.
	 */
	protected AlertClientListener _onAlertClientListener;
	
	/**
	 * Stores the arguments without any check. A null address, a port outside 0–65535 or a null
	 * context is accepted here and only fails where it is used.
	 */
	public AlertClient(Context context, String address, int port, boolean isSecure, Proxy proxy)
	{
		_context = context;
		_address = address;
		_port = port;
		_isSecure = isSecure;
		_proxy = proxy;
	}
	
	/**
	 * Class default destructor
	 */
	@Override
	public void finalize() throws Throwable
	{
		// Does no cleanup of its own. Whatever initialize set up is not released by finalization.
		super.finalize();
	}
	
	/**
	 * This class never calls initialize or uninitialize itself, so it enforces no order between
	 * them and the other calls.
	 */
	public abstract void initialize();
	public abstract void uninitialize();
	
	/**
	 * Sets the event listener of this client
	 * @param listener
	 */
	public void setAlertClientListener(AlertClientListener listener)
	{
		// Replaces any previous listener rather than adding another one. Passing null clears it.
		_onAlertClientListener = listener;
	}
	
	/**
	 * Returns the current IP Address or host name of the current remote server
	 * @return
	 */
	public String getAddress()
	{
		return _address;
	}
	
	/**
	 * Sets the current IP Address or host name of the current remote server
	 * @param address
	 */
	public void setAddress(String address)
	{
		// There is no validation and no reconnection here. The new address only affects code that
		// reads the field afterwards.
		_address = address;
	}

	/**
	 * Returns the current port of the current remote server
	 * @return
	 */
	public int getPort()
	{
		return _port;
	}
	
	/**
	 * Sets the current port of the current remote server
	 * @param port
	 */
	public void setPort(int port)
	{
		// Accepts any int, including 0 and negative values.
		_port = port;
	}
	
	/**
	 * Tells if a SSL Secure connection must be established to ALERT
	 * @return
	 */
	public boolean isSecureConnection()
	{
		return _isSecure;
	}
	
	/**
	 * Sets if a SSL Secure connection must be established to ALERT
	 * @param isSecure
	 */
	public void setSecureConnection(boolean isSecure)
	{
		// Only flips the flag. The port is not changed to match the secure setting.
		_isSecure = isSecure;
	}
	
	/**
	 * Returns the client alert name passed to server service when sessions are opened or devices are registered
	 * @return
	 */
	public String getAlertName()
	{
		return _alertName;
	}
	
	/**
	 * Overrides the client alert name passed to server service when sessions are opened or devices are registered
	 * @param alertName
	 */
	public void setAlertName(String alertName)
	{
		// Logs the name at info level before and after the assignment, so a null or empty name
		// still produces both log lines.
		Log.info("->setAlertName("+alertName+")");
		_alertName = alertName;
		Log.info("<-setAlertName");
	}
	
	/**
	 * Initializes the task that registers the current client device to ALERT server in order to receive push notifications.
	 * @param context
	 * @param deviceNumber Device number
	 * @param deviceToken Token device
	 * @param onRegisterDeviceCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="String"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation of registering current device.
	 */
	public RegisterDeviceAsyncTask registerDeviceAsync(Context context, String deviceNumber, String deviceToken, RegisterDeviceCompleted onRegisterDeviceCompleted, Object asyncState)
	{
		// The context given here is handed to the task, not the _context stored by the
		// constructor, and the two may differ. The task also receives this client itself.
		return new RegisterDeviceAsyncTask(context, this, deviceNumber, deviceToken, onRegisterDeviceCompleted, asyncState);
	}
	
	/**
	 * Responds to a telephonical call when a user role receives a voice alert. This acknowledges the message and deletes the current pending call from the database so it cannot be checked again.
	 * @param context
	 * @param callId Call identifier
	 * @param isConfirmed true if the user accepted to acknowledge this voice call (confirm button pressed)
	 * @param onAckCallCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public AckCallAsyncTask ackCallAsync(Context context, String callId, boolean isConfirmed, AckCallCompleted onAckCallCompleted, Object asyncState)
	{
		// callId and isConfirmed are passed on as given. A false isConfirmed does not cause the
		// call to be skipped here.
		return new AckCallAsyncTask(context, this, callId, isConfirmed, onAckCallCompleted, asyncState);
	}
	
	/**
	 * Opens a ALERT session, creates a client-server session context on the server service and starts the data monitoring.
	 * If the username and password are correct, the user session will be created and the user ID will be returned over the callback.
	 * @param context
	 * @param username Username (uniquely identifies this application)
	 * @param password Password
	 * @param appVersion Application name "user-given" to identify the session or used for whatever the user wants, e.g, to register devices
	 * @param onOpenSessionCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Session"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public OpenSessionAsyncTask openSessionAsync(Context context, String username, String password, String appVersion, OpenSessionCompleted onOpenSessionCompleted, Object asyncState)
	{
		// The password reaches the task as a plain String. Nothing here clears it afterwards.
		return new OpenSessionAsyncTask(context, this, username, password, appVersion, onOpenSessionCompleted, asyncState);
	}
	
	/**
	 * Closes an existing ALERT session. Once the session has been closed, all other operations requiring the sessionId parameter will return errors indicating the session ID is invalid, and data monitoring will stop
	 * @param context
	 * @param sessionId Session ID of the session to be closed. It is the same sessionId returned and cached during the OpenSession call
	 * @param onCloseSessionCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public CloseSessionAsyncTask closeSessionAsync(Context context, int sessionId, CloseSessionCompleted onCloseSessionCompleted, Object asyncState)
	{
		// sessionId is not checked against any open session here. An unknown ID reaches the task
		// unchanged.
		return new CloseSessionAsyncTask(context, this, sessionId, onCloseSessionCompleted, asyncState);
	}
	
	/**
	 * Creates a new alarm based on an alarm type and the parameter values on a Location object.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The alarm will be created only if the controller does not contain any active alarm with the same alarm type and location (area) name.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * @param context
	 * @param controllerName Name of the controller in which the alarms should be created. The deployment of alarms will be limited to areas/locations in this controller
	 * @param alarmType Type of alarm to be created
	 * @param location Location (and area, if it applies) where the alarm will be referred
	 * @param dateAndTime (Optional) Timestamp that will be used when the alarm is created; if this value is null, it will use the server's internal date and time
	 * @param onCreateAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public CreateAlarmAsyncTask createAlarmAsync(Context context, String controllerName, AlarmType alarmType, Location location, Calendar dateAndTime, CreateAlarmCompleted onCreateAlarmCompleted, Object asyncState)
	{
		// dateAndTime may be null. It is forwarded untouched, so handling of null belongs to the
		// task.
		return new CreateAlarmAsyncTask(context, this, controllerName, alarmType, location, dateAndTime, onCreateAlarmCompleted, asyncState);
	}
	
	/**
	 * Creates a new alarm based on an alarm type and the parameter values on a Location object; after that, the new alarm information is saved to the controller's message queue.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The alarm will be created only if the controller does not contain any active alarm with the same alarm type and location (area) name.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * @param context
	 * @param controllerName Name of the controller in which the alarms should be created. The deployment of alarms will be limited to areas/locations in this controller
	 * @param alarmType Type of alarm to be created
	 * @param location Location (and area, if it applies) where the alarm will be referred
	 * @param dateAndTime (Optional) Timestamp that will be used when the alarm is created; if this value is null, it will use the server's internal date and time
	 * @param description Alarm description
	 * @param onCreateAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public CreateAlarmExAsyncTask createAlarmExAsync(Context context, String controllerName, AlarmType alarmType, Location location, Calendar dateAndTime, String description, CreateAlarmCompleted onCreateAlarmCompleted, Object asyncState)
	{
		// Takes the same arguments as createAlarmAsync plus a description, but builds a different
		// task type. Both share CreateAlarmCompleted, so one handler can serve both kinds of
		// request.
		return new CreateAlarmExAsyncTask(context, this, controllerName, alarmType, location, dateAndTime, description, onCreateAlarmCompleted, asyncState);
	}
	
	/**
	 * For the (alarmType, getLocationValue(location)) combination on the new alarm object, it performs two phases of processing:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. If the alarm was merged, appended, acquired or ignored, a charge message with the set time is sent to the controller.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. If the alarm was simple, merged or appended, a delete message is sent to the controller.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: If the alarm is blank, it will only reset the alarm referred to in the database but it will not delete the alarm TAG (this is done because it cannot be blank)
	 * @param context
	 * @param controllerName Name of the controller in which the alarms should be created. The deployment of alarms will be limited to areas/locations in this controller
	 * @param alarmType Type of alarm to be created
	 * @param dateAndTime (Optional) Timestamp that will be used when the alarm is created; if this value is null, it will use the server's internal date and time
	 * @param onResetAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public ResetAlarmAsyncTask resetAlarmAsync(Context context, String controllerName, AlarmType alarmType, Calendar dateAndTime, ResetAlarmCompleted onResetAlarmCompleted, Object asyncState)
	{
		// Unlike the create methods there is no location argument. Only controllerName, alarmType
		// and the time reach the task.
		return new ResetAlarmAsyncTask(context, this, controllerName, alarmType, dateAndTime, onResetAlarmCompleted, asyncState);
	}
	
	//region Alarm methods

	/**
	 * Returns a list of alarms accessed by a specific user session.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The IncludeMaskedAlarms determines whether the masked or ignored alarms are included in the list and
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;idx the user has the "Control - Alarm masking" permission assigned. If the user doesn't have the correspondent permission, it returns a fail result.
	 * @param context
	 * @param sessionId Session identifier of the session whose accessible alarms will be retrieved
	 * @param includeMaskedAlarms true to include both masked alarms, and not-masked ones; false to include only not-masked alarms
	 * @param onGetAlarmListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="List{Alarm}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetAlarmListAsyncTask getAlarmListAsync(Context context, int sessionId, boolean includeMaskedAlarms, GetAlarmListCompleted onGetAlarmListCompleted, Object asyncState)
	{
		// includeMaskedAlarms is forwarded as given. The permission it depends on is not checked
		// here.
		return new GetAlarmListAsyncTask(context, this, sessionId, includeMaskedAlarms, onGetAlarmListCompleted, asyncState);
	}
	
	/**
	 * Returns an alarm by its ID, given a specific user session. Does not include masked or ignored alarms
	 * @param context
	 * @param sessionId Session identifier of the session to check
	 * @param alarmId Identifier of the requested alarm
	 * @param onGetAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Alarm"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetAlarmAsyncTask getAlarmAsync(Context context, int sessionId, int alarmId, GetAlarmCompleted onGetAlarmCompleted, Object asyncState)
	{
		return new GetAlarmAsyncTask(context, this, sessionId, alarmId, onGetAlarmCompleted, asyncState);
	}
	
	/**
	 * It sets an alarm associated with a specific session identifier to the 'acquired' state. This operation fails if the alarm does not belong to the current user.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: You can use GetAlarmList() and check each alarm's IsAcquirable() property to know when to use this method.
	 * @param context
	 * @param sessionId Session identifier associated with the alarm to be set
	 * @param alarmId Identifier of the alarm to be set
	 * @param onAckAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Alarm"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public AckAlarmAsyncTask ackAlarmAsync(Context context, int sessionId, int alarmId, AckAlarmCompleted onAckAlarmCompleted, Object asyncState)
	{
		return new AckAlarmAsyncTask(context, this, sessionId, alarmId, onAckAlarmCompleted, asyncState);
	}
	
	/**
	 * Tries to acknowledge all requested alarms and returns the list of those alarms that were successfully set back to the user
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: It is possible to have a true result for a particular alarm, but still it is not set to a Configured state; this is because the alarm state will
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;idx only be Configured by the controller service through TAGs. Even so, the returned alarm will have a Configured state.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: You can use GetAlarmList() and check each alarm's IsAcquirable() property to know whether or not it can be included in this request.
	 * @param context
	 * @param sessionId Session identifier associated with the alarms to be set
	 * @param alarmIds List of identifiers for each of the alarms to be set
	 * @param onAckAlarmListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Dictionary{int, Alarm}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public AckAlarmListAsyncTask ackAlarmListAsync(Context context, int sessionId, List<Integer> alarmIds, AckAlarmListCompleted onAckAlarmListCompleted, Object asyncState)
	{
		// The list is not copied by this method, and an empty or null list is not rejected here.
		return new AckAlarmListAsyncTask(context, this, sessionId, alarmIds, onAckAlarmListCompleted, asyncState);
	}
	
	/**
	 * Attempts to set an alarm to a given state
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. Set = Set the alarm active field to a Configured state. This means that the alarm status tag will change to Configured.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. Reset = Sets back the alarm active field to its Acquired or Idle state. This means that the alarm status tag will be set to its "operative" state.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;3. Attempt to delete = It turns the alarm's IgnoreConfigured field to true and attempts tags to be changed.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: For an alarm to be set, the user must have "Control - Alarm management" permission.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: To set an alarm to Configured, it now takes the alarm's Location, sets its configured parameter that can be retrieved using GetAreaPosition(int) and finally sets its Status to true.
	 * @param context
	 * @param sessionId Session identifier associated with the alarm to be set
	 * @param alarmId Identifier of the alarm to be set
	 * @param comment Optional comment to be set in the Alarm's HEC log
	 * @param state Alarm destination state; only Idle and Configured states can be set
	 * @param dateAndTime to set on the alarm configured status. If the alarm is to be acquired, it will be similarly set. If it is null, the server date and time will be used
	 * @param onSetAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Alarm"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public SetAlarmAsyncTask setAlarmAsync(Context context, int sessionId, int alarmId, String comment, AlarmState state, Calendar dateAndTime, SetAlarmCompleted onSetAlarmCompleted, Object asyncState)
	{
		// state is not checked here against the states the documentation says can be set. Any
		// AlarmState value is passed on.
		return new SetAlarmAsyncTask(context, this, sessionId, alarmId, comment, state, dateAndTime, onSetAlarmCompleted, asyncState);
	}
	
	/**
	 * Masks or unmasks an alarm, given its identifier. An alarm must be masked to be ignored
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: To stop using an alarm you must mask and ignore it. This operation only masks it.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The operation is only allowed if the user has "Control - Alarm masking" permission.
	 * @param context
	 * @param sessionId Session identifier associated with the alarm to be masked/unmasked
	 * @param alarmId Identifier of the alarm to be set
	 * @param mask true to mask the alarm, false to unmask it
	 * @param onMaskAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public MaskAlarmAsyncTask maskAlarmAsync(Context context, int sessionId, int alarmId, boolean mask, MaskAlarmCompleted onMaskAlarmCompleted, Object asyncState)
	{
		// mask is forwarded as given, so the same method both masks and unmasks.
		return new MaskAlarmAsyncTask(context, this, sessionId, alarmId, mask, onMaskAlarmCompleted, asyncState);
	}
	
	/**
	 * Tries to mask or unmask all requested masks and returns the ones that get successfully masked
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: To stop using an alarm you must mask and ignore it. This operation only masks it.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The operation is only allowed if the user has "Control - Alarm masking" permission.
	 * @param context
	 * @param sessionId Session identifier associated with the alarm to be masked/unmasked
	 * @param masks Each alarm ID with the Boolean to mask or unmask.
	 * @param onMaskAlarmListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Dictionary{int,bool}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public MaskAlarmListAsyncTask maskAlarmListAsync(Context context, int sessionId, HashMap<Integer, Boolean> masks, MaskAlarmListCompleted onMaskAlarmListCompleted, Object asyncState)
	{
		// Takes a HashMap, while the synchronous maskAlarmList accepts any Map. A caller holding
		// another Map type has to copy it into a HashMap first.
		return new MaskAlarmListAsyncTask(context, this, sessionId, masks, onMaskAlarmListCompleted, asyncState);
	}
	
	/**
	 * Adds a comment to the alarm's historical entry.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: If the specified alarm history ID does not exist, it creates a generic one to record the comment.
	 * @param context
	 * @param sessionId Session identifier associated with the alarm to be set
	 * @param alarmId Identifier of the alarm whose history entry will be updated
	 * @param comments The comments to be added to the indicated History Entry
	 * @param onCommentAlarmCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public CommentAlarmAsyncTask commentAlarmAsync(Context context, int sessionId, int alarmId, String comments, CommentAlarmCompleted onCommentAlarmCompleted, Object asyncState)
	{
		// comments is not checked for null or emptiness here.
		return new CommentAlarmAsyncTask(context, this, sessionId, alarmId, comments, onCommentAlarmCompleted, asyncState);
	}
	
	/**
	 * Getting AlarmHistoryList with the indicated historical data.
	 * @param context
	 * @param sessionId Session identifier associated with the list of alarms to be set
	 * @param areaId [Optional] Identifier of the area from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param locationId [Optional] Identifier of the location from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param controllerId [Optional] Identifier of the controller that contains the locations from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param sourceId [Optional] Identifier of the source from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param initialIndex Index of the first element to return
	 * @param maxCount Maximum number of elements returned
	 * @param fromId Alarm ID to start returning data from
	 * @param fromDate Minimum date of alarm history data
	 * @param untilDate Maximum date of alarm history data; if -1, it sent until current time
	 * @param urlReportTemplate Report URL template
	 * @param urlGetHistoryEntry Charts image getter URL template
	 * @param onGetAlarmHistoryListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="PagingCollection{AlarmHistory}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetAlarmHistoryListAsyncTask getAlarmHistoryListAsync(Context context, int sessionId, int areaId, int locationId, int controllerId, int sourceId,
															int initialIndex, int maxCount, int fromId, Calendar fromDate, Calendar untilDate, String urlReportTemplate, String urlGetHistoryEntry,
															GetAlarmHistoryListCompleted onGetAlarmHistoryListCompleted, Object asyncState)
	{
		// Thirteen values are forwarded by position. Seven of them are adjacent ints (areaId to
		// fromId), so swapping any two still compiles. Keep this order identical to the task
		// constructor's parameter order.
		return new GetAlarmHistoryListAsyncTask(context, this, sessionId, areaId, locationId, controllerId, sourceId,
				initialIndex, maxCount, fromId, fromDate, untilDate, urlReportTemplate, urlGetHistoryEntry, onGetAlarmHistoryListCompleted, asyncState);
	}
	 
	//endregion
	
	//region Historic Tag WebService methods
	
	/**
	 * Returns the available tag groups of the given session belonging to the OPC-HDA configured servers
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: All folder nodes have a TagId of 0, and Tag Groups have a negative ID.
	 * @param context
	 * @param sessionId Session identifier associated with the tag groups to be obtained
	 * @param onGetTagGroupListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="List{TagGroup}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetTagGroupListAsyncTask getTagGroupListAsync(Context context, int sessionId, GetTagGroupListCompleted onGetTagGroupListCompleted, Object asyncState)
	{
		// sessionId is the only input, so this request cannot be narrowed by any parameter.
		return new GetTagGroupListAsyncTask(context, this, sessionId, onGetTagGroupListCompleted, asyncState);
	}
	
	/**
	 * Returns the available tag groups belonging to the provided parent group ID.
	 * It is possible to use GetTagGroupList to find out the parent group ID.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: All folder nodes have a TagId of 0, and Tag Groups have a negative ID.
	 * This parentId is a negative number. When you request with a positive number,
	 * you get all the configured tags of the OPC-HDA configured servers in a plain structure.
	 * For example, let's say a server has a node structure like "MyServer\Tag1". Calling GetTagGroupListFromParent(sessionId, 1000) on that server, to get the tag list of "MyServer" group, will yield a result like "MyServer:Tag1".
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;It is important to note that, depending on the OPC-HDA servers capabilities, the HDA-OPC tag list might be really huge. If it is supposedly small, it is ok to retrieve all of them at once instead of using the custom navigational structure you have created.
	 * Imagine if some OPC-HDA servers hold around 60.000 configured tags, and you want to get the tags from servers A and Z at once.
	 * You should try using GetTagGroupList to retrieve the parent servers and call GetTagGroupListFromParent for each server only when needed, or else your client application would probably need a lot of memory ressources to process all those data at once.
	 * @param context
	 * @param sessionId Session identifier associated with the tag groups to be obtained
	 * @param parentId Parent identifier of the tag groups to be obtained
	 * @param onGetTagGroupListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="List{TagGroup}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetTagGroupListFromParentAsyncTask getTagGroupListFromParentAsync(Context context, int sessionId, int parentId, GetTagGroupListCompleted onGetTagGroupListCompleted, Object asyncState)
	{
		// The sign of parentId selects grouped or flat results, as the documentation explains. It
		// is passed through here without a check, so a positive value can return a very large
		// list.
		return new GetTagGroupListFromParentAsyncTask(context, this, sessionId, parentId, onGetTagGroupListCompleted, asyncState);
	}
	
	/**
	 * Returns the available tags contained in the given tag group ID
	 * @param context
	 * @param sessionId Session identifier associated with the tag groups to be obtained
	 * @param tagGroupId Parent identifier of the tag groups to be obtained
	 * @param onGetTagListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="List{Tag}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetTagListForTagGroupAsyncTask getTagListAsync(Context context, int sessionId, int tagGroupId, GetTagListCompleted onGetTagListCompleted, Object asyncState)
	{
		// The method is named getTagListAsync but builds a GetTagListForTagGroupAsyncTask. The
		// matching synchronous method is getTagListForTagGroup, whose parameter is called parentId
		// rather than tagGroupId.
		return new GetTagListForTagGroupAsyncTask(context, this, sessionId, tagGroupId, onGetTagListCompleted, asyncState);
	}
	
	/**
	 * Returns the tag values from the given session, given a list of tag IDs
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: All folder nodes have a ID of 0, you can find the nested nodes retrieving the parent id:
	 * setting the parentId param equals to the folder's id, and you will get all its sub nodes.
	 * From the root node, you can work through your desired folders until you reach your tag leafs.
	 * @param context
	 * @param sessionId Session identifier associated with the tags whose values will be obtained
	 * @param tagIds List containing Historical Tag identifiers to be updated
	 * @param onGetTagValueListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Dictionary{int,String}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetTagValueListAsyncTask getTagValueListAsync(Context context, int sessionId, ArrayList<Integer> tagIds, GetOrSetTagValueListCompleted onGetTagValueListCompleted, Object asyncState)
	{
		// Takes an ArrayList, while the synchronous getTagValueList accepts any List. The list is
		// not copied here.
		return new GetTagValueListAsyncTask(context, this, sessionId, tagIds, onGetTagValueListCompleted, asyncState);
	}
	
	/**
	 * Sets the updated value to a list of tags, given their IDs and a list of new tag values
	 * @param context
	 * @param sessionId Session identifier associated with the tags whose values will be updated 
	 * @param keysAndNewValues Dictionary that contains tag ID as key, and new tag value as value
	 * @param onSetTagValueListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Dictionary{int,String}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public SetTagValueListAsyncTask setTagValueListAsync(Context context, int sessionId, Map<Integer, String> keysAndNewValues, GetOrSetTagValueListCompleted onSetTagValueListCompleted, Object asyncState)
	{
		// Uses the same callback type as getTagValueListAsync. The two requests can only be told
		// apart through asyncState.
		return new SetTagValueListAsyncTask(context, this, sessionId, keysAndNewValues, onSetTagValueListCompleted, asyncState);
	}
	
	//endregion
	
	//region User operator management web service methods
	/**
	 * Returns the status list of an user
	 * @param context
	 * @param sessionId Session identifier associated with the user status to be retrieved
	 * @param onGetUserStatusListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="List{UserStatus}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetUserStatusListAsyncTask getUserStatusListAsync(Context context, int sessionId, GetUserStatusListCompleted onGetUserStatusListCompleted, Object asyncState)
	{
		// sessionId is the only input, so the whole status list comes back in one response.
		return new GetUserStatusListAsyncTask(context, this, sessionId, onGetUserStatusListCompleted, asyncState);
	}
	
	/**
	 * Returns the current user status
	 * @param context
	 * @param sessionId Session identifier associated with the user status to be retrieved
	 * @param onGetUserStatusCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="UserStatus"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetUserStatusAsyncTask getUserStatusAsync(Context context, int sessionId, GetOrSetUserStatusCompleted onGetUserStatusCompleted, Object asyncState)
	{
		// Shares GetOrSetUserStatusCompleted with setUserStatusAsync. A handler used for both can
		// only tell them apart through asyncState.
		return new GetUserStatusAsyncTask(context, this, sessionId, onGetUserStatusCompleted, asyncState);
	}
	
	/**
	 * Sets the current user status
	 * @param context
	 * @param sessionId Session identifier associated with the user status to be set
	 * @param userStatusId The ID of the user status to be set
	 * @param onSetUserStatusCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public SetUserStatusAsyncTask setUserStatusAsync(Context context, int sessionId, int userStatusId, GetOrSetUserStatusCompleted onSetUserStatusCompleted, Object asyncState)
	{
		// userStatusId is not checked against getUserStatusListAsync results here.
		return new SetUserStatusAsyncTask(context, this, sessionId, userStatusId, onSetUserStatusCompleted, asyncState);
	}

	//endregion
	
	//region Patrol management web service methods

	/**
	 * Returns a list with all the available patrols
	 * @param context
	 * @param sessionId Session identifier associated with the patrols to be retrieved
	 * @param onGetPatrolListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="List{Patrol}"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetPatrolListAsyncTask getPatrolListAsync(Context context, int sessionId, GetPatrolListCompleted onGetPatrolListCompleted, Object asyncState)
	{
		// sessionId is the only input. There is no paging for the patrol list.
		return new GetPatrolListAsyncTask(context, this, sessionId, onGetPatrolListCompleted, asyncState);
	}
	
	/**
	 * Returns the requested patrol
	 * @param context
	 * @param sessionId Session identifier associated with the patrol to be retrieved
	 * @param patrolId The patrol ID to be retrieved
	 * @param onGetPatrolCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="Patrol"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public GetPatrolAsyncTask getPatrolAsync(Context context, int sessionId, int patrolId, GetPatrolCompleted onGetPatrolCompleted, Object asyncState)
	{
		// patrolId is not range-checked here.
		return new GetPatrolAsyncTask(context, this, sessionId, patrolId, onGetPatrolCompleted, asyncState);
	}

	//endregion
	
	//region Command web service methods
	
	/**
	 * Attempts to execute the given command on a controller member of the current session
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * @param context
	 * @param sessionId Session identifier associated with the controller that will execute this command
	 * @param command
	 * Command to be executed on a controller
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;
	 * Examples
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: In case their contextual meaning is irrelevant or unknown, please contact the manufacturer
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. "/SLOg1" = Clears the log named as '1', registered on the controller event database (previously set by ALERT when alarms were generated from the controller)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. "/RBoot" = Reboots the controller
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;3. "/RVers" = Retrieves the version of the remote controller; this triggers a notification back to ALERT with the version of this controller. Updates the ControllerComment field of this controller among the notifications.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;4. "/ATSet%1,%0" = where:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;	- %1 = Alarm type (the configured one passed through the CreateAlarm method)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;	- %0 = Location name (in a string form, not number, the one passed through the SetLocation method)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;5. "/AUSet%1,%0" = Same as above, but does not send the disassociation message
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;6. "/BUFSet%1,%0" = Same as above
	 * @param sendCommandCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public ExecuteCommandAsyncTask executeCommandAsync(Context context, int sessionId, String command, ExecuteCommandCompleted sendCommandCompleted, Object asyncState)
	{
		// The command string is forwarded verbatim. Nothing here checks the leading slash or fills
		// in placeholders such as %1 and %0, so the caller has to substitute them.
		return new ExecuteCommandAsyncTask(context, this, sessionId, command, sendCommandCompleted, asyncState);
	}
	
	/**
	 * Send the given commands on a controller member of the current session
	 * @param context
	 * @param sessionId Session identifier associated with the controller that will execute this command
	 * @param commands List of commands that will be sent to the controller in a list.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;
	 * Examples
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: In case their contextual meaning is irrelevant or unknown, please contact the manufacturer
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. "/SLOg1" = Clears the log named as '1', registered on the controller event database (previously set by ALERT when alarms were generated from the controller)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. "/RBoot" = Reboots the controller
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;3. "/RVers" = Retrieves the version of the remote controller; this triggers a notification back to ALERT with the version of this controller. Updates the ControllerComment field of this controller among the notifications.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;4. "/ATSet%1,%0" = where:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;	- %1 = Alarm type (the configured one passed through the CreateAlarm method)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;	- %0 = Location name (in a string form, not number, the one passed through the SetLocation method)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;5. "/AUSet%1,%0" = Same as above, but does not send the disassociation message
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;6. "/BUFSet%1,%0" = Same as above
	 * @param sendCommandListCompleted
	 * Callback to get the response from service.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;<b>Required parameters</b>:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;- <b>Object</b>: Response object of type <see cref="bool"/>.
	 * @param asyncState
	 * A user-provided object that distinguishes this particular asynchronous request from other requests.
	 * @return
	 * An object that references the asynchronous operation and allows to cancel it to perform another call.
	 */
	public ExecuteCommandListAsyncTask executeCommandList(Context context, int sessionId, List<String> commands, ExecuteCommandListCompleted sendCommandListCompleted, Object asyncState)
	{
		// Named without the Async suffix, yet like the others it only builds a task. This class
		// declares no synchronous executeCommandList.
		return new ExecuteCommandListAsyncTask(context, this, sessionId, commands, sendCommandListCompleted, asyncState);
	}
	
	//endregion
	
	/**
	 * Maps an HTTP error status and its response body to an exception and throws it
	 * @param statusCode HTTP status code returned by the server
	 * @param content Response body returned by the server
	 * @throws Exception
	 */
	protected void analyzeError(int statusCode, String content) throws Exception
	{
		// Declared without a value. Every branch below assigns one, and the compiler enforces
		// that.
		Exception exception;
		// The fixed status codes map to fixed exception types that carry no message. The response
		// body is ignored for these codes.
		if (statusCode == 400)
		{
			exception = new UnsupportedOperationException();
		}
		else if (statusCode == 401)
		{
			// The JAAS LoginException from javax.security.auth.login is reused here for HTTP 401.
			exception = new LoginException();
		}
		else if (statusCode == 403)
		{
			// This is java.lang.SecurityException, which is unchecked, even though the method
			// declares Exception.
			exception = new SecurityException();
		}
		else if (statusCode == 404)
		{
			// This is Android's resource-lookup exception, reused for HTTP 404. Callers have to
			// catch it by this type, not by a java.io type.
			exception = new Resources.NotFoundException();
		}
		else if (statusCode == 408)
		{
			// 408 maps to TimeoutException. A missing body on any unlisted status below maps to
			// the same type, so the exception type alone cannot tell the two cases apart.
			exception = new TimeoutException();
		}
		else
		{
			// Every status not listed above reaches this branch, including 2xx codes, so this
			// method should only be called for failed responses. For example, a 500 with an empty
			// body becomes a TimeoutException, and a 500 whose body is a JSON error object becomes
			// the decoded AlertApiException.
			try
			{
				// Null and "" both count as having no body. A body made only of whitespace is not
				// empty, so it goes to the parser and usually ends in one of the fallbacks.
				exception = content != null && !content.equals("") ? JsonUtils.fromJson(content, AlertApiException.class) : new TimeoutException();
			}
			catch (Exception ex)
			{
				// Any failure of the first parse, checked or runtime, falls through to a second
				// attempt on the same content.
				try
				{
					// The body may be a plain JSON string instead of an error object
					exception = new Exception(JsonUtils.fromJson(content, String.class));
				}
				catch (Exception ex2)
				{
					// The last resort keeps both the status code and the raw body, so nothing from
					// the response is lost even when the body is not JSON.
					exception = new AlertApiException(statusCode, content);
				}
			}
		}
		// If parsing returns null without throwing, the method returns normally. Callers cannot
		// rely on it always throwing.
		if (exception != null)
		{
			// Thrown under the declared type Exception. Callers that need the HTTP meaning have to
			// check the concrete type.
			throw exception;
		}
	}
	
	//region Abstract synchronous METHODS
	
	/**
	 * Registers the current client device to ALERT server in order to receive push notifications.
	 * @param deviceNumber Device number
	 * @param deviceToken Token device
	 * @return true if it was registered successfully or false if it could not be registered
	 * @throws Exception
	 */
	public abstract boolean registerDevice(String deviceNumber, String deviceToken) throws Exception;
	
	/**
	 * Responds to a telephonical call when a user role receives a voice alert. This acknowledges the message and deletes the current pending call from the database so it cannot be checked again.
	 * @param callId Call identifier
	 * @param isConfirmed true if the user accepted to acknowledge this voice call (confirm button pressed)
	 * @return true if it the call was accepted, false otherwise
	 * @throws Exception
	 */
	public abstract boolean ackCall(String callId, boolean isConfirmed) throws Exception;
	
	/**
	 * Opens a ALERT session, creates a client-server session context on the server service and starts the data monitoring.
	 * If the username and password are correct, the user session will be created and the user ID will be returned.
	 * @param username Username (uniquely identifies this application)
	 * @param password Password
	 * @param appVersion Application name "user-given" to identify the session or used for whatever the user wants, e.g, to register devices
	 * @return
	 * The opened session, whose information can be retrieved as well.
	 * @throws Exception
	 */
	public abstract Session openSession(String username, String password, String appVersion) throws Exception;
	
	/**
	 * Closes an existing ALERT session. Once the session has been closed, all other operations requiring the sessionId parameter will return errors indicating the session ID is invalid, and data monitoring will stop
	 * @param sessionId Session ID of the session to be closed. It is the same sessionId returned and cached during the OpenSession call
	 * @throws Exception
	 */
	public abstract void closeSession(int sessionId) throws Exception;
	
	/**
	 * Creates a new alarm based on an alarm type and the parameter values on a Location object.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The alarm will be created only if the controller does not contain any active alarm with the same alarm type and location (area) name.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * @param controllerName Name of the controller in which the alarms should be created. The deployment of alarms will be limited to areas/locations in this controller
	 * @param alarmType Type of alarm to be created
	 * @param location Location (and area, if it applies) where the alarm will be referred
	 * @param dateAndTime (Optional) Timestamp that will be used when the alarm is created; if this value is null, it will use the server's internal date and time
	 * @return true when the alarm was created successfully
	 * @throws Exception
	 */
	public abstract boolean createAlarm(String controllerName, AlarmType alarmType, Location location, Calendar dateAndTime) throws Exception;
	
	/**
	 * Creates a new alarm based on an alarm type and the parameter values on a Location object; after that, the new alarm information is saved to the controller's message queue.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The alarm will be created only if the controller does not contain any active alarm with the same alarm type and location (area) name.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * @param controllerName Name of the controller in which the alarms should be created. The deployment of alarms will be limited to areas/locations in this controller
	 * @param alarmType Type of alarm to be created
	 * @param location Location (and area, if it applies) where the alarm will be referred
	 * @param dateAndTime (Optional) Timestamp that will be used when the alarm is created; if this value is null, it will use the server's internal date and time
	 * @param description Alarm description
	 * @return true when the alarm was created successfully
	 * @throws Exception
	 */
	public abstract boolean createAlarmEx(String controllerName, AlarmType alarmType, Location location, Calendar dateAndTime, String description) throws Exception;
	
	/**
	 * For the (alarmType, getLocationValue(location)) combination on the new alarm object, it performs two phases of processing:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. If the alarm was merged, appended, acquired or ignored, a charge message with the set time is sent to the controller.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. If the alarm was simple, merged or appended, a delete message is sent to the controller.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: If the alarm is blank, it will only reset the alarm referred to in the database but it will not delete the alarm TAG (this is done because it cannot be blank)
	 * @param controllerName Name of the controller in which the alarms should be created. The deployment of alarms will be limited to areas/locations in this controller
	 * @param alarmType Type of alarm to be created
	 * @param dateAndTime (Optional) Timestamp that will be used when the alarm is created; if this value is null, it will use the server's internal date and time
	 * @return
	 * @throws Exception
	 */
	public abstract boolean resetAlarm(String controllerName, AlarmType alarmType, Calendar dateAndTime) throws Exception;
	
	/**
	 * Returns a list of alarms accessed by a specific user session.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: The IncludeMaskedAlarms determines whether the masked or ignored alarms are included in the list and
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;idx the user has the "Control - Alarm masking" permission assigned. If the user doesn't have the correspondent permission, it returns a fail result.
	 * @param sessionId Session identifier of the session whose accessible alarms will be retrieved
	 * @param includeMaskedAlarms true to include both masked alarms, and not-masked ones; false to include only not-masked alarms
	 * @return List of alarms accessible by the user session referred to 'sessionId'
	 * @throws Exception
	 */
	public abstract List<Alarm> getAlarmList(int sessionId, boolean includeMaskedAlarms) throws Exception;
	
	/**
	 * Returns an alarm by its ID, given a specific user session. Does not include masked or ignored alarms
	 * @param sessionId Session identifier of the session to check
	 * @param alarmId Identifier of the requested alarm
	 * @return Alarm associated with 'alarmId', if the user session is still opened and the configured alarm location relies on the alarm source controller; null, otherwise
	 * @throws Exception
	 */
	public abstract Alarm getAlarm(int sessionId, int alarmId) throws Exception;
	
	/**
	 * It sets an alarm associated with a specific session identifier to the 'acquired' state. This operation fails if the alarm does not belong to the current user.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: You can use GetAlarmList() and check each alarm's IsAcquirable() property to know when to use this method.
	 * @param sessionId Session identifier associated with the alarm to be set
	 * @param alarmId Identifier of the alarm to be set
	 * @return New version of the updated alarm
	 * @throws Exception
	 */
	public abstract Alarm ackAlarm(int sessionId, Integer alarmId) throws Exception;
	
	/**
	 * Tries to acknowledge all requested alarms and returns the list of those alarms that were successfully set back to the user
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: It is possible to have a true result for a particular alarm, but still it is not set to a Configured state; this is because the alarm state will
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;idx only be Configured by the controller service through TAGs. Even so, the returned alarm will have a Configured state.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: You can use GetAlarmList() and check each alarm's IsAcquirable() property to know whether or not it can be included in this request.
	 * @param sessionId Session identifier associated with the alarms to be set
	 * @param alarmIds List of identifiers for each of the alarms to be set
	 * @return List of those alarms identifiers that could be acquired by the user 
	 * @throws Exception
	 */
	public abstract Map<Integer, Alarm> ackAlarmList(int sessionId, List<Integer> alarmIds) throws Exception;
	
	/**
	 * Attempts to set an alarm to a given state
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. Set = Set the alarm active field to a Configured state. This means that the alarm status tag will change to Configured.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. Reset = Sets back the alarm active field to its Acquired or Idle state. This means that the alarm status tag will be set to its "operative" state.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;3. Attempt to delete = It turns the alarm's IgnoreConfigured field to true and attempts tags to be changed.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: For an alarm to be set, the user must have "Control - Alarm management" permission.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: To set an alarm to Configured, it now takes the alarm's Location, sets its configured parameter that can be retrieved using GetAreaPosition(int) and finally sets its Status to true.
	 * @param sessionId Session identifier associated with the alarm to be set
	 * @param alarmId Identifier of the alarm to be set
	 * @param comment Optional comment to be set in the Alarm's HEC log
	 * @param state Alarm destination state; only Idle and Configured states can be set
	 * @param dateAndTime to set on the alarm configured status. If the alarm is to be acquired, it will be similarly set. If it is null, the server date and time will be used
	 * @return
	 * @throws Exception
	 */
	public abstract Alarm setAlarm(int sessionId, int alarmId, String comment, AlarmState state, Calendar dateAndTime) throws Exception;
	
	/**
	 * Masks or unmasks an alarm, given its identifier. An alarm must be masked to be ignored
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: To stop using an alarm you must mask and ignore it. This operation only masks it.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The operation is only allowed if the user has "Control - Alarm masking" permission.
	 * @param sessionId Session identifier associated with the alarm to be masked/unmasked
	 * @param alarmId Identifier of the alarm to be set
	 * @param mask true to mask the alarm, false to unmask it
	 * @return
	 * @throws Exception
	 */
	public abstract boolean maskAlarm(int sessionId, Integer alarmId, boolean mask) throws Exception;
	
	/**
	 * Tries to mask or unmask all requested masks and returns the ones that get successfully masked
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 1: To stop using an alarm you must mask and ignore it. This operation only masks it.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE 2: The operation is only allowed if the user has "Control - Alarm masking" permission.
	 * @param sessionId Session identifier associated with the alarm to be masked/unmasked
	 * @param masks Each alarm ID with the Boolean to mask or unmask.
	 * @return
	 * @throws Exception
	 */
	public abstract Map<Integer, Boolean> maskAlarmList(int sessionId, Map<Integer, Boolean> masks) throws Exception;
	
	/**
	 * Adds a comment to the alarm's historical entry.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: If the specified alarm history ID does not exist, it creates a generic one to record the comment.
	 * @param sessionId Session identifier associated with the alarm to be set
	 * @param alarmId Identifier of the alarm whose history entry will be updated
	 * @param comments The comments to be added to the indicated History Entry
	 * @return
	 * @throws Exception
	 */
	public abstract boolean commentAlarm(int sessionId, Integer alarmId, String comments) throws Exception;
	
	/**
	 * Getting AlarmHistoryList with the indicated historical data.
	 * @param sessionId Session identifier associated with the list of alarms to be set
	 * @param areaId [Optional] Identifier of the area from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param locationId [Optional] Identifier of the location from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param controllerId [Optional] Identifier of the controller that contains the locations from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param sourceId [Optional] Identifier of the source from which historical alarm data will be retrieved. If this field is zero, then it is ignored
	 * @param initialIndex Index of the first element to return
	 * @param maxCount Maximum number of elements returned
	 * @param fromId Alarm ID to start returning data from
	 * @param fromDate Minimum date of alarm history data
	 * @param untilDate Maximum date of alarm history data; if -1, it sent until current time
	 * @param urlReportTemplate Report URL template
	 * @param urlGetHistoryEntry Charts image getter URL template
	 * @return
	 * @throws Exception
	 */
	public abstract PagingCollection<AlarmHistory> getAlarmHistoryList(
			int sessionId,
			int areaId,
			int locationId,
			int controllerId,
			int sourceId,
			int initialIndex,
			int maxCount,
			int fromId,
			Calendar fromDate,
			Calendar untilDate,
			String urlReportTemplate,
			String urlGetHistoryEntry) throws Exception;
	
	/**
	 * Returns the available tag groups of the given session belonging to the OPC-HDA configured servers
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: All folder nodes have a TagId of 0, and Tag Groups have a negative ID.
	 * @param sessionId Session identifier associated with the tag groups to be obtained
	 * @return List with the available tag groups and tags belonging to the user
	 * @throws Exception
	 */
	public abstract List<TagGroup> getTagGroupList(int sessionId) throws Exception;
	/**
	 * Returns the available tag groups belonging to the provided parent group ID.
	 * It is possible to use GetTagGroupList to find out the parent group ID.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: All folder nodes have a TagId of 0, and Tag Groups have a negative ID.
	 * This parentId is a negative number. When you request with a positive number,
	 * you get all the configured tags of the OPC-HDA configured servers in a plain structure.
	 * For example, let's say a server has a node structure like "MyServer\Tag1". Calling GetTagGroupListFromParent(sessionId, 1000) on that server, to get the tag list of "MyServer" group, will yield a result like "MyServer:Tag1".
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;It is important to note that, depending on the OPC-HDA servers capabilities, the HDA-OPC tag list might be really huge. If it is supposedly small, it is ok to retrieve all of them at once instead of using the custom navigational structure you have created.
	 * Imagine if some OPC-HDA servers hold around 60.000 configured tags, and you want to get the tags from servers A and Z at once.
	 * You should try using GetTagGroupList to retrieve the parent servers and call GetTagGroupListFromParent for each server only when needed, or else your client application would probably need a lot of memory ressources to process all those data at once.
	 * @param sessionId Session identifier associated with the tag groups to be obtained
	 * @param parentId Parent identifier of the tag groups to be obtained
	 * @return List with the available tag groups and tags belonging to the given parent
	 * @throws Exception
	 */
	public abstract List<TagGroup> getTagGroupListFromParent(int sessionId, int parentId) throws Exception;
	
	/**
	 * Returns the available tags contained in the given tag group ID
	 * @param sessionId Session identifier associated with the tag groups to be obtained
	 * @param parentId Parent identifier of the tag groups to be obtained
	 * @return List with the available tags under the given group
	 * @throws Exception
	 */
	public abstract List<Tag> getTagListForTagGroup(int sessionId, int parentId) throws Exception;
	
	/**
	 * Returns the tag values from the given session, given a list of tag IDs
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: All folder nodes have a ID of 0, you can find the nested nodes retrieving the parent id:
	 * setting the parentId param equals to the folder's id, and you will get all its sub nodes.
	 * From the root node, you can work through your desired folders until you reach your tag leafs.
	 * @param sessionId Session identifier associated with the tags whose values will be obtained
	 * @param tagIds List containing Historical Tag identifiers to be updated
	 * @return The tag values of each tag ID specified in the method argument list associated to the virtual document, depending on the user session ID passed through the method argument list
	 * @throws Exception
	 */
	public abstract Map<Integer, String> getTagValueList(int sessionId, List<Integer> tagIds) throws Exception;
	
	/**
	 * Sets the updated value to a list of tags, given their IDs and a list of new tag values
	 * @param sessionId Session identifier associated with the tags whose values will be updated 
	 * @param keysAndNewValues Dictionary that contains tag ID as key, and new tag value as value
	 * @return Dictionary that contains tag ID as key, and tag value as value
	 * @throws Exception
	 */
	public abstract Map<Integer, String> setTagValueList(int sessionId, Map<Integer, String> keysAndNewValues) throws Exception;
	
	/**
	 * Returns the status list of an user
	 * @param sessionId Session identifier associated with the user status to be retrieved
	 * @return List of user status available to the user
	 * @throws Exception
	 */
	public abstract List<UserStatus> getUserStatusList(int sessionId) throws Exception;
	
	/**
	 * Returns the current status of the user
	 * @param sessionId Session identifier associated with the user status to be retrieved
	 * @return Current user status
	 * @throws Exception
	 */
	public abstract int getUserStatusFromUser(int sessionId) throws Exception;
	
	/**
	 * Sets the current user status
	 * @param sessionId Session identifier associated with the user status to be set
	 * @param userStatusId The ID of the user status to be set
	 * @return
	 * @throws Exception
	 */
	public abstract boolean setUserStatusToUser(int sessionId, int userStatusId) throws Exception;
	
	/**
	 * Returns a list with all the available patrols
	 * @param sessionId Session identifier associated with the patrols to be retrieved
	 * @return list of patrols
	 * @throws Exception
	 */
	public abstract List<Patrol> getPatrolList(int sessionId) throws Exception;
	
	/**
	 * Returns the requested patrol
	 * @param sessionId Session identifier associated with the patrol to be retrieved
	 * @param patrolId The patrol ID to be retrieved
	 * @return patrol
	 * @throws Exception
	 */
	public abstract Patrol getPatrol(int sessionId, int patrolId) throws Exception;
	
	/**
	 * Attempts to execute the given command on a controller member of the current session
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: The controllerName parameter can be an empty string only if there is one controller available on the database (otherwise it will return a fail result).
	 * @param sessionId Session identifier associated with the controller that will execute this command
	 * @param command
	 * Command to be executed on a controller
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;
	 * Examples
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;NOTE: In case their contextual meaning is irrelevant or unknown, please contact the manufacturer
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;1. "/SLOg1" = Clears the log named as '1', registered on the controller event database (previously set by ALERT when alarms were generated from the controller)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;2. "/RBoot" = Reboots the controller
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;3. "/RVers" = Retrieves the version of the remote controller; this triggers a notification back to ALERT with the version of this controller. Updates the ControllerComment field of this controller among the notifications.
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;4. "/ATSet%1,%0" = where:
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;	- %1 = Alarm type (the configured one passed through the CreateAlarm method)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;	- %0 = Location name (in a string form, not number, the one passed through the SetLocation method)
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;5. "/AUSet%1,%0" = Same as above, but does not send the disassociation message
	 * <BR>&nbsp;&nbsp;&nbsp;&nbsp;6. "/BUFSet%1,%0" = Same as above
	 * @return
	 * @throws Exception
	 */
	public abstract boolean executeCommand(int sessionId, String command) throws Exception;
	
	//endregion
}
