package com.zalveren.alert.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.PagingCollection;
import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.Session;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.helpers.Cryptography;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;
import com.zalveren.alert.mobile.sdk.helpers.JsonUtils;
import com.zalveren.alert.mobile.sdk.helpers.KeyValuePair;
import com.zalveren.alert.mobile.sdk.helpers.RequestMethod;
import com.zalveren.alert.mobile.sdk.helpers.RestClient;
import com.zalveren.alert.mobile.sdk.interfaces.GcmRegistrationListener;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlertServerListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetGatewayNameCompleted;
import com.zalveren.alert.mobile.sdk.services.FirebaseListenerService;
import com.zalveren.alert.mobile.sdk.tasks.GetAlertServerListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetGatewayNameAsyncTask;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert Web Mobile Gateway client implementation.
 */
public class AlertClientWeb extends AlertClient implements FirebaseListenerService.OnFirebaseListener, Serializable {

	/**
	 * Keep this value when changing the serialized fields.
	 */
	private static final long serialVersionUID = 1L;
	
	private static final String METHOD_GET_ALERT_SERVER_LIST_FOR_DEVICE = "GetAlertServerListForDevice";
	private static final String METHOD_GET_GATEWAY_NAME = "GetGatewayName";
	private static final String METHOD_OPEN_SESSION = "OpenSession";
	private static final String METHOD_OPEN_SESSION_EX = "OpenSessionEx";
	private static final String METHOD_CLOSE_SESSION = "CloseSession";
	private static final String METHOD_REGISTER_ANDROID_DEVICE = "RegisterAndroidDevice";
	private static final String METHOD_ACK_CALL = "AckCall";
	private static final String METHOD_GET_ALARM = "GetAlarm";
	private static final String METHOD_GET_ALARM_LIST = "GetAlarmList";
	private static final String METHOD_ACK_ALARM = "AckAlarm";
	private static final String METHOD_MASK_ALARM = "MaskAlarm";
	private static final String METHOD_SET_ALARM = "SetAlarm";
	private static final String METHOD_COMMENT_ALARM = "CommentAlarm";
	private static final String METHOD_CREATE_ALARM_MOBILE = "CreateAlarmMobile";
	private static final String METHOD_CREATE_ALARM_MOBILE_EX = "CreateAlarmMobileEx";
	private static final String METHOD_RESET_ALARM_MOBILE = "ResetAlarmMobile";
	private static final String METHOD_GET_ALARM_HISTORIES = "GetAlarmHistories";
	private static final String METHOD_GET_TAG_GROUP_LIST = "GetTagGroupList";
	private static final String METHOD_GET_TAG_GROUP_LIST_FROM_PARENT = "GetTagGroupListFromParent";
	private static final String METHOD_GET_TAG_LIST_FOR_TAG_GROUP = "GetTagListForTagGroup";
	private static final String METHOD_GET_TAG_VALUE_LIST = "GetTagValueList";
	private static final String METHOD_SET_TAG_VALUE_LIST = "SetTagValueList";
	private static final String METHOD_GET_USER_STATUS_LIST = "GetUserStatusList";
	private static final String METHOD_GET_USER_STATUS_ID = "GetUserStatusId";
	private static final String METHOD_SET_USER_STATUS = "SetUserStatus";
	private static final String METHOD_GET_PATROL_LIST = "GetPatrols";
	private static final String METHOD_GET_PATROL = "GetPatrol";
	private static final String METHOD_EXECUTE_COMMAND = "ExecuteCommand";

	private static final Logger Log = LogManager
			.getLogger(AlertClientWeb.class.getName());

	// Instance members
	
	private GcmRegistrationListener _gcmRegistrationListener;
	/**
	 * Set only by initialize; every request URL starts with it.
	 */
	private String URL;
	/**
	 * Compared against the "g" entry of incoming pushes. While this is null, every push that names
	 * a gateway is ignored.
	 */
	private String _gatewayName;
	
	/**
	 * Sets a GCM registration listener object.
	 * @param gcmRegistrationListener The GCM registration listener.
	 */
	public void setGcmRegistrationListener(GcmRegistrationListener gcmRegistrationListener){
		// This listener receives onTokenChanged only when the stored token actually changes.
		_gcmRegistrationListener = gcmRegistrationListener;
	}
	
	/**
	 * Instantiates a new AlertClient class. 
	 * @param context The application context.
	 * @param address The address of the Alert Web Gateway.
	 * @param port The port number of the Alert Web Gateway.
	 * @param isSecure Boolean value indicating if the Connection is secure.
	 * @param proxy The proxy settings of the Alert Web Gateway.
	 */
	public AlertClientWeb(Context context, String address, int port, boolean isSecure, Proxy proxy)
	{
		super(context, address, port, isSecure, proxy);
	}

	/**
	 * Gets the Gateway name
	 * @return The Gateway name.
	 */
	public String getGatewayName() {
		return _gatewayName;
	}
	
	/**
	 * Sets the Gateway name
	 * @param gatewayName The Gateway name.
	 */
	public void setGatewayName(String gatewayName) {
		Log.info("->setGatewayName(" + gatewayName + ")");
		
		_gatewayName = gatewayName;
		
		Log.info("<-setGatewayName");
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't and the error is user resolvable, show an error notification.
	 */
	private boolean checkPlayServices(Context context) {
		Log.info("->checkPlayServices(" + context + ")");
		
		boolean result = false;
		
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

	    if (resultCode == ConnectionResult.SUCCESS) {
	    	result = true;
	    } else {
	    	if (apiAvailability.isUserResolvableError(resultCode)) {
	    		Log.error(GoogleApiAvailability.getInstance().getErrorString(resultCode));
	    		apiAvailability.showErrorNotification(context, resultCode);
	    	} else {
	    		Log.warn("This device is not supported.");
	    	}
	    }
	    
	    Log.info("<-checkPlayServices return " + result);
	    
	    return result;
	}
	
	/**
	 * Stores the push token and notifies the registration listener when it changed. Exceptions are
	 * logged and never propagated, because this runs from the token callback and from the Firebase
	 * service.
	 */
	private void notifyTokenChanged(String token) {
		Log.info("->notifyTokenChanged(" + token + ")");
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			String prefsRegistrationId = prefs.getString("device_registration_id", "");
			// The preference is written, and the listener notified, only when the token differs
			// from the stored one. Delivering the same token twice notifies once. An empty stored
			// value always counts as different. apply() writes asynchronously, so a read right
			// after may still see the old value.
			if (prefsRegistrationId == null || prefsRegistrationId.isEmpty() || !prefsRegistrationId.equals(token))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("device_registration_id", token);
				editor.apply();
				
				// Notify the registration listener
				if(_gcmRegistrationListener != null){
					_gcmRegistrationListener.onTokenChanged(token);
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
		
		Log.info("<-notifyTokenChanged");
	}
	
	/**
	 * Opens a session through OpenSessionEx with an AES-encrypted password. A LoginException is
	 * logged as a warning and every other exception as an error, and both are rethrown.
	 */
	private Session openSessionAES(String login, String domain, String password) throws Exception {
		Log.debug("->openSessionAES(" + login + "," + domain + ",***)");
		
		Session result = null;
		try {
			String url = URL + METHOD_OPEN_SESSION_EX;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			// The login is sent as the domain and the user joined by a tab. For example, domain
			// "D" and login "u" give "D\tu". The MD5 variant uses the same format.
			client.AddParam("login", String.format("%s\t%s", domain, login));
			// The password is encrypted together with the domain value, and stationName is always
			// sent empty.
			client.AddParam("password", Cryptography.aesEncrypt(password, domain));
			client.AddParam("stationName", "");
			client.Execute(RequestMethod.POST);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("openSession return %s", responseText));
				
				// An empty or null body on 200 leaves result null, so a successful call can still
				// return no Session.
				if (responseText != null && !"".equals(responseText)) {
					result = JsonUtils.fromJson(responseText.trim(), Session.class);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (LoginException ex) {
			Log.warn(ex);
			throw ex;
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-openSessionAES return " + result);
		
		return result;
	}
	
	/**
	 * Opens a session through OpenSession with the MD5 form of the password. It returns null when
	 * the 200 body is empty.
	 */
	private Session openSessionMD5(String login, String domain, String password) throws Exception {
		Log.debug("->openSessionMD5(" + login + "," + domain + ",***)");
		
		Session result = null;
		try {
			String url = URL + METHOD_OPEN_SESSION;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("login", String.format("%s\t%s", domain, login));
			client.AddParam("password", Cryptography.md5Alert(password));
			client.AddParam("stationName", "");
			client.Execute(RequestMethod.POST);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String responseText = client.getResponse();
				Log.debug(String.format("openSession return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = JsonUtils.fromJson(responseText.trim(), Session.class);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (LoginException ex) {
			Log.warn(ex);
			throw ex;
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-openSessionMD5 return " + result);
		
		return result;
	}
	
	/**
	 *  Initializes the AlertClient class. 
	 */
	@Override
	public void initialize() {
		Log.debug("->initialize()");
		
		try {
			// Create URL
			if (_isSecure) {
				URL = "https://" + _address + ":" + _port + "/AlertMobileGatewayServiceMobile/";
			} else {
				URL = "http://" + _address + ":" + _port + "/AlertMobileGatewayServiceMobile/";
			}
			Log.info(URL);
			
			// The listener is registered before the Play Services check and stays registered even
			// when that check fails. uninitialize must be called to remove it, otherwise the
			// service keeps a reference to this client.
			FirebaseListenerService.addFirebaseListener(this);
			
			// Check device for Play Services APK.
			if (!checkPlayServices(_context)) {
				Log.warn("No valid Google Play Services APK found.");
			} else {
				Intent intent = new Intent(_context, FirebaseListenerService.class);
				_context.startService(intent);
			}
			
			// The token is requested even when the Play Services check failed. The callback runs
			// asynchronously after initialize has returned, and a failed task is only logged.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					// Errors
					if (!task.isSuccessful()) {
						Log.error(task.getException());
						return;
					}
					
					try {
						// Get new FCM Registration Token
						String token = task.getResult();
						notifyTokenChanged(token);
					} catch (Exception ex) {
						Log.error(ex);
					}
				}
			});
			
		} catch (Exception e) {
			Log.error(e);
		}
		
		Log.debug("<-initialize");
	}
	
	/**
	 * Close the AlertClient instance. 
	 */
	@Override
	public void uninitialize() {
		Log.debug("->uninitialize()");
		
		try {
			FirebaseListenerService.removeFirebaseListener(this);
		} catch (Exception e) {
			Log.error(e);
		}
		
		Log.debug("<-uninitialize");
	}
	
	/**
	 * Get the name of the Alert gateway.
	 * @return The name of the Alert gateway.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	public String getAlertGatewayName() throws Exception {
		try {
			String url = URL + METHOD_GET_GATEWAY_NAME;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.Execute(RequestMethod.GET);
			
			String responseText = client.getResponse();
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				Log.debug(String.format("getAlertGatewayName return %s", responseText));
				
				// The body is trimmed first and then has every double quote removed, including
				// quotes inside the name. For example, "\"GW1\"\n" becomes "\"GW1\"" and then
				// "GW1".
				responseText = responseText.trim().replace("\"", "");

				return responseText;
			} else {
				Log.debug(String.format("getAlertGatewayName return %s", responseText));
				
				AlertApiException lastError;
				try {
					// On a non-200 answer the body is parsed as an AlertApiException and thrown.
					// If parsing fails, a new AlertApiException carries the raw code and text
					// instead. If parsing yields null, the method returns null rather than
					// throwing.
					lastError = JsonUtils.fromJson(responseText, AlertApiException.class);
				} catch (Exception json) {
					int responseCode = client.getResponseCode();
					throw new AlertApiException(responseCode, responseText);
				}
				if (lastError != null) {
					throw lastError;
				}
				return null;
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
	}
	
	/**
	 * Get the name of the Alert gateway.
	 * @param context The application context.
	 * @param onCompleted The getAlertGatewayNameAsync callback function.
	 * @param asyncState An additional object passed to the task.
	 * @return The task retrieving the name of the Alert gateway.
	 */
	public GetGatewayNameAsyncTask getAlertGatewayNameAsync(Context context, GetGatewayNameCompleted onCompleted, Object asyncState) {
		return new GetGatewayNameAsyncTask(context, this, onCompleted, asyncState);
    }
	
	/**
	 * Gets a list of all registered gateways attached to a device name.
	 * @param deviceNumber The unique device identifier.
	 * @return A list of the alert servers attached to the device name.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	public List<String> getAlertServerList(String deviceNumber) throws Exception
	{
		List<String> result = new ArrayList<String>();
		
		try {
			String url = URL + METHOD_GET_ALERT_SERVER_LIST_FOR_DEVICE;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("deviceNumber", deviceNumber);
			
			client.Execute(RequestMethod.GET);
			
			String responseText = client.getResponse();
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				Log.debug(String.format("getAlertServerList return %s", responseText));
				
				// The body must be a JSON array. Anything else makes the JSONArray constructor
				// throw, and the exception is logged and rethrown.
				JSONArray jArray = new JSONArray(responseText.trim());
				for (int i=0; i < jArray.length(); i++)
				{
				    String item = jArray.getString(i);
				    if (item != null) {
				        result.add(item);
				    }
				}

				// On a 200 answer the method never returns an empty list; an empty array raises
				// the localized empty-list message instead. On a non-200 answer whose body parses
				// to null, the empty list is returned.
				if (result.isEmpty()) {
					throw new Exception(_context.getResources().getString(R.string.alert_server_list_is_empty));
				}
			} else {
				Log.debug(String.format("getAlertServerList return %s", responseText));
				
				AlertApiException lastError;
				try {
					lastError = JsonUtils.fromJson(responseText, AlertApiException.class);
				} catch (Exception json) {
					int responseCode = client.getResponseCode();
					throw new AlertApiException(responseCode, responseText);
				}
				if (lastError != null) {
					throw lastError;
				}
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		return result;
	}
	
	/**
	 * Gets a list of all registered gateways attached to a device name.
	 * @param context The application context.
	 * @param deviceNumber The unique device identifier.
	 * @param onCompleted The getAlertServerListAsync callback function.
	 * @param asyncState An additional object passed to the task.
	 * @return The task retrieving the alert servers attached to the device name.
	 */
	public GetAlertServerListAsyncTask getAlertServerListAsync(Context context, String deviceNumber, GetAlertServerListCompleted onCompleted, Object asyncState) {
		return new GetAlertServerListAsyncTask(context, this, deviceNumber, onCompleted, asyncState);
    }
	
	/**
	 * Opens an Alert session.
	 * @param login The Alert user login.
	 * @param domain The domain.
	 * @param password The Alert user's password.
	 * @return An Alert session.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Session openSession(final String login, final String domain, final String password) throws Exception {
		Log.debug("->openSession(" + login + "," + domain + ",***)");
		
		Session result = null;
		// Login tries the AES variant (OpenSessionEx) first. It falls back to the MD5 variant
		// (OpenSession) only when that attempt throws Resources.NotFoundException. A
		// LoginException from either attempt is rethrown as-is and never triggers the other
		// variant.
		try {
			// First try with AES
			result = openSessionAES(login, domain, password);
		} catch (Resources.NotFoundException ex) {
			try {
				// Second try with MD5
				result = openSessionMD5(login, domain, password);
			} catch (LoginException lex) {
				Log.warn(lex);
				throw lex;
			} catch (Exception eex) {
				Log.error(eex);
				throw eex;
			}
		} catch (LoginException ex) {
			Log.warn(ex);
			throw ex;
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-openSession return " + result);
		
		return result;
	}
	
	/**
	 * Closes an Alert session.
	 * @param sessionId A valid Alert session ID.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public void closeSession(int sessionId) throws Exception {
		Log.debug(String.format("->closeSession(%d)", sessionId));
		
		try {
			String url = URL + METHOD_CLOSE_SESSION;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.Execute(RequestMethod.PUT);
			// A 200 answer ends the call without reading the body; any other code goes to
			// analyzeError.
			if (client.getResponseCode() != HttpURLConnection.HTTP_OK)
				// responseCode != 200
			{
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-closeSession");
	}
	
	/**
	 * Registers an Android device on the gateway to receive Alert alarm notifications. 
	 * @param deviceNumber The unique device identifier.
	 * @param deviceRegistrationId A valid push registration identifier.
	 * @return True if Android device was registered. Throws an exception instead of returning false. 
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean registerDevice(String deviceNumber, String deviceRegistrationId) throws Exception {
		Log.debug(String.format("->registerAndroidDevice(%s, %s)", deviceNumber, deviceRegistrationId));
		
		boolean result = false;
		try {
			String url = URL + METHOD_REGISTER_ANDROID_DEVICE;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("deviceNumber", deviceNumber);
			client.AddParam("deviceRegistrationId", deviceRegistrationId);
			
			client.Execute(RequestMethod.POST);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("registerAndroidDevice return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					// Boolean.parseBoolean yields true only for "true" in any letter case. For
					// example, "True" gives true, while "1" or "yes" give false. An empty body
					// also gives false.
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (FileNotFoundException ex) {
			Log.warn(ex);
			throw new Exception(_context.getResources().getString(R.string.alert_bad_driver_type));
		} catch (UnsupportedOperationException ex) {
			Log.warn(ex);
			throw new Exception(_context.getResources().getString(R.string.alert_bad_driver_type));
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-registerDevice return " + result);
		
		return result;
	}
	
	/**
	 * Acknowledge or decline a GCM Call related to an Alert Call.
	 * @param deviceNumber The unique device identifier.
	 * @param bAck Indicates if the alarm is ack=True or nack=False
	 * @return True if the call was accepted or rejected. Throws an exception instead of returning false.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean ackCall(String deviceNumber, boolean bAck) throws Exception {
		Log.debug("->ackCall(" + deviceNumber + "," + bAck + ")");
		
		boolean result = false;
		try {
			String url = URL + METHOD_ACK_CALL;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("deviceNumber", deviceNumber);
			client.AddParam("bAck", String.valueOf(bAck));
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("ackCall return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
	
		Log.debug("<-ackCall return " + result);
		
		return result;
	}
	
	/**
	 * Gets a specific alarm.
	 * @param sessionId A valid Alert session ID.
	 * @param alarmId The identifier of the alarm to get.
	 * @return The Alert alarm.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Alarm getAlarm(int sessionId, int alarmId) throws Exception {
		Log.debug("->getAlarm(" + sessionId + "," + alarmId + ")");
		
		Alarm result = null;
		try {
			String url = URL + METHOD_GET_ALARM;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("alarmId", String.valueOf(alarmId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getPagingCollection return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = JsonUtils.fromJson(responseText.trim(), Alarm.class);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getAlarm return " + result);
		
		return result;
	}
	
	/**
	 * Gets a list of all alarms matching optional filters.
	 * @param sessionId A valid Alert session ID.
	 * @param bPanel Set true to include masked alarms.
	 * @return A list of alarms matching the specified criteria.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public List<Alarm> getAlarmList(int sessionId, boolean bPanel) throws Exception {

		Log.debug("->getAlarmList(" + sessionId + "," + bPanel + ")");

		List<Alarm> result = new ArrayList<Alarm>();
		
		try {
			String url = URL + METHOD_GET_ALARM_LIST;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			// bPanel is sent under the parameter name inactiveMasked.
			client.AddParam("inactiveMasked", String.valueOf(bPanel));
			
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getPagingCollection return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<ArrayList<Alarm>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getAlarmList return " + result);
		
		return result;
	}
	
	/**
	 * Acknowledges tone for an alarm.
	 * @param sessionId A valid Alert session ID.
	 * @param alarmId The identifier of the alarm to acknowledge.
	 * @return The modified alarm.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Alarm ackAlarm(int sessionId, Integer alarmId) throws Exception {
		Log.debug("->ackAlarm(" + sessionId + "," + alarmId + ")");
		
		Alarm result = null;
		try {
			String url = URL + METHOD_ACK_ALARM;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("alarmId", String.valueOf(alarmId));
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("ackAlarm return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = JsonUtils.fromJson(responseText.trim(), Alarm.class);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
	
		Log.debug("<-ackAlarm return " + result);
		
		return result;
	}
	
	/**
	 * Not supported by the web gateway.
	 */
	@Override
	public Map<Integer, Alarm> ackAlarmList(int sessionId, List<Integer> alarmIdList) {
		// The web gateway has no batch acknowledge, so this always throws; callers must use
		// ackAlarm per alarm.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the value and state of an alarm.
	 * @param sessionId A valid Alert session ID.
	 * @param alarmId The identifier of the alarm to set.
	 * @param value The alarm value.
	 * @param state The alarm state.
	 * @param timeStamp The time stamp of the change.
	 * @return The modified alarm.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Alarm setAlarm(int sessionId, int alarmId, String value, AlarmState state, Calendar timeStamp) throws Exception {
		Log.debug("->setAlarm(" + sessionId + "," + alarmId + "," + value + "," + state + "," + timeStamp + ")");
		
		Alarm result = null;
		try {
			String url = URL + METHOD_SET_ALARM;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("alarmId", String.valueOf(alarmId));
			client.AddParam("value", value);
			client.AddParam("state", String.valueOf(state));
			// A null timeStamp is sent as an empty string, and the state is sent as the enum's
			// string form.
			client.AddParam("timeStamp", timeStamp != null ? DateUtils.formatDate(timeStamp.getTime()) : "");
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("setAlarm return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = JsonUtils.fromJson(responseText.trim(), Alarm.class);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-setAlarm return " + result);
		
		return result;
	}
	
	/**
	 * Mask/unmask an alarm.
	 * @param sessionId A valid Alert session ID.
	 * @param alarmId The identifier of the alarm to mask/unmask.
	 * @param bMask Sets the mask state for an alarm. True to mask, False to unmask.
	 * @return Sets the alarm mask state. True to mask, False to unmask.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean maskAlarm(int sessionId, Integer alarmId, boolean bMask) throws Exception {
		Log.debug("->maskAlarm(" + sessionId + "," + alarmId + "," + bMask + ")");
		
		boolean result = false;
		try {
			String url = URL + METHOD_MASK_ALARM;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("alarmId", String.valueOf(alarmId));
			client.AddParam("mask", String.valueOf(bMask));
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("maskAlarm return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
	
		Log.debug("<-maskAlarm return " + result);
		
		return result;
	}
	
	/**
	 * Not supported by the web gateway.
	 */
	@Override
	public Map<Integer, Boolean> maskAlarmList(int sessionId, Map<Integer, Boolean> alarmMaskMap) {
		// This always throws, so callers must use maskAlarm per alarm.
		throw new UnsupportedOperationException();
	}

	/**
	 * Add a comment to an alarm.
	 * @param sessionId A valid Alert session ID.
	 * @param alarmId The identifier of the alarm to comment.
	 * @param comment The comment that will be added.
	 * @return True if the alarm was commented. Throws an exception instead of returning false.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean commentAlarm(int sessionId, Integer alarmId, String comment) throws Exception {
		Log.debug("->commentAlarm(" + sessionId + "," + alarmId + "," + comment + ")");
		
		boolean result = false;
		try {
			String url = URL + METHOD_COMMENT_ALARM;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");

			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("alarmId", String.valueOf(alarmId));
			client.AddParam("comment", comment);
			
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("commentAlarm return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-commentAlarm return " + result);
		
		return result;
	}
	
	/**
	 * Create a special alarm type defined in AlarmType enum.
	 * @param deviceName The unique device identifier.
	 * @param alarmType The alarm type being passed.
	 * @param currentLocation The current location of the device.
	 * @param alarmDate The date being sent with the alarm.
	 * @return True if the alarm was created. Throws an exception instead of returning false.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean createAlarm(String deviceName, AlarmType alarmType, Location currentLocation, Calendar alarmDate) throws Exception {
		Log.debug("->createAlarm(" + deviceName + "," + alarmType + "," + currentLocation + "," + alarmDate + ")");
		
		boolean result = false;
		String url = URL + METHOD_CREATE_ALARM_MOBILE;
		RestClient client = new RestClient(url, _isSecure, _proxy);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		
		client.AddParam("alertServer", _alertName);
		client.AddParam("deviceNumber", String.valueOf(deviceName));
		client.AddParam("alarmType", String.valueOf(alarmType.getValue()));
		// The location is sent as a JSON string inside a single parameter. A null location is sent
		// as an empty string, and so is a null date.
		client.AddParam("location", currentLocation != null ? JsonUtils.toJson(currentLocation) : "");
		client.AddParam("alarmDate", alarmDate != null ? DateUtils.formatDate(alarmDate.getTime()) : "");
		client.Execute(RequestMethod.POST);
		if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
			// responseCode = 200
		{
			String responseText = client.getResponse();
			Log.debug(String.format("createAlarm return %s", responseText));
			
			if (responseText != null && !"".equals(responseText)) {
				result = Boolean.parseBoolean(responseText.trim());
			}
		} else {
			// This is the same Watchdog and 400 mapping as in createAlarmEx. This method has no
			// try/catch, so exceptions thrown by the RestClient or by analyzeError reach the
			// caller without being logged here.
			if (alarmType == AlarmType.Watchdog && client.getResponseCode() == 400) {
				throw new Exception(_context.getString(R.string.alert_version_too_old));
			}
			analyzeError(client.getResponseCode(), client.getResponse());
		}
		
		Log.debug("<-createAlarm return " + result);
		
		return result;
	}
	
	/**
	 * Create a special alarm type defined in AlarmType enum with a given message.
	 * If EX version is not supported on Aler Mobile gateway, method will calls createAlarm.
	 * @param deviceName The unique device identifier.
	 * @param alarmType The alarm type being passed.
	 * @param currentLocation The current location of the device.
	 * @param alarmDate The date being sent with the alarm.
	 * @param alarmMsg Alarm message 
	 * @return True if the alarm was created. Throws an exception instead of returning false.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean createAlarmEx(String deviceName, AlarmType alarmType, Location currentLocation, Calendar alarmDate, String alarmMsg) throws Exception {
		Log.debug("->createAlarmEx(" + deviceName + "," + alarmType + "," + currentLocation + "," + alarmDate + "," + alarmMsg + ")");
		
		boolean result = false;
		try {
			String url = URL + METHOD_CREATE_ALARM_MOBILE_EX;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("deviceNumber", String.valueOf(deviceName));
			// alarmType must not be null; getValue() is called on it before any request is made.
			// In createAlarmEx the resulting NullPointerException is not caught.
			client.AddParam("alarmType", String.valueOf(alarmType.getValue()));
			client.AddParam("location", currentLocation != null ? JsonUtils.toJson(currentLocation) : "");
			client.AddParam("alarmDate", alarmDate != null ? DateUtils.formatDate(alarmDate.getTime()) : "");
			client.AddParam("alarmMsg", String.valueOf(alarmMsg));
			client.Execute(RequestMethod.POST);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("createAlarmEx return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				// A 400 answer for a Watchdog alarm is turned into a localized version message
				// before analyzeError sees it. Any other type, or any other code, goes through
				// analyzeError as usual.
				if (alarmType == AlarmType.Watchdog && client.getResponseCode() == 400) {
					throw new Exception(_context.getString(R.string.alert_version_too_old));
				}
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch(Resources.NotFoundException ex) {
			// If EX function is not supported, tries to call the non EX function 
			Log.warn("Gateway doesn't support method createAlarmEx");
			result = createAlarm(deviceName, alarmType, currentLocation, alarmDate);
		}
		
		Log.debug("<-createAlarmEx return " + result);
		
		return result;
	}
	
	/**
	 * Reset a special alarm type defined in AlarmType enum.
	 * @param deviceName The unique device identifier.
	 * @param alarmType The alarm type being passed.
	 * @param alarmDate The date being sent with the reset.
	 * @return True if the alarm was reset, false if the gateway does not support reset.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean resetAlarm(String deviceName, AlarmType alarmType, Calendar alarmDate) throws Exception {
		Log.debug("->resetAlarm(" + deviceName + "," + alarmType + "," + alarmDate + ")");
		
		boolean result = false;
	
		String url = URL + METHOD_RESET_ALARM_MOBILE;
		RestClient client = new RestClient(url, _isSecure, _proxy);
		client.AddHeader("Accept", "application/json");
		client.AddHeader("Content-type", "application/json");
		
		client.AddParam("alertServer", _alertName);
		client.AddParam("deviceNumber", String.valueOf(deviceName));
		client.AddParam("alarmType", String.valueOf(alarmType.getValue()));
		client.AddParam("timeStamp", alarmDate != null ? DateUtils.formatDate(alarmDate.getTime()) : "");
		client.Execute(RequestMethod.PUT);
		if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
			// responseCode = 200
		{
			String responseText = client.getResponse();
			Log.debug(String.format("resetAlarm return %s", responseText));
			
			if (responseText != null && !"".equals(responseText)) {
				result = Boolean.parseBoolean(responseText.trim());
			}
		} else {
			// A 404 answer is logged and the method returns false instead of throwing. Callers
			// therefore cannot tell an unsupported reset apart from a gateway that answered false.
			// Every other non-200 code goes through analyzeError.
			if (client.getResponseCode() == 404) {
				Log.debug("Old version of Alert that doesnt support reset");
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		}
		
		Log.debug("<-resetAlarm return " + result);
		
		return result;
	}

	/**
	 * Gets a list of all alarm history matching optional filters.
	 * @param sessionId A valid Alert session ID.
	 * @param iStationId Station ID for which to return alarm history.
	 * @param iDataServerId DataServer ID for which to return alarm history.
	 * @param iTagGroupId TagGroup ID for which to return alarm history.
	 * @param iCallgroupId CallGroup ID for which to return alarm history.
	 * @param iUserId UserID for which to return alarm history.
	 * @param iOffset Number of alarms to skip.
	 * @param iLimit Maximum number of alarms to return.
	 * @param fromDate Date to begin return alarm history from.
	 * @param toDate Date to end return alarm history.
	 * @param sort Sort string.
	 * @param search Search string.
	 * @return A list of PagingCollection items.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public PagingCollection<AlarmHistory> getAlarmHistoryList(int sessionId, int iStationId, int iDataServerId, int iTagGroupId, int iCallgroupId, int iUserId, int iOffset, int iLimit, Calendar fromDate, Calendar toDate, String sort, String search) throws Exception {
		Log.debug("->getAlarmHistoryList(" + sessionId + ")");
		PagingCollection<AlarmHistory> result = new PagingCollection<AlarmHistory>();
		
		try {
			String url = URL + METHOD_GET_ALARM_HISTORIES;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("stationId", String.valueOf(iStationId));
			client.AddParam("dataServerId", String.valueOf(iDataServerId));
			client.AddParam("tagGroupId", String.valueOf(iTagGroupId));
			client.AddParam("callGroupId", String.valueOf(iCallgroupId));
			client.AddParam("userId", String.valueOf(iUserId));
			client.AddParam("offset", String.valueOf(iOffset));
			client.AddParam("limit", String.valueOf(iLimit));
			// Null dates, sort and search are each sent as empty strings. Offset and limit are
			// passed through unchanged.
			client.AddParam("from", fromDate != null ? DateUtils.formatDate(fromDate.getTime()) : "");
			client.AddParam("to", toDate != null ? DateUtils.formatDate(toDate.getTime()) : "");
			client.AddParam("sort", sort != null ? sort : "");
			client.AddParam("search", search != null ? search : "");
			
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getTagGroupList return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<PagingCollection<AlarmHistory>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getAlarmHistoryList return " + result);
		
		return result;
	}
	
	/**
	 * Gets a list of all top level tag groups.
	 * @param sessionId  Session identifying an active login.
	 * @return A list of TagGroup items.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public List<TagGroup> getTagGroupList(int sessionId) throws Exception {
		Log.debug("->getTagGroupList(" + sessionId + ")");
		
		List<TagGroup> result = new ArrayList<TagGroup>();
		try {
			String url = URL + METHOD_GET_TAG_GROUP_LIST;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getTagGroupList return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<ArrayList<TagGroup>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getTagGroupList return " + result);
		
		return result;
	}

	/**
	 * Gets a list of the tag groups under a parent tag group.
	 * @param sessionId Session identifying an active login.
	 * @param iTagGroupParentId Parent tag group from which to get sub tag groups.
	 * @return A list of TagGroup items.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public List<TagGroup> getTagGroupListFromParent(int sessionId, int iTagGroupParentId) throws Exception {
		Log.debug("->getTagGroupListFromParent(" + sessionId + "," + iTagGroupParentId + ")");
		
		List<TagGroup> result = new ArrayList<TagGroup>();
		try {
			String url = URL + METHOD_GET_TAG_GROUP_LIST_FROM_PARENT;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("tagGroupParentId", String.valueOf(iTagGroupParentId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getTagGroupListFromParent return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<ArrayList<TagGroup>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getTagGroupListFromParent return " + result);
		
		return result;
	}
	
	/**
	 * Gets a list of all tags from a tag group.
	 * @param sessionId Session identifying an active login.
	 * @param iTagGroupId Identifies the TagGroup from which to get the tags.
	 * @return A list of Tag items.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public List<Tag> getTagListForTagGroup(int sessionId, int iTagGroupId) throws Exception {
		Log.debug("->getTagListForTagGroup(" + sessionId + "," + iTagGroupId + ")");
		
		List<Tag> result = new ArrayList<Tag>();
		try {
			String url = URL + METHOD_GET_TAG_LIST_FOR_TAG_GROUP;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("tagGroupId", String.valueOf(iTagGroupId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getTagListForTagGroup return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<ArrayList<Tag>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getTagListForTagGroup return " + result);
		
		return result;
	}
	
	/**
	 * Returns the values of a list of tags.
	 * @param sessionId Session identifying and active login.
	 * @param tagIdArray A list of tag identifiers from which to get values.
	 * @return A value of each Tag.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Map<Integer, String> getTagValueList(int sessionId, List<Integer> tagIdArray) throws Exception {
		Log.debug("->getTagValueList(" + sessionId + "," + tagIdArray + ")");
		
		Map<Integer, String> result = new HashMap<Integer, String>();
		
		try {
			String url = URL + METHOD_GET_TAG_VALUE_LIST;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			// The tag IDs are sent as one JSON array string. For example, the list [1, 2, 3]
			// becomes "[1,2,3]". A null list makes the JSONArray constructor throw, and the
			// exception is logged and rethrown.
			client.AddParam("tagIdArray", new JSONArray(tagIdArray).toString());
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getTagValueList return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					// The response is a JSON list of key/value pairs, not a JSON object, and it is
					// copied into a map. If a key appears twice, the later pair wins. An empty
					// body or a null list yields an empty map.
					Type type = new TypeToken<List<KeyValuePair<Integer, String>>>(){}.getType();
					List<KeyValuePair<Integer, String>> tagList = JsonUtils.fromJson(responseText.trim(), type);

					if (tagList != null) {
						for (KeyValuePair<Integer, String> item : tagList) {
							result.put(item.getKey(), item.getValue());
						}
					}
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getTagValueList return " + result);
		
		return result;
	}

	/**
	 * Sets the values of a list of tags.
	 * @param sessionId Session identifying and active login.
	 * @param tagValueArray A map of tag identifiers to tag values.
	 * @return A value of each Tag.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Map<Integer, String> setTagValueList(int sessionId, Map<Integer, String> tagValueArray) throws Exception {
		Log.debug("->setTagValueList(" + sessionId + "," + tagValueArray + ")");
		
		Map<Integer, String> result = new HashMap<Integer, String>();
		
		try {
			String url = URL + METHOD_SET_TAG_VALUE_LIST;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			
			// The map is sent as a JSON list of key/value pairs in the map's iteration order. A
			// null tagValueArray throws before any request is made.
			final List<KeyValuePair<Integer, String>> tagList = new ArrayList<KeyValuePair<Integer, String>>();
			for (Map.Entry<Integer, String> entry : tagValueArray.entrySet()) {
			    KeyValuePair<Integer, String> item = new KeyValuePair<Integer, String>(entry.getKey(), entry.getValue());
			    tagList.add(item);
			}
			
			client.AddParam("tagIdToValueMap", JsonUtils.toJson(tagList));
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("setTagValueList return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<List<KeyValuePair<Integer, String>>>(){}.getType();
					List<KeyValuePair<Integer, String>> tagListResult = JsonUtils.fromJson(responseText.trim(), type);

					if (tagListResult != null) {
						for (KeyValuePair<Integer, String> item : tagListResult) {
							result.put(item.getKey(), item.getValue());
						}
					}
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-setTagValueList return " + result);
		
		return result;
	}

	/**
	 * Retrieve list of possible   status that can be applied to users.
	 * @param sessionId Session identifying and active login.
	 * @return List of possible UserStatus items.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public List<UserStatus> getUserStatusList(int sessionId) throws Exception {
		Log.debug("->getUserStatusList(" + sessionId + ")");
		
		List<UserStatus> result = new ArrayList<UserStatus>();
		
		try {
			String url = URL + METHOD_GET_USER_STATUS_LIST;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getUserStatusList return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<ArrayList<UserStatus>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getUserStatusList return " + result);
		
		return result;
	}
	
	/**
	 * Retrieve the  status assigned to the current Alert user.
	 * @param sessionId Session identifying and active login.
	 * @return The UserStatus Id for the currently logged in user.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public int getUserStatusFromUser(int sessionId) throws Exception {
		Log.debug("->getUserStatusFromUser(" + sessionId + ")");
		
		int result = 0;
		
		try {
			String url = URL + METHOD_GET_USER_STATUS_ID;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getUserStatusFromUser return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					// An empty body gives 0. A non-numeric body throws NumberFormatException,
					// which is logged and rethrown.
					result = Integer.parseInt(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getUserStatusFromUser return " + result);
		
		return result;
	}

	/**
	 * Sets the  status for the currently logged in user.
	 * @param sessionId Session identifying and active login.
	 * @param userStatusId UserStatus ID to assign to user.
	 * @return Result from the set operation.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean setUserStatusToUser(int sessionId, int userStatusId) throws Exception {
		Log.debug("->setUserStatusToUser(" + sessionId + "," + userStatusId + ")");
		
		boolean result = false;
		try {
			String url = URL + METHOD_SET_USER_STATUS;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("statusId", String.valueOf(userStatusId));
			client.Execute(RequestMethod.PUT);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("setUserStatusToUser return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-setUserStatusToUser return " + result);
		
		return result;
	}
	
	/**
	 * Retrieve all patrols in the patrol database.
	 * @param sessionId Session identifying and active login.
	 * @return List of patrol configuration information.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public List<Patrol> getPatrolList(int sessionId) throws Exception {
		Log.debug("->getPatrolList(" + sessionId + ")");
		
		List<Patrol> result = new ArrayList<Patrol>();
		try {
			String url = URL + METHOD_GET_PATROL_LIST;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
					// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getPatrolList return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					Type type = new TypeToken<ArrayList<Patrol>>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getPatrolList return " + result);
		
		return result;
	}

	/**
	 * Get details of a single patrol entry in the patrol configuration.
	 * @param sessionId Session identifying and active login.
	 * @param patrolId Patrol Id used to identify details of a patrol.
	 * @return Detailed patrol configuration information.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public Patrol getPatrol(int sessionId, int patrolId) throws Exception {
		Log.debug("->getPatrol(" + sessionId + ")");
		
		Patrol result = null;
		try {
			String url = URL + METHOD_GET_PATROL;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("patrolId", String.valueOf(patrolId));
			client.Execute(RequestMethod.GET);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("getPatrol return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					// A TypeToken of a non-generic class is equivalent to passing Patrol.class to
					// Gson.
					Type type = new TypeToken<Patrol>(){}.getType();
					result = JsonUtils.fromJson(responseText.trim(), type);
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-getPatrol return " + result);
		
		return result;
	}
	
	/**
	 * Execute a pre-defined command on the data server.
	 * @param sessionId Session identifying and active login.
	 * @param cmdName Pre-defined command name to execute on the server.
	 * @return Identifies if the command was executed or not.
	 * @throws Exception Throws an exception when an error occurs during the process.
	 */
	@Override
	public boolean executeCommand(int sessionId, String cmdName) throws Exception {
		Log.debug("->executeCommand(" + sessionId + "," + cmdName + ")");
		
		boolean result = false;
		try {
			String url = URL + METHOD_EXECUTE_COMMAND;
			RestClient client = new RestClient(url, _isSecure, _proxy);
			client.AddHeader("Accept", "application/json");
			client.AddHeader("Content-type", "application/json");
			
			client.AddParam("alertServer", _alertName);
			client.AddParam("sessionId", String.valueOf(sessionId));
			client.AddParam("cmdName", cmdName);
			client.Execute(RequestMethod.POST);
			if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
				// responseCode = 200
			{
				String responseText = client.getResponse();
				Log.debug(String.format("executeCommand return %s", responseText));
				
				if (responseText != null && !"".equals(responseText)) {
					result = Boolean.parseBoolean(responseText.trim());
				}
			} else {
				analyzeError(client.getResponseCode(), client.getResponse());
			}
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		
		Log.debug("<-executeCommand return " + result);
		
		return result;
	}
	
	/**
	 * Called by FirebaseListenerService when a new token arrives. It shares the stored-value
	 * comparison in notifyTokenChanged with the initial token fetch.
	 */
	@Override
	public void onTokenChanged(String token) {
		Log.info("->onTokenChanged(" + token + ")");
		
		notifyTokenChanged(token);
		
		Log.info("<-onTokenChanged");
	}

	/**
	 * Dispatches a Firebase data message to _onAlertClientListener. Messages addressed to another
	 * gateway or alert server are logged and dropped.
	 */
	@Override
	public void onMessageReceived(Map<String, String> data) {		
		Log.info("->onMessageReceived(" + data + ")");

		if (data != null) {
			try {
				// Verify Gateway Name
				String gatewayName = data.get("g");
				Log.debug("gatewayName: " + gatewayName);
				
				// A message with no gateway name, or an empty one, skips both the gateway and the
				// alert-name checks and is dispatched straight away. "ME" is checked before "AE",
				// so a map holding both keys produces only a service message.
				if (gatewayName == null || "".equals(gatewayName)) {
					String serviceMessage = data.get("ME");
					if (serviceMessage != null && !"".equals(serviceMessage)) {
						ServiceMessage ad = JsonUtils.fromJson(serviceMessage, ServiceMessage.class);
						if (_onAlertClientListener != null) {
							_onAlertClientListener.onServiceMessage(this, ad);
						}
					} else {
						String alarmData = data.get("AE");
						if (alarmData != null && !"".equals(alarmData)) {
							Alarm ad = JsonUtils.fromJson(alarmData, Alarm.class);
							if (_onAlertClientListener != null) {
								_onAlertClientListener.onAlarm(this, ad);
							}
						}
					}
				} else {
					String alertName = data.get("n");
					Log.debug("alertName: " + alertName);

					boolean bFound = true;
					// An addressed message is accepted only when the local gateway name is set and
					// either equals the incoming name exactly or both names contain "PMI". For
					// example, local "PMI-A" and incoming "PMI-B" match, while "GW1" and "GW2" do
					// not. A null _gatewayName rejects every message that carries a gateway name,
					// so setGatewayName must run before such pushes arrive.
					if (_gatewayName == null || 
						(!_gatewayName.equals(gatewayName) && 
						(!(_gatewayName.contains("PMI") && gatewayName.contains("PMI")))))
					{
						bFound = false;
					}

					// Verify AlertName
					if (bFound) {
						// The alert name must also match exactly, and it is compared only after
						// the gateway check passed. A null _alertName rejects the message, as does
						// a missing "n" entry, because equals(null) is false.
						if (_alertName == null || !_alertName.equals(alertName)) {
							bFound = false;
						}
					}

					if (bFound) {
						String message = data.get("d");
						// The whole data map is logged here, not just the "d" entry.
						Log.debug("data: " + data);
					
						try {
							// The "d" entry is parsed as a JSON object. JSONException is caught
							// here and only logged, while any other exception reaches the outer
							// catch. Either way a malformed push never leaves this method.
							JSONObject jObject = new JSONObject(message);
							// Only the first key found, in the order ME, AE, AR, AA, IA, IE, IR,
							// EE, ER, is dispatched. A payload holding several of these keys
							// therefore raises one callback, and the others are ignored.
							if (jObject.has("ME")) {
								Log.info("Message Event");
								
								// The value is serialized back to text with toString and parsed
								// again with JsonUtils into the entity class. Any listener
								// callback is skipped when _onAlertClientListener is null, but the
								// parse still runs and can still throw.
								Object obj = jObject.get("ME");
								if (obj != null) {
									ServiceMessage sm = JsonUtils.fromJson(obj.toString(), ServiceMessage.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onServiceMessage(this, sm);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("AE")) {
								Log.info("Alarm Event");
								
								Object obj = jObject.get("AE");
								if (obj != null) {
									Alarm ae = JsonUtils.fromJson(obj.toString(), Alarm.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlarm(this, ae);
									}
								} else {
									Log.warn("obj is null");
								} 
							} else if (jObject.has("AR")) {
								Log.info("Alarm Reset");
								
								Object obj = jObject.get("AR");
								if (obj != null) {
									Alarm ae = JsonUtils.fromJson(obj.toString(), Alarm.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlarmReset(this, ae);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("AA")) {
								Log.info("Alarm Ack");
								
								Object obj = jObject.get("AA");
								if (obj != null) {
									Alarm ae = JsonUtils.fromJson(obj.toString(), Alarm.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlarmAck(this, ae);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("IA")) {
								Log.info("Information Alarm Ack");
								
								Object obj = jObject.get("IA");
								if (obj != null) {
									Alarm ae = JsonUtils.fromJson(obj.toString(), Alarm.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlarmInformationAck(this, ae);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("IE")) {
								Log.info("Information Alarm Event");
								
								Object obj = jObject.get("IE");
								if (obj != null) {
									Alarm ae = JsonUtils.fromJson(obj.toString(), Alarm.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlarmInformation(this, ae);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("IR")) {
								Log.info("Information Alarm Reset");
								
								Object obj = jObject.get("IR");
								if (obj != null) {
									Alarm ae = JsonUtils.fromJson(obj.toString(), Alarm.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlarmInformationReset(this, ae);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("EE")) {
								Log.info("Event Event");
								
								Object obj = jObject.get("EE");
								if (obj != null) {
									AlertEvent ee = JsonUtils.fromJson(obj.toString(), AlertEvent.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlertEvent(this, ee);
									}
								} else {
									Log.warn("obj is null");
								}
							} else if (jObject.has("ER")) {
								Log.info("Event Reset");
								
								Object obj = jObject.get("ER");
								if (obj != null) {
									AlertEvent ee = JsonUtils.fromJson(obj.toString(), AlertEvent.class);
									if (_onAlertClientListener != null) {
										_onAlertClientListener.onAlertEventReset(this, ee);
									}
								} else {
									Log.warn("obj is null");
								}
							} else {
								Log.warn("Message type unknown");
							}
						} catch (JSONException ex) {
							Log.error(ex);
						}
					} else {
						// Logs the local names so a rejected message can be matched against them.
						Log.warn("_gatewayName: " + _gatewayName + ", _alertName: " + _alertName);
					}
				}
			} catch (Exception ex) {
				Log.error(ex);
			}
		}

		Log.info("<-onMessageReceived");
	}

}
