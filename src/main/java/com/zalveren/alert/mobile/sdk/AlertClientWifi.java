/*
 * Talks to an alert server over HTTP(S) REST and listens for the server's UDP push messages.
 * initialize builds the base URL from the inherited address, port and secure flag, starts the
 * shared UdpReceiver if it is not yet running, and registers this object as a command listener;
 * uninitialize undoes that and stops the receiver when the static instance count returns to zero.
 * Each request method builds a fresh RestClient on URL plus a method name, sends JSON headers and
 * string parameters, and on status 200 parses the trimmed body; any other status goes to
 * analyzeError. Incoming UDP commands are filtered by sender and dispatched by prefix.
 */
package com.zalveren.alert.mobile.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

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
import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;
import com.zalveren.alert.mobile.sdk.helpers.Cryptography;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;
import com.zalveren.alert.mobile.sdk.helpers.IpAddressUtils;
import com.zalveren.alert.mobile.sdk.helpers.JsonUtils;
import com.zalveren.alert.mobile.sdk.helpers.KeyValuePair;
import com.zalveren.alert.mobile.sdk.helpers.RequestMethod;
import com.zalveren.alert.mobile.sdk.helpers.RestClient;
import com.zalveren.alert.mobile.sdk.interfaces.WifiConnectionListener;
import com.zalveren.alert.mobile.sdk.receivers.UdpReceiver;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Type;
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

/**
 * Implements OnCommandListener so the UdpReceiver singleton can call onCommand. Because the logger
 * and the instance counter are static, they are not part of the serialized state; only instance
 * fields are.
 */
public class AlertClientWifi extends AlertClient implements UdpReceiver.OnCommandListener, Serializable{
	private static final long serialVersionUID = 1L;
	private final static Logger Log = LogManager.getLogger(AlertClientWifi.class);
	/**
	 * Shared by all instances. Each initialize increments it and each uninitialize decrements it,
	 * so the UdpReceiver singleton is shut down only by the client whose uninitialize brings the
	 * count back to zero.
	 */
	private static int NbInstanceOfWifiServer = 0;

	/**
	 * Base REST endpoint ending in a slash, assigned only in initialize. Every request appends a
	 * METHOD_ constant to it, so initialize must run before any request method.
	 */
	private String URL;

	/**
	 * Optional. When set, onCommand notifies it once for each accepted UDP packet, before the
	 * command text is parsed; when null, no notification happens.
	 */
	private WifiConnectionListener _WifiConnectionListener;
	/**
	 * Replaces any previous listener; passing null turns the notification off.
	 */
	public void setOnWifiConnectionListener(WifiConnectionListener pWifiConnectionListener)
	{
        _WifiConnectionListener = pWifiConnectionListener;
	}
	
	/**
	 * Only forwards to AlertClient; the URL is not built here but in initialize.
	 */
	public AlertClientWifi(Context pContext, String pAddress, int pPort, boolean pIsSecure, Proxy pProxy)
	{
		super(pContext, pAddress, pPort, pIsSecure,  pProxy);
	}

	/**
	 * Only delegates to AlertClient.finalize and does not call uninitialize, so listener removal
	 * and the instance count depend on an explicit uninitialize call.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	private static final String METHOD_REGISTER_DEVICE = "RegisterDevice";
	private static final String METHOD_OPEN_SESSION = "OpenSession";
	private static final String METHOD_OPEN_SESSION_EX = "OpenSessionEx";
	private static final String METHOD_CLOSE_SESSION = "CloseSession";
	private static final String METHOD_ACK_CALL = "AckCall";
	private static final String METHOD_GET_ALARM = "GetAlarm";
	private static final String METHOD_MASK_ALARM = "MaskAlarm";
	private static final String METHOD_SET_ALARM = "SetAlarm";
	private static final String METHOD_COMMENT_ALARM = "CommentAlarm";
	private static final String METHOD_ACK_ALARM = "AckAlarm";
	private static final String METHOD_CREATE_ALARM_MOBILE = "CreateAlarmMobile";
	private static final String METHOD_CREATE_ALARM_MOBILE_EX = "CreateAlarmMobileEx";
	private static final String METHOD_RESET_ALARM_MOBILE = "ResetAlarmMobile";
	private static final String METHOD_GET_ALARM_HISTORIES = "GetAlarmHistories";
	private static final String METHOD_GET_PATROL_LIST = "GetPatrolList";
	private static final String METHOD_GET_USER_STATUS_LIST = "GetUserStatusList";
	private static final String METHOD_GET_USER_STATUS_ID = "GetUserStatusId";
	private static final String METHOD_SET_USER_STATUS = "SetUserStatus";
	private static final String METHOD_GET_TAG_VALUE_LIST = "GetTagValueList";
	private static final String METHOD_SET_TAG_VALUE_LIST = "SetTagValueList";
	private static final String METHOD_GET_TAG_LIST_FOR_TAG_GROUP = "GetTagListForTagGroup";
	private static final String METHOD_GET_TAG_GROUP_LIST = "GetTagGroupList";
	private static final String METHOD_GET_TAG_GROUP_LIST_FROM_PARENT = "GetTagGroupListFromParent";
	private static final String METHOD_GET_ALARM_LIST = "GetAlarmList";
	private static final String METHOD_EXECUTE_COMMAND = "ExecuteCommand";
	
	/**
	 * Opens a session through OpenSessionEx, sending the password encrypted by
	 * Cryptography.aesEncrypt keyed with the login. Returns null when the server answers 200 with
	 * an empty body. A non-200 status goes to analyzeError, and any exception is logged and
	 * rethrown unchanged so openSession can decide whether to fall back.
	 */
	private Session openSessionAES(String pDomain, String pLogin, String pPassword) throws Exception
    {
		Log.debug("->openSessionAES(" + pDomain + "," + pLogin + "," + "***" +")" );
		Session wReturn = null;
		try
		{
			String wActionURL = URL + METHOD_OPEN_SESSION_EX;
			// A new RestClient is created on every call, so no headers or parameters carry over
			// from one request to the next.
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);
		
			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");
		
			//Build the params
			wRestClient.AddParam("login", String.format("%s\t%s",pLogin, pDomain));
			wRestClient.AddParam("password", Cryptography.aesEncrypt(pPassword, pLogin));
			// Sent empty; the request carries no station name.
			wRestClient.AddParam("stationName", "");
		
			//Execute ws
			wRestClient.Execute(RequestMethod.POST);

			// Only 200 counts as success; any other status, including other 2xx codes, is handed
			// to analyzeError.
			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("openSession return %s", wRestClient.getResponse()));

				// A null or empty body leaves wReturn null instead of failing; trim removes
				// surrounding whitespace before JSON parsing.
				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), Session.class);
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (LoginException loginE)
		{
            // LoginException is caught before the generic branch so it is logged as a warning
            // rather than an error; both branches rethrow the same exception object.
            Log.warn(loginE);
			throw loginE;
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-openSessionAES return " + wReturn);
		return wReturn;
	}
	
	/**
	 * Same request as openSessionAES but against OpenSession, with the password hashed by
	 * Cryptography.md5Alert. It is reached only from openSession's fallback path.
	 */
	private Session openSessionMD5(String pDomain, String pLogin, String pPassword) throws Exception
    {
		Log.debug("->openSessionMD5(" + pDomain + "," + pLogin + "," + "***" +")" );
		Session wReturn = null;
		try
		{
			String wActionURL = URL + METHOD_OPEN_SESSION;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);
		
			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");
		
			//Build the params
			wRestClient.AddParam("login", String.format("%s\t%s",pLogin, pDomain));
			// Unlike the AES variant, the login is not passed in, so the value sent depends on the
			// password alone.
			wRestClient.AddParam("password", Cryptography.md5Alert(pPassword));
			wRestClient.AddParam("stationName", "");
		
			//Execute ws
			wRestClient.Execute(RequestMethod.POST);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("openSession return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), Session.class);
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (LoginException loginE)
		{
            Log.warn(loginE);
			throw loginE;
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-openSessionMD5 return " + wReturn);
		return wReturn;
	}

	
	/**
	 * Prepares this client for use: builds URL, counts the instance and attaches it to the
	 * UdpReceiver singleton. Every exception is logged and swallowed, so a failure here leaves the
	 * client partly initialized without telling the caller.
	 */
	@Override
	public void initialize()
	{
		Log.debug("->initialize()");
		try
		{
			if(_isSecure)
				URL = "https://" + _address + ":" + _port + "/AlertMobileServiceREST/";
			else
				URL = "http://" + _address + ":" + _port + "/AlertMobileServiceREST/";
					
			//Logger
            Log.info(URL);
			//Count number of instance
			NbInstanceOfWifiServer++;
			// The counter is raised before this check so that uninitialize's matching decrement
			// balances it. Only a client that finds the receiver not yet initialized, and has a
			// context, starts it; later clients reuse the running receiver and its port.
			if(!UdpReceiver.getInstance().isInitialized() && _context != null)
			{
				// The port comes from the default shared preferences, under the key whose name is
				// read from R.string.listening_wifi_port. It falls back to "8500" when the key is
				// absent, and the next check also maps an empty stored value to 8500.
				String wWifiPort = PreferenceManager.getDefaultSharedPreferences(_context).getString(_context.getResources().getString(R.string.listening_wifi_port), "8500");
				if("".equals(wWifiPort))
					wWifiPort = "8500";
				// A non-numeric preference makes Integer.parseInt throw NumberFormatException. The
				// catch below logs it, and the listener registration that follows is then skipped
				// for this client.
				int portWifi  = Integer.parseInt(wWifiPort);
				UdpReceiver.getInstance().initialize(_context, portWifi);
			}
			// Registered even when the receiver was already running, so every initialized client
			// receives each UDP command and filters it by sender in onCommand.
			UdpReceiver.getInstance().addOnCommandListener(this);
		}
		catch (Exception e)
		{
            Log.error(e);
		}
		Log.debug("<-initialize");
	}

	/**
	 * Reverses initialize: detaches from the receiver, lowers the shared count, and stops the
	 * receiver once no client remains. Exceptions are logged and swallowed.
	 */
	@Override
	public void uninitialize()
	{
		Log.debug("->uninitialize()");
		try 
		{
			// Removed before the count check, so this object gets no further onCommand calls even
			// while other clients keep the receiver running.
			UdpReceiver.getInstance().removeOnCommandListener(this);
			// Each call lowers the count by one, and only the call that brings it exactly to zero
			// stops the receiver. For example, with two clients initialized, the first
			// uninitialize leaves 1 and the receiver keeps running; the second leaves 0 and stops
			// it.
			NbInstanceOfWifiServer--;
			//If it's the last instance we stop the UdpReceiver
			if(NbInstanceOfWifiServer == 0 && UdpReceiver.getInstance().isInitialized())
				UdpReceiver.getInstance().uninitialize();
		} 
		catch (Exception e) 
		{
            Log.error(e);
		} 
		Log.debug("<-uninitialize");
	}
	
	/**
	 * Tries the AES login first and retries with MD5 only when that attempt throws
	 * Resources.NotFoundException. Any other failure, including a LoginException from the AES
	 * attempt, is rethrown without a retry.
	 */
	@Override
	public Session openSession(String pDomain, String pLogin, String pPassword) throws Exception
	{
		Log.debug("->openSession(" + pDomain + "," + pLogin + "," + "***" +")" );

		Session wReturn = null;
		try
		{
			wReturn = openSessionAES(pDomain, pLogin, pPassword);
		} 
		catch (Resources.NotFoundException e)
		{
			//Server without AES support: fall back to MD5
			try
			{
				// Exceptions from the MD5 attempt are logged and rethrown to the caller; there is
				// no third attempt.
				wReturn = openSessionMD5(pDomain, pLogin, pPassword);
			}
			catch (LoginException loginE)
			{
                Log.warn(loginE);
				throw loginE;
			}
			catch (Exception ex)
			{
                Log.error(ex);
				throw ex;
			}
		}
		catch (LoginException loginE)
		{
            Log.warn(loginE);
			throw loginE;
		}
		catch (Exception e) 
		{
            // Any other exception, such as a network or parse failure during the AES attempt, ends
            // openSession without trying MD5.
            Log.error(e);
			throw e;
		}
		
		Log.debug("<-openSession return " + wReturn);
		return wReturn;
	}

	/**
	 * Closes the session with a PUT and ignores the body on success. A non-200 status is passed to
	 * analyzeError, and the method returns normally afterwards unless analyzeError throws.
	 */
	@Override
	public void closeSession(int pSessionId) throws Exception
	{
		Log.debug("->closeSession()");
		try
		{
			String wActionURL = URL + METHOD_CLOSE_SESSION;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));

			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() != 200)
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-closeSession");
	}

	/**
	 * Registers the device number and address with the server and returns the server's boolean
	 * answer. FileNotFoundException and UnsupportedOperationException are both replaced by a new
	 * Exception carrying the alert_bad_driver_type text; the original exception is only logged,
	 * not attached as the cause. Other exceptions are rethrown unchanged.
	 */
	@Override
	public boolean registerDevice(String pDeviceNumber, String pDeviceAddress) throws Exception
	{
		Log.debug(String.format("->registerDevice(%s, %s)", pDeviceNumber, pDeviceAddress));

		boolean wReturn = false;
		try 
		{
			String wActionURL = URL + METHOD_REGISTER_DEVICE;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);
		
			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");
		
			//Build the params
			wRestClient.AddParam("deviceNumber", pDeviceNumber);
			wRestClient.AddParam("deviceAddress", pDeviceAddress);
		
			//Execute ws
			wRestClient.Execute(RequestMethod.POST);
		
			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("registerDevice return %s", wRestClient.getResponse()));

				// Boolean.parseBoolean returns true only for "true" in any letter case, so a body
				// such as "1" or "OK" yields false rather than an error.
				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}
		}
		catch (FileNotFoundException e) 
		{
            Log.warn(e);
			// Reads the message through _context, so the context must be set for this path to
			// produce its message.
			throw new Exception(_context.getResources().getString(R.string.alert_bad_driver_type));
		}
		catch (UnsupportedOperationException e) 
		{
            Log.warn(e);
			throw new Exception(_context.getResources().getString(R.string.alert_bad_driver_type));
		} 
		catch (Exception e) 
		{
            Log.error(e);
			throw e;
		}
		Log.debug("<-registerDevice return " + wReturn);
		return wReturn;
	}

	/**
	 * Sets or clears the acknowledgement of a call for a device with a PUT. The flag is sent as
	 * the text "true" or "false" under bAck, and the reply is parsed to a boolean as in
	 * registerDevice.
	 */
	@Override
	public boolean ackCall(String pDeviceNumber, boolean pAckCallFlag) throws Exception
	{
		Log.debug("->ackCall(" + pDeviceNumber + "," + pAckCallFlag +")" );
		boolean wReturn = false;
		try
		{
			String wActionURL = URL + METHOD_ACK_CALL;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("deviceNumber", pDeviceNumber);
			wRestClient.AddParam("bAck", String.valueOf(pAckCallFlag));

			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("ackCall return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-ackCall return " + wReturn);
		return wReturn;
	}

	/**
	 * Fetches one alarm by id with a GET; returns null when the 200 body is empty.
	 */
	@Override
	public Alarm getAlarm(int pSessionId, int pAlarmId) throws Exception
	{
		Log.debug("->getAlarm(" + pSessionId + "," + pAlarmId +")" );
		Alarm wReturn = null;
		try
		{
			String wActionURL = URL + METHOD_GET_ALARM;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("alarmId", String.valueOf(pAlarmId));

			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getAlarm return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), Alarm.class);
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Returns the session's alarms, with inactiveMasked sent as "true" or "false". wReturn starts
	 * as an empty list, so an empty 200 body yields an empty list rather than null.
	 */
	@Override
	public List<Alarm> getAlarmList(int pSessionId, boolean pInactiveMasked) throws Exception
	{
		Log.debug("->getAlarmList(" + pSessionId + "," + pInactiveMasked +")" );
		List<Alarm> wReturn = new ArrayList<>();
		try
		{
			String wActionURL = URL + METHOD_GET_ALARM_LIST;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("inactiveMasked", String.valueOf(pInactiveMasked));

			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getPagingCollection return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					// The anonymous TypeToken subclass keeps the generic element type that erasure
					// would otherwise drop, so the parser can build Alarm elements; a raw
					// ArrayList class would not carry that type.
					Type listType = new TypeToken<ArrayList<Alarm>>() {}.getType(); 
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getAlarmList return " + wReturn);
		return wReturn;
	}

	/**
	 * Acknowledges one alarm and returns the alarm as the server reports it afterwards, or null
	 * for an empty body. pAlarmId is an Integer, so a null id is sent as the text "null".
	 */
	@Override
	public Alarm ackAlarm(int pSessionId, Integer pAlarmId) throws Exception
	{
		Log.debug("->ackAlarm(" + pSessionId + "," + pAlarmId +")" );
		Alarm wReturn = null;
		try
		{
			String wActionURL = URL + METHOD_ACK_ALARM;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("alarmId", String.valueOf(pAlarmId));

			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("ackAlarm return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), Alarm.class);
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-ackAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Always throws UnsupportedOperationException, so alarms can be acknowledged only one at a
	 * time through ackAlarm.
	 */
	@Override
	public Map<Integer, Alarm> ackAlarmList(int pSessionId, List<Integer> pAlarmIds)
	{
		//Not implemented
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets an alarm's value, state and time stamp with a PUT and returns the updated alarm. A null
	 * date is sent as an empty timeStamp, and the state is sent as String.valueOf of the enum,
	 * which is its toString text or "null".
	 */
	@Override
	public Alarm setAlarm(int pSessionId, int pAlarmId, String pAlarmValue, AlarmState pAlarmState, Calendar pAlarmDate) throws Exception
	{
		Log.debug("->setAlarm(" + pSessionId + "," + pAlarmId + "," + pAlarmValue + "," + pAlarmState + "," + pAlarmDate +")" );
		Alarm wReturn = null;
		try
		{
			String wActionURL = URL + METHOD_SET_ALARM;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("alarmId", String.valueOf(pAlarmId));
			wRestClient.AddParam("value", pAlarmValue);
			wRestClient.AddParam("state", String.valueOf(pAlarmState));
			wRestClient.AddParam("timeStamp", pAlarmDate != null ? DateUtils.formatDate(pAlarmDate.getTime()) : "");

			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("setAlarm return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), Alarm.class);
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-setAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Masks or unmasks one alarm and returns the server's boolean, or false on an empty body.
	 */
	@Override
	public boolean maskAlarm(int pSessionId, Integer pAlarmId, boolean pMaskFlag) throws Exception
	{
		Log.debug("->maskAlarm(" + pSessionId + "," + pAlarmId + "," + pMaskFlag +")" );
		boolean wReturn = false;
		try
		{
			String wActionURL = URL + METHOD_MASK_ALARM;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("alarmId", String.valueOf(pAlarmId));
			wRestClient.AddParam("mask", String.valueOf(pMaskFlag));

			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("maskAlarm return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-maskAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Always throws; the declared UnsupportedOperationException is the only outcome.
	 */
	@Override
	public Map<Integer, Boolean> maskAlarmList(int pSessionId, Map<Integer, Boolean> pAlarms) throws UnsupportedOperationException
	{
		//Not implemented
		throw new UnsupportedOperationException();
	}

	/**
	 * Attaches a comment to an alarm. pComment is passed to AddParam exactly as given, including
	 * when it is null.
	 */
	@Override
	public boolean commentAlarm(int pSessionId, Integer pAlarmId, String pComment) throws Exception
	{
		Log.debug("->commentAlarm(" + pSessionId + "," + pAlarmId + "," + pComment +")" );
		boolean wReturn = false;
		try
		{
			String wActionURL = URL + METHOD_COMMENT_ALARM;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("alarmId", String.valueOf(pAlarmId));
			wRestClient.AddParam("comment", pComment);

			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("commentAlarm return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-commentAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Raises an alarm from the device with a POST to CreateAlarmMobile. It has no try block, so
	 * exceptions reach the caller without being logged here. A Watchdog request answered with 400
	 * is reported as the alert_version_too_old message instead of going through analyzeError.
	 */
	@Override
	public boolean createAlarm(String pDeviceNumber, AlarmType pAlarmType, Location pLocation, Calendar pDate) throws Exception
	{
		Log.debug("->createAlarm(" + pDeviceNumber + "," + pAlarmType + "," + pLocation + "," + pDate +")" );
		boolean wReturn = false;

		String wActionURL = URL + METHOD_CREATE_ALARM_MOBILE;
		RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);
	
		//Build the headers
		wRestClient.AddHeader("Accept", "application/json");
		wRestClient.AddHeader("Content-type", "application/json");

		//Build the params
		wRestClient.AddParam("deviceNumber", String.valueOf(pDeviceNumber));
		// pAlarmType must be non-null because getValue is called on it; the numeric value is sent,
		// not the enum name.
		wRestClient.AddParam("alarmType", String.valueOf(pAlarmType.getValue()));
		// The location is embedded as a JSON string inside this one parameter, or sent empty when
		// absent.
		wRestClient.AddParam("location", pLocation != null ? JsonUtils.toJson(pLocation) : "");
		wRestClient.AddParam("alarmDate", pDate != null ? DateUtils.formatDate(pDate.getTime()) : "");

		//Execute ws
		wRestClient.Execute(RequestMethod.POST);
		if(wRestClient.getResponseCode() == 200)
		{
            Log.debug(String.format("createAlarm return %s", wRestClient.getResponse()));

			if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
		}
		else
        {
            // For example, Watchdog with status 400 throws the version message, while Watchdog
            // with 500, or any other type with 400, goes to analyzeError.
            if (pAlarmType == AlarmType.Watchdog && wRestClient.getResponseCode() == 400) {
                throw new Exception(_context.getString(R.string.alert_version_too_old));
            } else {
                //Analyse error
                analyzeError(wRestClient.getResponseCode(), wRestClient.getResponse());
            }
        }
		Log.debug("<-createAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Same as createAlarm plus a free-text message, sent to CreateAlarmMobileEx. When
	 * Resources.NotFoundException is thrown inside the try, it retries once through createAlarm
	 * and drops pAlarmMsg; other exceptions propagate without being logged here.
	 */
	@Override
	public boolean createAlarmEx(String pDeviceNumber, AlarmType pAlarmType, Location pLocation, Calendar pDate, String pAlarmMsg) throws Exception
	{
		Log.debug("->createAlarm(" + pDeviceNumber + "," + pAlarmType + "," + pLocation + "," + pDate + "," + pAlarmMsg +")" );
		boolean wReturn = false;
		try
		{
			String wActionURL = URL + METHOD_CREATE_ALARM_MOBILE_EX;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);
		
			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");
		
			//Build the params
			wRestClient.AddParam("deviceNumber", String.valueOf(pDeviceNumber));
			wRestClient.AddParam("alarmType", String.valueOf(pAlarmType.getValue()));
			wRestClient.AddParam("location", pLocation != null ? JsonUtils.toJson(pLocation) : "");
			wRestClient.AddParam("alarmDate", pDate != null ? DateUtils.formatDate(pDate.getTime()) : "");
			// String.valueOf turns a null message into the text "null" rather than an empty value.
			wRestClient.AddParam("alarmMsg", String.valueOf(pAlarmMsg));
		
			//Execute ws
			wRestClient.Execute(RequestMethod.POST);
			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("createAlarm return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
                if (pAlarmType == AlarmType.Watchdog && wRestClient.getResponseCode() == 400) {
                    throw new Exception(_context.getString(R.string.alert_version_too_old));
                } else {
                    //Analyse error
                    analyzeError(wRestClient.getResponseCode(), wRestClient.getResponse());
                }
			}
		}
		catch (Resources.NotFoundException e)
		{
			// Exceptions from the createAlarm fallback are not caught here and go straight to the
			// caller.
			Log.warn("Alert doesn't support method createAlarmEx");
			wReturn = createAlarm(pDeviceNumber, pAlarmType, pLocation, pDate);
		}
		Log.debug("<-createAlarm return " + wReturn);
		return wReturn;
	}

	/**
	 * Clears a device alarm with a PUT. A 404 is treated as nothing to reset and returns false
	 * without an error, while other non-200 codes go to analyzeError. There is no try block, so
	 * exceptions are not logged here.
	 */
	@Override
	public boolean resetAlarm(String pDeviceNumber, AlarmType pAlarmType, Calendar pDate) throws Exception
	{
        Log.debug("->resetAlarm(" + pDeviceNumber + "," + pAlarmType + "," + pDate + ")");
        boolean wReturn = false;

        String wActionURL = URL + METHOD_RESET_ALARM_MOBILE;
        RestClient wRestClient = new RestClient(wActionURL, _isSecure, _proxy);

        //Build the headers
        wRestClient.AddHeader("Accept", "application/json");
        wRestClient.AddHeader("Content-type", "application/json");

        //Build the params
        wRestClient.AddParam("deviceNumber", String.valueOf(pDeviceNumber));
        wRestClient.AddParam("alarmType", String.valueOf(pAlarmType.getValue()));
        wRestClient.AddParam("timeStamp", pDate != null ? DateUtils.formatDate(pDate.getTime()) : "");

        //Execute ws
        wRestClient.Execute(RequestMethod.PUT);
        if(wRestClient.getResponseCode() == 200)
        {
            Log.debug(String.format("resetAlarm return %s", wRestClient.getResponse()));

            if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
                wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
        }
        else if(wRestClient.getResponseCode() != 404)
        {
            //Analyze error
            analyzeError(wRestClient.getResponseCode(), wRestClient.getResponse());
        }
        Log.debug("<-resetAlarm return " + wReturn);
        return wReturn;
	}

	/**
	 * Fetches one page of alarm history. Every numeric filter is sent as its decimal text, so zero
	 * is sent as "0" rather than omitted, and null dates, sort or search become empty strings.
	 */
	@Override
	public PagingCollection<AlarmHistory> getAlarmHistoryList(int pSessionId, int pStationId, int pAlarmserverId, int pTagGroupId, int pCallGroupId, int pUserId, int pOffset, int pLimit, Calendar pDateFrom, Calendar pDateTo, String pSort, String pSearch) throws Exception 
	{
		Log.debug("->getAlarmHistoryList(" + pSessionId + ")");

		PagingCollection<AlarmHistory> wReturn = new PagingCollection<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_ALARM_HISTORIES;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("stationId", String.valueOf(pStationId));
			// The value of pAlarmserverId is sent under the wire name dataServerId.
			wRestClient.AddParam("dataServerId", String.valueOf(pAlarmserverId));
			wRestClient.AddParam("tagGroupId", String.valueOf(pTagGroupId));
			wRestClient.AddParam("callGroupId", String.valueOf(pCallGroupId));
			wRestClient.AddParam("userId", String.valueOf(pUserId));
			wRestClient.AddParam("offset", String.valueOf(pOffset));
			// offset and limit are passed through without any range check.
			wRestClient.AddParam("limit", String.valueOf(pLimit));
			wRestClient.AddParam("from", pDateFrom != null ? DateUtils.formatDate(pDateFrom.getTime()) : "");
			wRestClient.AddParam("to", pDateTo != null ? DateUtils.formatDate(pDateTo.getTime()) : "");
			wRestClient.AddParam("sort", pSort != null ? pSort : "");
			wRestClient.AddParam("search", pSearch != null ? pSearch : "");
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getAlarmHistoryList return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					// The paging wrapper is also generic, so its full parameterized type is
					// captured for the parser. An empty body leaves the freshly constructed empty
					// PagingCollection.
					Type listType = new TypeToken<PagingCollection<AlarmHistory>>() {}.getType();
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyse error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getAlarmHistoryList return " + wReturn);
		return wReturn;
	}

	/**
	 * Lists tag groups for the session with a GET; returns an empty list on an empty 200 body.
	 */
	@Override
	public List<TagGroup> getTagGroupList(int pSessionId) throws Exception 
	{
		Log.debug("->getTagGroupList(" + pSessionId + ")");
		List<TagGroup> wReturn = new ArrayList<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_TAG_GROUP_LIST;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getTagGroupList return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<ArrayList<TagGroup>>() {}.getType(); 
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getTagGroupList return " + wReturn);
		return wReturn;
	}

	/**
	 * Same as getTagGroupList, but restricted to the groups under the given parent id, which is
	 * sent as tagGroupParentId.
	 */
	@Override
	public List<TagGroup> getTagGroupListFromParent(int pSessionId, int pTagGroupParentId) throws Exception 
	{
		Log.debug("->getTagGroupListFromParent(" + pSessionId + "," + pTagGroupParentId + ")");
		List<TagGroup> wReturn = new ArrayList<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_TAG_GROUP_LIST_FROM_PARENT;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("tagGroupParentId", String.valueOf(pTagGroupParentId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getTagGroupListFromParent return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<ArrayList<TagGroup>>() {}.getType(); 
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getTagGroupListFromParent return " + wReturn);
		return wReturn;
	}

	/**
	 * Lists the tags of one group. pTagGroupdId is sent under the name tagGroupId, and an empty
	 * 200 body yields an empty list.
	 */
	@Override
	public List<Tag> getTagListForTagGroup(int pSessionId, int pTagGroupdId) throws Exception 
	{
		Log.debug("->getTagListForTagGroup(" + pSessionId + "," + pTagGroupdId + ")");
		List<Tag> wReturn = new ArrayList<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_TAG_LIST_FOR_TAG_GROUP;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("tagGroupId", String.valueOf(pTagGroupdId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getTagListForTagGroup return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<ArrayList<Tag>>() {}.getType(); 
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getTagListForTagGroup return " + wReturn);
		return wReturn;
	}

	/**
	 * Reads the current values for a set of tag ids. The ids go out as one JSON array text in a
	 * GET parameter, e.g. a list of 3 and 7 becomes "[3,7]". The reply, a list of key/value pairs,
	 * is folded into a HashMap keyed by tag id.
	 */
	@Override
	public Map<Integer, String> getTagValueList(int pSessionId, List<Integer> pTagIds)	throws Exception 
	{
		Log.debug("->getTagValueList(" + pSessionId + "," + pTagIds + ")");
		Map<Integer, String> wReturn = new HashMap<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_TAG_VALUE_LIST;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("tagIdArray", new JSONArray(pTagIds).toString());
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getTagValueList return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<List<KeyValuePair<Integer, String>>>() {}.getType(); 
					List<KeyValuePair<Integer, String>> wList = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
					// If the parser returns null, the map stays empty; if a tag id appears twice,
					// the value of its last pair wins.
					if(wList != null)
					{
						for (KeyValuePair<Integer, String> wKv : wList) 
							wReturn.put(wKv.getKey(), wKv.getValue());
					}
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getTagValueList return " + wReturn);
		return wReturn;
	}

	/**
	 * Writes tag values and returns the values the server sends back, which are not necessarily
	 * the same as pTagValues; the input map itself is not modified.
	 */
	@Override
	public Map<Integer, String> setTagValueList(int pSessionId, Map<Integer, String> pTagValues)	throws Exception 
	{
		Log.debug("->setTagValueList(" + pSessionId + "," + pTagValues + ")");
		Map<Integer, String> wReturn = new HashMap<>();
		try 
		{
			String wActionURL = URL + METHOD_SET_TAG_VALUE_LIST;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			
			// The map is converted to a list of KeyValuePair so the request uses the same pair
			// shape as the reply, in the map's iteration order; e.g. {5="on"} becomes one pair
			// with key 5 and value "on". A null map throws NullPointerException here, which the
			// catch logs and rethrows.
			List<KeyValuePair<Integer, String>> wList = new ArrayList<>();
			for(Map.Entry<Integer, String> wEntry : pTagValues.entrySet())
				wList.add(new KeyValuePair<>(wEntry.getKey(), wEntry.getValue()));
			wRestClient.AddParam("tagIdToValueMap", JsonUtils.toJson(wList));
				
			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("setTagValueList return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<List<KeyValuePair<Integer, String>>>() {}.getType();
					List<KeyValuePair<Integer, String>> wListTv = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
					if(wListTv != null)
					{
						for (KeyValuePair<Integer, String> wKv : wListTv) 
							wReturn.put(wKv.getKey(), wKv.getValue());
					}
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-setTagValueList return " + pTagValues);
		return wReturn;
	}

	/**
	 * Lists the statuses available to the session's user; returns an empty list on an empty 200
	 * body.
	 */
	@Override
	public List<UserStatus> getUserStatusList(int pSessionId) throws Exception
	{
		Log.debug("->getUserStatusList(" + pSessionId + ")");
		List<UserStatus> wReturn = new ArrayList<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_USER_STATUS_LIST;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getUserStatusList return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<ArrayList<UserStatus>>() {}.getType(); 
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getUserStatusList return " + wReturn);
		return wReturn;
	}

	/**
	 * Returns the current status id of the session's user, or 0 when the 200 body is empty.
	 */
	@Override
	public int getUserStatusFromUser(int pSessionId) throws Exception 
	{
		Log.debug("->getUserStatusFromUser(" + pSessionId + ")");
		int wReturn = 0;
		try 
		{
			String wActionURL = URL + METHOD_GET_USER_STATUS_ID;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getUserStatusFromUser return %s", wRestClient.getResponse()));

				// A non-numeric body makes Integer.parseInt throw NumberFormatException, which the
				// catch logs and rethrows.
				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Integer.parseInt(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getUserStatusFromUser return " + wReturn);
		return wReturn;
	}

	/**
	 * Sets the user's status id with a PUT and returns the server's boolean answer, or false on an
	 * empty body.
	 */
	@Override
	public boolean setUserStatusToUser(int pSessionId, int pStatusId) throws Exception 
	{
		Log.debug("->setUserStatusToUser(" + pSessionId + "," + pStatusId + ")");
		boolean wReturn = false;
		try 
		{
			String wActionURL = URL + METHOD_SET_USER_STATUS;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("statusId", String.valueOf(pStatusId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.PUT);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("setUserStatusToUser return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-setUserStatusToUser return " + pStatusId);
		return wReturn;
	}

	/**
	 * Lists patrols for the session with a GET; returns an empty list on an empty 200 body.
	 */
	@Override
	public List<Patrol> getPatrolList(int pSessionId) throws Exception 
	{
		Log.debug("->getPatrolList(" + pSessionId + ")");
		List<Patrol> wReturn = new ArrayList<>();
		try 
		{
			String wActionURL = URL + METHOD_GET_PATROL_LIST;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			
			//Execute ws
			wRestClient.Execute(RequestMethod.GET);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("getPatrolList return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
				{
					Type listType = new TypeToken<ArrayList<Patrol>>() {}.getType(); 
					wReturn = JsonUtils.fromJson(wRestClient.getResponse().trim(), listType);
				}
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-getUserStatusList return " + wReturn);
		return wReturn;
	}

	/**
	 * Asks the server to run the named command, sent with a POST under cmdName, and returns the
	 * server's boolean answer.
	 */
	@Override
	public boolean executeCommand(int pSessionId, String pCommand) throws Exception 
	{
		Log.debug("->executeCommand(" + pSessionId + "," + pCommand + ")");
		boolean wReturn = false;
		try 
		{
			String wActionURL = URL + METHOD_EXECUTE_COMMAND;
			RestClient wRestClient = new RestClient(wActionURL,_isSecure, _proxy);

			//Build the headers
			wRestClient.AddHeader("Accept", "application/json");
			wRestClient.AddHeader("Content-type", "application/json");

			//Build the params
			wRestClient.AddParam("sessionId", String.valueOf(pSessionId));
			wRestClient.AddParam("cmdName", pCommand);
			
			//Execute ws
			wRestClient.Execute(RequestMethod.POST);

			if(wRestClient.getResponseCode() == 200)
			{
                Log.debug(String.format("executeCommand return %s", wRestClient.getResponse()));

				if(wRestClient.getResponse() != null && !"".equals(wRestClient.getResponse()))
					wReturn = Boolean.parseBoolean(wRestClient.getResponse().trim());
			}
			else
			{
				//Analyze error
				analyzeError(wRestClient.getResponseCode(),wRestClient.getResponse());
			}		
		}
		catch (Exception ex)
		{
            Log.error(ex);
			throw ex;
		}
		Log.debug("<-executeCommand return " + wReturn);
		return wReturn;
	}

	/**
	 * Always returns null without contacting the server.
	 */
	@Override
	public Patrol getPatrol(int pSessionId, int pPatrolId) throws Exception
	{
		//Not implemented
		return null;
	}

	/// UDP EVENTS BEGIN
	/*********************************************************************************************************
	/ Receivers
	/*********************************************************************************************************/
	@Override
	public void onCommand(String pAddress, String pCommand) 
	{
		// Called by UdpReceiver for each received packet, with the sender address and the packet
		// text. Packets from hosts other than this client's server are dropped; accepted ones
		// notify the Wi-Fi listener and are then dispatched by prefix. Every exception, including
		// the AlertApiException for an unknown prefix, is logged and swallowed, so the receiver
		// never sees a failure.
		Log.debug(String.format("->onCommand(%s, %s)", pAddress, pCommand));
		try 
		{
			//If a server address is set, only accept commands sent from it
			if(_address != null && !_address.equals(""))
			{
				// Resolve the server address
				String wHostName = _address;
				// _address may be a host name, so it is resolved to an IP text and compared with
				// pAddress in the same form; an address that is already an IP is used as is.
				if(!IpAddressUtils.isIPAddress(_address))
					wHostName = IpAddressUtils.getIpAddress(_address);
				// For example, with the server set to one IP, a packet from a different IP returns
				// here with no listener call, and a null sender is dropped as well. When _address
				// is null or empty, this filter is skipped and packets from any sender are
				// accepted.
				if(pAddress == null || !pAddress.equals(wHostName))
				{
					Log.debug("<-onCommand");
					return;
				}
			}
			
			if(_WifiConnectionListener != null)
			{
				// Runs before the prefix checks, so it fires for every accepted packet, even one
				// whose prefix turns out to be unknown.
				_WifiConnectionListener.onWifiConnectionChanged(this, WifiConnectionDirection.AlertToDevice);
			}

            // Each prefix is three characters, so substring(3) leaves only the JSON body, e.g.
            // "AE={...}" parses "{...}". A null pCommand throws NullPointerException here, which
            // the catch at the end of the method handles.
            if(pCommand.startsWith("AE="))
            {
                Alarm wAlarm = JsonUtils.fromJson(pCommand.substring(3), Alarm.class);
                if(wAlarm != null && 
                    _onAlertClientListener != null)
                    _onAlertClientListener.onAlarm(this, wAlarm);
            }
            else if(pCommand.startsWith("AR="))
            {
                Alarm wAlarm = JsonUtils.fromJson(pCommand.substring(3), Alarm.class);
                if(wAlarm != null && 
                    _onAlertClientListener != null)
                    _onAlertClientListener.onAlarmReset(this, wAlarm);
            }
            else if(pCommand.startsWith("AA="))
            {
                Alarm wAlarm = JsonUtils.fromJson(pCommand.substring(3), Alarm.class);
                if(wAlarm != null && 
                    _onAlertClientListener != null)
                    _onAlertClientListener.onAlarmAck(this, wAlarm);
            }
            else if(pCommand.startsWith("ME="))
            {
                ServiceMessage wServiceMessage = JsonUtils.fromJson(pCommand.substring(3), ServiceMessage.class);
                if(wServiceMessage != null && 
                    _onAlertClientListener != null)
                    _onAlertClientListener.onServiceMessage(this, wServiceMessage);
            }
            else if(pCommand.startsWith("EE="))
            {
                // Unlike the alarm and message branches, the two event branches pass the parsed
                // value to the listener even when it is null.
                AlertEvent wAlertEvent = JsonUtils.fromJson(pCommand.substring(3), AlertEvent.class);
                if(_onAlertClientListener != null)
                    _onAlertClientListener.onAlertEvent(this, wAlertEvent);
            }
            else if(pCommand.startsWith("ER="))
            {
                AlertEvent wAlertEvent = JsonUtils.fromJson(pCommand.substring(3), AlertEvent.class);
                if(_onAlertClientListener != null)
                    _onAlertClientListener.onAlertEventReset(this, wAlertEvent);
            }
            else if(pCommand.startsWith("PG"))
            {
                // Patrol events are ignored
            }
            else
            {
                // Any text not matched above ends here, including an empty command; anything
                // starting with "PG", with or without "=", was already ignored. The exception is
                // logged by the catch at the end of the method.
                throw new AlertApiException(2);
            }
		}
		catch (Exception e)
		{
            Log.error(e);
		}
		Log.debug("<-onCommand");
	}
	/*********************************************************************************************************
	/ Receivers END
	/*********************************************************************************************************/
	/// UDP EVENTS END
}
