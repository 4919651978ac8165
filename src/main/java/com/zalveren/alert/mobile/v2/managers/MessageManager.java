/*
 * Stores service messages per site through MessageDbRepository and tells registered listeners
 * about each create, update and delete. Input arrives as a SiteManager listener: service messages
 * and alert events whose sender is a Site go to save, which looks up the message id and either
 * inserts it or merges it into the stored copy, and a deleted site has its messages deleted one by
 * one. The shared instance from getInstance must be initialized before any data method, or those
 * methods throw InvalidObjectException; initialize also purges old records from the repository.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.v2.datas.MessageDbRepository;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageManager implements SiteManager.SiteManagerListener, AlertListener{
	private static final Logger Log = LogManager.getLogger(MessageManager.class);

	public interface MessageManagerListener{
		public void onMessageCreated(Object sender, long siteId, ServiceMessage message);
		public void onMessageUpdated(Object sender, long siteId, ServiceMessage message);
		public void onMessageDeleted(Object sender, long siteId, long messageId);
	}

	/**
	 * CopyOnWriteArrayList lets the notify loops iterate over a snapshot, so a listener that
	 * removes itself during a callback does not break the loop.
	 */
	private final List<MessageManagerListener> _listeners = new CopyOnWriteArrayList<MessageManagerListener>();
	public void addListener(MessageManagerListener listener)
	{
		// The lock makes the contains check and the add one step, so two threads adding the same
		// listener cannot register it twice; adding an already registered listener does nothing.
		synchronized(_listeners)
		{
			if(!_listeners.contains(listener))
				_listeners.add(listener);
		}
	}
	public void removeListener(MessageManagerListener listener)
	{
		_listeners.remove(listener);
	}
	
	private static volatile MessageManager instance = null;

	private MessageManager() {    }
	
	/**
	 * Synchronized lazy creation: the first caller creates the single instance, and every later
	 * caller gets that same object.
	 */
	public synchronized static MessageManager getInstance() {
	    if (instance == null) {
	        instance = new MessageManager();
	    }
	    return instance;
	}
	
	private Context _context;
	
	/**
	 * Checked at the start of every data method and by initialize and uninitialize, so the manager
	 * works only between those two calls.
	 */
	private boolean mIsInitialized;
	
	private void notifyMessageCreated(long siteId, ServiceMessage message)
	{
		if(_listeners != null && message != null)
		{
			for(MessageManagerListener listener : _listeners)
				listener.onMessageCreated(this, siteId, message);
		}
	}

	private void notifyMessageUpdated(long siteId, ServiceMessage message)
	{
		if(_listeners != null && message != null)
		{
			for(MessageManagerListener listener : _listeners)
				listener.onMessageUpdated(this, siteId, message);
		}
	}

	private void notifyMessageDeleted(long siteId, long messageId)
	{
		// An id of 0 counts as no message, so no listener is told; delete rejects 0 before it gets
		// here.
		if(_listeners != null && messageId != 0) 
		{
			for(MessageManagerListener listener : _listeners)
				listener.onMessageDeleted(this, siteId, messageId);
		}
	}

	/**
	 * Registers with SiteManager for site and alert callbacks, then deletes old records; a second
	 * call throws before registering again.
	 */
	public void initialize(Context context) throws InvalidObjectException
	{
		Log.info("->initialize()");

		if(mIsInitialized)
			throw new InvalidObjectException("Already initialized");

		_context = context;
		
		// Site Manager state listener
		SiteManager.getInstance().addSiteManagerListener(this);
		SiteManager.getInstance().addOnAlertListener(this);

		//
		// Delete Old records
		//
		MessageDbRepository.getInstance().deleteOldRecords();

		mIsInitialized = true;
		
		Log.info("<-initialize()");
	}

	/**
	 * Unregisters from SiteManager so no more events reach save or the site-deletion handler.
	 */
	public void uninitialize() throws InvalidObjectException
	{
		Log.info("->uninitialize()");

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		SiteManager.getInstance().removeOnAlertListener(this);
		SiteManager.getInstance().removeSiteManagerListener(this);
		
		_context = null;

		mIsInitialized = false;
		
		Log.info("<-uninitialize()");
	}
	
	/**
	 * Insert or update by message id: for example, if id 42 is not stored for site 7,
	 * createMessage inserts it and listeners get onMessageCreated; if it is stored, the incoming
	 * fields are merged into the stored copy and listeners get onMessageUpdated. Holding the lock
	 * means a lookup and its write are not interleaved with another synchronized method of this
	 * manager.
	 */
	public synchronized boolean save(long siteId, ServiceMessage message) throws InvalidObjectException, NullPointerException, IllegalArgumentException
	{
		Log.info("->save(" + siteId + "," + message + ")");

		boolean ret = false;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		if(message == null)
			throw new IllegalArgumentException();

		ServiceMessage existMessage = getMessage(siteId, message.getId());

		if(existMessage == null)
			ret = createMessage(siteId, message);
		else
			ret = updateMessageInternal(siteId, existMessage, message);

		Log.info("<-save return " + ret);
		
		return ret;
	}

	public boolean createMessage(long siteId, ServiceMessage message) throws InvalidObjectException, IllegalArgumentException
	{
		Log.info("->createMessage(" + siteId + "," + message + ")");

		boolean ret = false;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		if(message == null)
			throw new IllegalArgumentException();

		// Listeners are told only when the repository reports success.
		ret = MessageDbRepository.getInstance().save(siteId, message);
		if(ret)
			notifyMessageCreated(siteId, message);

		Log.info("<-createMessage return " + ret);
		
		return ret;
	}

	/**
	 * Merge rules: sender name is always copied, even when it is null; date and state are copied
	 * only when not null; text is copied only when it is not empty, so incoming "" keeps the
	 * stored text. A null message deletes the stored one instead.
	 */
	public synchronized boolean updateMessage(long siteId, ServiceMessage existMessage, ServiceMessage message) throws InvalidObjectException, IllegalArgumentException
	{
		Log.info("->updateMessage(" + siteId + "," + existMessage + "," + message + ")");

		boolean ret = false;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		if(existMessage == null)
			throw new IllegalArgumentException();

		// modify only sender name, date, message and state 
		// - dont modify main data (id, local, owner, user, device, beacon, site, tag, zone) group
		if(message != null)
		{
			existMessage.setSenderName(message.getSenderName());
			if(message.getDate() != null)
				existMessage.setDate(message.getDate());
			if(message.getMessage() != null && message.getMessage().length() != 0)
				existMessage.setMessage(message.getMessage());
			if(message.getState() != null)
				existMessage.setState(message.getState());
		}
		else
			return delete(siteId, existMessage.getId());

		// The merged stored object, not the incoming one, is written and passed to listeners.
		ret = MessageDbRepository.getInstance().update(siteId, existMessage);
		if(ret)
			notifyMessageUpdated(siteId, existMessage);

		Log.info("<-updateMessage return " + ret);
		
		return ret;
	}
	
	/**
	 * Same merge, write and notify as updateMessage but without taking the lock; save calls it
	 * while already holding the lock.
	 */
	public boolean updateMessageInternal(long siteId, ServiceMessage existMessage, ServiceMessage message) throws InvalidObjectException, IllegalArgumentException
	{
		Log.info("->updateMessage(" + siteId + "," + existMessage + "," + message + ")");

		boolean ret = false;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		if(existMessage == null)
			throw new IllegalArgumentException();

		// modify only sender name, date, message and state 
		// - dont modify main data (id, local, owner, user, device, beacon, site, tag, zone) group
		if(message != null)
		{
			existMessage.setSenderName(message.getSenderName());
			if(message.getDate() != null)
				existMessage.setDate(message.getDate());
			if(message.getMessage() != null && message.getMessage().length() != 0)
				existMessage.setMessage(message.getMessage());
			if(message.getState() != null)
				existMessage.setState(message.getState());
		}
		else
			return delete(siteId, existMessage.getId());

		ret = MessageDbRepository.getInstance().update(siteId, existMessage);
		if(ret)
			notifyMessageUpdated(siteId, existMessage);

		Log.info("<-updateMessage return " + ret);
		
		return ret;
	}
	
	public boolean delete(long siteId, long messageId) throws InvalidObjectException, NullPointerException, IllegalArgumentException
	{
		Log.info("->delete(" + siteId + "," + messageId + ")");

		boolean ret = false;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		// 0 is rejected as an id, which also keeps notifyMessageDeleted from being called with it.
		if(messageId == 0)
			throw new IllegalArgumentException();

		ret = MessageDbRepository.getInstance().delete(siteId, messageId);
		if(ret)
			notifyMessageDeleted(siteId, messageId);

		Log.info("<-delete return " + ret);
		
		return ret;
	}
	
	public ServiceMessage getMessage(long siteId, long messageId) throws InvalidObjectException, NullPointerException
	{
		Log.trace("->getMessage(" + siteId + "," + messageId + ")");

		ServiceMessage ret = null;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		ret = MessageDbRepository.getInstance().get(siteId, messageId);

		Log.trace("<-getMessage return " + ret);
		
		return ret;
	}

	/**
	 * order and max go to the repository unchanged; onSiteDeleted passes null and 0.
	 */
	public synchronized List<ServiceMessage> getMessageListBySite(long siteId, String order, int max) throws InvalidObjectException
	{
		Log.trace("->getMessageListBySite(" + siteId + "," + order + ")");

		List<ServiceMessage> ret = null;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		ret = MessageDbRepository.getInstance().getAll(siteId, order, max);

		Log.trace("<-getMessageListBySite return " + ret);
		
		return ret;
	}
	
	public synchronized long getMessageCount(long siteId)throws InvalidObjectException
	{
		Log.trace("->getMessageCount(" + siteId + ")");

		long ret = 0;

		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		ret = MessageDbRepository.getInstance().getCount(siteId);

		Log.trace("<-getMessageCount return " + ret);
		
		return ret;
	}
	
	@Override
	public void onSiteCreated(long siteId) {
	}

	@Override
	public void onSiteUpdated(long siteId) {
	}

	/**
	 * Deletes the site's messages one by one so that each deletion sends its own onMessageDeleted.
	 * The try wraps the whole loop, so the first exception is logged and the remaining messages
	 * are left in place.
	 */
	@Override
	public void onSiteDeleted(long siteId) {

		Log.trace("->onSiteDeleted(" + siteId + ")");
		
		try
		{
			List<ServiceMessage> list = getMessageListBySite(siteId, null, 0);
			if(list != null && !list.isEmpty())
			{
				for(ServiceMessage item : list)
				{
					if(item != null)
						delete(siteId, item.getId());
				}
			}
		}
		catch(Exception ex)
		{
			Log.error(ex);
		}
		
		Log.trace("<-onSiteDeleted");
	}

	@Override
	public void onSiteStateChanged(long siteId, boolean state) {
	}

	@Override
	public void onServiceMessage(Object sender, OnServiceMessageEventArgs e) {

		Log.trace("->onServiceMessage(" + sender + "," + e + ")");
		
		// Only events sent by a Site are stored, and the site id comes from that sender.
		if(sender instanceof Site && e != null && e.getMessage() != null)
		{
			try
			{
				Site site = (Site)sender;
				ServiceMessage message = e.getMessage();
						
				// Exceptions such as the not-initialized error are logged and not passed back to
				// the caller.
				save(site.getId(), message);
			}
			catch(Exception ex)
			{
				Log.error(ex);
			}
		}
		
		Log.trace("<-onServiceMessage");
	}

	@Override
	public void onAlarm(Object sender, OnAlarmEventArgs e) {
	}

	@Override
	public void onAlarmAck(Object sender, OnAlarmEventArgs e) {
	}

	@Override
	public void onAlarmReset(Object sender, OnAlarmEventArgs e) {
	}

	@Override
	public void onInformationAlarm(Object sender, OnAlarmEventArgs e) {
	}

	@Override
	public void onInformationAlarmAck(Object sender, OnAlarmEventArgs e) {
	}

	@Override
	public void onInformationAlarmReset(Object sender, OnAlarmEventArgs e) {
	}
	
	@Override
	public void onAlertEvent(Object sender, OnAlertEventEventArgs e) {
		
		Log.trace("->onAlertEvent(" + sender + "," + e + ")");
		
		if(sender instanceof Site && e != null && e.getEvent() != null)
		{
			try
			{
				Site site = (Site)sender;
				AlertEvent event = e.getEvent();
						
				// The new message gets only a date and text, with no id set here, and save chooses
				// insert or update by that id.
				ServiceMessage message = new ServiceMessage();
				message.setDate(event.getDate());
				message.setMessage(event.getMessage());
				
				save(site.getId(), message);
			}
			catch(Exception ex)
			{
				Log.error(ex);
			}
		}

		Log.trace("<-onAlertEvent");
	}
	
	@Override
	public void onAlertEventReset(Object sender, OnAlertEventEventArgs e) {

		Log.trace("->onAlertEventReset(" + sender + "," + e + ")");
		
		if(sender instanceof Site && e != null && e.getEvent() != null)
		{
			try
			{
				Site site = (Site)sender;
				AlertEvent event = e.getEvent();
						
				// A reset is stored the same way as an event, with the reset event's date and
				// text.
				ServiceMessage message = new ServiceMessage();
				message.setDate(event.getDate());
				message.setMessage(event.getMessage());
				
				save(site.getId(), message);
			}
			catch(Exception ex)
			{
				Log.error(ex);
			}
		}

		Log.trace("<-onAlertEventReset");
	}	

}
