/*
 * SiteManager keeps one process-wide list of sites, loaded from the site database with their
 * servers attached and sorted by SiteComparator, and keeps that list, the site and server
 * databases and registered listeners in step. initialize must run before the site and server
 * operations, which throw InvalidObjectException until it has; uninitialize tears every site down
 * and empties the list. Site changes are written to SiteDbRepository first, then applied to the
 * in-memory list, then announced to SiteManagerListeners by site id. The manager registers itself
 * as alert, connection and Wi-Fi listener on each site it holds, passing alert and alarm events on
 * with the site as sender, connection changes to SiteManagerListeners, and Wi-Fi changes with
 * itself as sender.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.WifiConnectionListener;
import com.zalveren.alert.mobile.v2.datas.ServerDbRepository;
import com.zalveren.alert.mobile.v2.datas.SiteDbRepository;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.SiteComparator;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.interfaces.ConnectionListener;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sites register instance, not this, as their listener; both are the same object because the
 * private constructor is reached only through getInstance.
 */
public class SiteManager implements AlertListener, ConnectionListener, WifiConnectionListener {
    private static final Logger Log = LogManager.getLogger(SiteManager.class);
    /**
     * Created lazily by getInstance and never reset, so the same object, and the listeners it
     * holds, lives for the whole process.
     */
    private static volatile SiteManager instance = null;
    /**
     * Set only after initialize has loaded every site and cleared only after uninitialize has
     * cleared the list; almost every public method checks it first.
     */
    public boolean _isInitialized;
    /**
     * Sorted by SiteComparator after initialize and after each addSite. replaceSite puts an
     * updated site at the old site's index without sorting again, so an update that changes the
     * sort key leaves the site where it was.
     */
    private final List<Site> _siteList = new ArrayList<>();
    private final List<SiteManagerListener> _siteManagerListeners = new ArrayList<>();
    /**
     * Copy-on-write lists let the relay loops run while listeners are added or removed; each loop
     * walks the snapshot taken when it started.
     */
    private final List<AlertListener> _alertListeners = new CopyOnWriteArrayList<>();
    private final List<WifiConnectionListener> _wifiConnectionListeners = new CopyOnWriteArrayList<>();
    private Context _context;

    public boolean IsInitialized() {
        return _isInitialized;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the manager's state
     * and bypasses the database and the notifications.
     */
    public List<Site> getSiteList() {
        return _siteList;
    }

    public void addSiteManagerListener(SiteManagerListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener registered twice is called once
        // per event.
        if (!_siteManagerListeners.contains(listener)) {
            _siteManagerListeners.add(listener);
        }
    }

    public void removeSiteManagerListener(SiteManagerListener listener) {
        _siteManagerListeners.remove(listener);
    }

    public void addOnAlertListener(final AlertListener listener) {
        if (!_alertListeners.contains(listener)) {
            _alertListeners.add(listener);
        }
    }

    public void removeOnAlertListener(final AlertListener listener) {
        if (_alertListeners.contains(listener)) {
            _alertListeners.remove(listener);
        }
    }

    public void addOnWifiConnectionListener(final WifiConnectionListener listener) {
        if (!_wifiConnectionListeners.contains(listener)) {
            _wifiConnectionListeners.add(listener);
        }
    }

    public void removeOnWifiConnectionListener(final WifiConnectionListener listener) {
        if (_wifiConnectionListeners.contains(listener)) {
            _wifiConnectionListeners.remove(listener);
        }
    }

    private SiteManager() {
    }

    /**
     * The method is synchronized, so concurrent first calls cannot create two managers.
     */
    public static synchronized SiteManager getInstance() {
        if (instance == null) {
            instance = new SiteManager();
        }
        return instance;
    }

    public void initialize(final Context context) throws InvalidObjectException {
        Log.info("->initialize()");
        // A second call without uninitialize throws rather than loading every site again on top of
        // the current list.
        if (_isInitialized) {
            throw new InvalidObjectException("Already initialized");
        }
        _context = context;
        // If the repository returns null or no sites, the list stays empty but the manager still
        // counts as initialized.
        List<Site> siteList = SiteDbRepository.getInstance().getAll();
        if (siteList != null && siteList.size() > 0) {
            for (Site site : siteList) {
                // Listeners are added before site.initialize, so the manager already hears
                // anything the site reports while it initializes; servers are attached only after
                // that.
                site.addOnAlertListener(instance);
                site.addConnectionListener(instance);
                site.addOnWifiConnectionListener(instance);
                site.initialize();
                List<Server> serverList = ServerDbRepository.getInstance().getAllServersBySite(site.getId());
                for (Server server : serverList) {
                    site.addServer(server);
                }
                _siteList.add(site);
            }
            // Sorted once, after every site is loaded, rather than on each add.
            Collections.sort(_siteList, new SiteComparator());
        }
        _isInitialized = true;
        Log.info("<-initialize");
    }

    public void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        // Each site is torn down in its own try, so one failing site is logged and the rest are
        // still torn down; the list is cleared and the flag reset in every case.
        for (Site site : _siteList) {
            try {
                site.uninitialize();
                site.removeOnWifiConnectionListener(instance);
                site.removeConnectionListener(instance);
                site.removeOnAlertListener(instance);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        _siteList.clear();
        _isInitialized = false;
        Log.info("<-uninitialize");
    }

    /**
     * Puts site in the place of the stored site s with the same id: s is torn down and loses this
     * manager's listeners, and site gets them and is initialized.
     */
    private void replaceSite(Site s, Site site) {
        s.uninitialize();
        s.removeOnWifiConnectionListener(instance);
        s.removeConnectionListener(instance);
        s.removeOnAlertListener(instance);
        site.addOnAlertListener(instance);
        site.addConnectionListener(instance);
        site.addOnWifiConnectionListener(instance);
        site.initialize();
        // indexOf finds s by equals, and set keeps its position; set does not change the list's
        // structure, so the for-each loops that call this method and then break do not fail.
        _siteList.set(_siteList.indexOf(s), site);
    }

    private void notifySiteCreated(final Site site) {
        if (site != null) {
            // A null site produces no callbacks; listeners get only the id and can look the site
            // up with getSite.
            for (SiteManagerListener listener : _siteManagerListeners) {
                listener.onSiteCreated(site.getId());
            }
        }
    }

    private void notifySiteUpdated(final Site site) {
        if (site != null) {
            for (SiteManagerListener listener : _siteManagerListeners) {
                listener.onSiteUpdated(site.getId());
            }
        }
    }

    private void notifySiteDeleted(final Site site) {
        if (site != null) {
            for (SiteManagerListener listener : _siteManagerListeners) {
                listener.onSiteDeleted(site.getId());
            }
        }
    }

    /**
     * Takes the id and state rather than a Site, because onStateChanged reads them from the
     * sender.
     */
    private void notifySiteConnectionChanged(final long siteId, final boolean connected) {
        for (SiteManagerListener listener : _siteManagerListeners) {
            listener.onSiteStateChanged(siteId, connected);
        }
    }

    /*
     * SITE
     */

    public synchronized void addSite(Site site) throws InvalidObjectException {
        // Errors from site.initialize or from saving are logged and swallowed, so only the
        // not-initialized and null-argument cases reach the caller. When the save fails the site
        // is uninitialized again and the rethrown exception skips the list insert, the sort and
        // the notification.
        Log.info("->addSite(" + site + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (site == null) {
            throw new IllegalArgumentException();
        }
        site.addOnAlertListener(instance);
        site.addConnectionListener(instance);
        site.addOnWifiConnectionListener(instance);
        try {
            site.initialize();
            try {
                SiteDbRepository.getInstance().save(site);
            } catch (Exception e) {
                site.uninitialize();
                throw e;
            }
            // The site joins the list only after it is saved, then the list is sorted again, so
            // the new site takes its SiteComparator position.
            _siteList.add(site);
            Collections.sort(_siteList, new SiteComparator());
            notifySiteCreated(site);
        } catch (Exception e) {
            Log.error(e);
        }
        Log.info("<-addSite");
    }

    public synchronized void updateSite(Site site) throws InvalidObjectException {
        Log.info("->updateSite(" + site + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (site == null) {
            throw new IllegalArgumentException();
        }
        try {
            // The database is written first; if that throws, the stored site is not replaced and
            // no listener is told.
            SiteDbRepository.getInstance().update(site);

            // Matching is by id, not equals. If no stored site has the id, the database is still
            // updated and listeners are still notified, but the list is unchanged.
            for (Site s : _siteList) {
                if (s.getId() == site.getId()) {
                    replaceSite(s, site);
                    break;
                }
            }
            notifySiteUpdated(site);
        } catch (Exception e) {
            Log.error(e);
        }
        Log.info("<-updateSite");
    }

    /**
     * Runs the same steps as updateSite without taking the manager's lock; setDefaultSite calls it
     * once per stored site.
     */
    public void updateSiteInternal(Site site) throws InvalidObjectException {
        Log.info("->updateSiteInternal(" + site + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (site == null) {
            throw new IllegalArgumentException();
        }
        try {
            SiteDbRepository.getInstance().update(site);

            for (Site s : _siteList) {
                if (s.getId() == site.getId()) {
                    replaceSite(s, site);
                    break;
                }
            }
            notifySiteUpdated(site);
        } catch (Exception e) {
            Log.error(e);
        }
        Log.info("<-updateSiteInternal");
    }

    public synchronized boolean removeSite(Site site) throws InvalidObjectException {
        Log.info("->removeSite(" + site + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (site == null) {
            throw new IllegalArgumentException();
        }
        boolean removed = false;
        try {
            // Servers are removed before the site itself, and they stay deleted even when the site
            // delete below returns false or throws.
            removeAllServerFromSite(site.getId());
            // The in-memory site is torn down only when the database delete reports success; the
            // result returned is then whether the list still held it.
            removed = SiteDbRepository.getInstance().delete(site);
            if (removed) {
                site.uninitialize();
                site.removeOnWifiConnectionListener(instance);
                site.removeConnectionListener(instance);
                site.removeOnAlertListener(instance);
                removed = _siteList.remove(site);
                if (removed) {
                    notifySiteDeleted(site);
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.info("<-removeSite return " + removed);
        return removed;
    }

    public synchronized Site getSiteByName(String name) throws InvalidObjectException {
        Log.trace("->getSiteByName(" + name + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        // Null and empty names are rejected. Matching ignores case and returns the first match in
        // list order; an exception in the loop is logged and null is returned.
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException();
        }
        Site result = null;
        try {
            for (Site site : _siteList) {
                if (site.getName().equalsIgnoreCase(name)) {
                    result = site;
                    break;
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.trace("<-getSiteByName return " + result);
        return result;
    }

    public synchronized Site getSite(long id) throws InvalidObjectException {
        Log.trace("->getSite(" + id + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        Site result = null;
        try {
            // Linear search by id; null when no site has that id.
            for (Site site : _siteList) {
                if (site.getId() == id) {
                    result = site;
                    break;
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.trace("<-getSite return " + result);
        return result;
    }

    /**
     * Same search as getSite without the lock; siteHasServer uses it.
     */
    public Site getSiteInternal(long id) throws InvalidObjectException {
        Log.trace("->getSiteInternal(" + id + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        Site result = null;
        try {
            for (Site site : _siteList) {
                if (site.getId() == id) {
                    result = site;
                    break;
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.trace("<-getSiteInternal return " + result);
        return result;
    }

    public synchronized void setDefaultSite(final long siteId) throws InvalidObjectException {
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        try {
            // Every stored site, not only the one whose flag changes, goes through
            // updateSiteInternal. Because the stored site is passed as its own replacement,
            // replaceSite uninitializes and re-initializes each one and writes it to the database.
            // An id matching no site clears every default flag.
            for (Site site : _siteList) {
                if (site.getId() == siteId) {
                    site.setDefault(true);
                } else {
                    site.setDefault(false);
                }
                updateSiteInternal(site);
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public synchronized Site getDefaultSite() throws InvalidObjectException {
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        Site defaultSite = null;
        try {
            // The first flagged site wins; if none is flagged, the first site in sorted order is
            // used. For sites [A, B, C] with B flagged the result is B; with none flagged it is A;
            // an empty list gives null.
            for (Site site : _siteList) {
                if (site.isDefault()) {
                    defaultSite = site;
                    break;
                }
            }
            if (_siteList.size() > 0) {
                if (defaultSite == null) {
                    defaultSite = _siteList.get(0);
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        return defaultSite;
    }

    public synchronized boolean siteHasServer(long siteId) {
        Log.debug("->siteHasServer(" + siteId + ")");
        boolean result = false;
        try {
            // There is no initialized check here: getSiteInternal throws when the manager is not
            // initialized, and the catch turns that into false.
            Site site = getSiteInternal(siteId);
            if (site != null) {
                result = site.hasServers();
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.debug("<-siteHasServer return " + result);
        return result;
    }

    /*
     * SERVER
     */

    public void addServer(final long siteId, final Server server) throws InvalidObjectException {
        // An unknown site id is a silent no-op. The first server added to a site whose server list
        // is empty is marked default before saving, so the saved row and the site both carry the
        // flag.
        Log.info("->addServer(" + siteId + "," + server + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (server == null) {
            throw new IllegalArgumentException();
        }
        Site site = getSite(siteId);
        if (site != null) {
            if(site.getServers() != null && site.getServers().size() == 0){
                server.setDefault(true);
            }
            // The server is saved before it is attached to the site; if the save throws, the site
            // is left unchanged and the exception reaches the caller.
            ServerDbRepository.getInstance().save(siteId, server);
            site.addServer(server);
        }
        Log.info("<-addServer");
    }

    public boolean removeServer(final long siteId, final Server server) throws InvalidObjectException {
        Log.info("->removeServer(" + siteId + "," + server + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (server == null) {
            throw new IllegalArgumentException();
        }
        boolean removed = false;
        Site site = getSite(siteId);
        if (site != null) {
            // The site lets go of the server first, and the database delete runs only if the site
            // held it. A failed delete is still reported as false, although the site no longer
            // holds the server.
            removed = site.removeServer(server);
            if (removed) {
                removed = ServerDbRepository.getInstance().delete(server);
            }
        }
        Log.info("<-removeServer return " + removed);
        return removed;
    }

    /**
     * The result is only the last server's outcome: delete results true, false, true give true,
     * and a site with no servers gives false.
     */
    public boolean removeAllServerFromSite(long siteId) throws InvalidObjectException {
        Log.info("->removeAllServerFromSite(" + siteId + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        boolean removed = false;
        Site site = getSite(siteId);
        if (site != null) {
            // A copy: site.removeServer removes from the site's live list while this loop runs.
            List<Server> serverList = new ArrayList<>(site.getServers());
            for (Server server : serverList) {
                removed = site.removeServer(server);
                if (removed) {
                    removed = ServerDbRepository.getInstance().delete(server);
                }
            }
        }
        Log.info("<-removeAllServerFromSite return " + removed);
        return removed;
    }

    public void updateServer(final long siteId, final Server newServer) throws InvalidObjectException {
        Log.info("->updateServer(" + siteId + "," + newServer + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (newServer == null) {
            throw new IllegalArgumentException();
        }
        Site site = getSite(siteId);
        if (site != null) {
            // The server to replace is found by the new server's id; an unknown site or id is a
            // silent no-op. The database is updated before the site.
            Server oldServer = site.getServer(newServer.getId());
            if (oldServer != null) {
                ServerDbRepository.getInstance().update(newServer);
                site.updateServer(oldServer.getId(), newServer);
            }
        }
        Log.info("<-updateServer");
    }

    /**
     * Unlike the lookups above, exceptions here are not caught and reach the caller.
     */
    public synchronized Site getSiteFromServerAddress(String address) throws InvalidObjectException {
        Log.debug("->getSiteFromServerAddress(" + address + ")");
        if (!_isInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (address == null || "".equals(address)) {
            throw new IllegalArgumentException();
        }
        Site site = null;
        // Server addresses are compared ignoring case. The inner break leaves the server loop and
        // the outer check leaves the site loop, so the first site in list order holding a matching
        // server is returned.
        for (Site s : _siteList) {
            for (Server server : s.getServers()) {
                if (server.getAddress().equalsIgnoreCase(address)) {
                    site = s;
                    break;
                }
            }
            if (site != null) {
                break;
            }
        }
        Log.debug("<-getSiteFromServerAddress return " + site);
        return site;
    }

    @Override
    public void onServiceMessage(Object sender, OnServiceMessageEventArgs args) {
        Log.trace("->onServiceMessage(" + sender + "," + args + ")");
        // Only sites register this manager, so the sender is cast to Site; any other sender type
        // would throw ClassCastException before a listener is called.
        Site site = (Site) sender;
        for (AlertListener listener : _alertListeners) {
            listener.onServiceMessage(site, args);
        }
        Log.trace("<-onServiceMessage");
    }

    @Override
    public void onAlertEvent(Object sender, OnAlertEventEventArgs args) {
        Log.trace("->onAlertEvent(" + sender + "," + args + ")");
        Site site = (Site) sender;
        // Listeners run in registration order on the calling thread, and the event object is
        // handed on unchanged to each.
        for (AlertListener listener : _alertListeners) {
            listener.onAlertEvent(site, args);
        }
        Log.trace("<-onAlertEvent");
    }

    @Override
    public void onAlertEventReset(Object sender, OnAlertEventEventArgs args) {
        Log.trace("->onAlertEventReset(" + sender + "," + args + ")");
        Site site = (Site) sender;
        for (AlertListener listener : _alertListeners) {
            listener.onAlertEventReset(site, args);
        }
        Log.trace("<-onAlertEventReset");
    }

    @Override
    public void onAlarm(Object sender, OnAlarmEventArgs args) {
        Log.trace("->onAlarm(" + sender + "," + args + ")");
        Site site = (Site) sender;
        for (AlertListener listener : _alertListeners) {
            listener.onAlarm(site, args);
        }
        Log.trace("<-onAlarm");
    }

    @Override
    public void onAlarmReset(Object sender, OnAlarmEventArgs args) {
        Log.trace("->onAlarmReset(" + sender + "," + args + ")");
        Site site = (Site) sender;
        // A listener removed while this loop runs still gets the current event, because the loop
        // walks the list's snapshot.
        for (AlertListener listener : _alertListeners) {
            listener.onAlarmReset(site, args);
        }
        Log.trace("<-onAlarmReset");
    }

    @Override
    public void onAlarmAck(Object sender, OnAlarmEventArgs args) {
        Log.trace("->onAlarmAck(" + sender + "," + args + ")");
        Site site = (Site) sender;
        for (AlertListener listener : _alertListeners) {
            listener.onAlarmAck(site, args);
        }
        Log.trace("<-onAlarmAck");
    }

    @Override
    public void onInformationAlarm(Object sender, OnAlarmEventArgs args) {
        Log.trace("->onInformationAlarm(" + sender + "," + args + ")");
        Site site = (Site) sender;
        for (AlertListener listener : _alertListeners) {
            listener.onInformationAlarm(site, args);
        }
        Log.trace("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object sender, OnAlarmEventArgs args) {
        Log.trace("->onInformationAlarmReset(" + sender + "," + args + ")");
        Site site = (Site) sender;
        for (AlertListener listener : _alertListeners) {
            listener.onInformationAlarmReset(site, args);
        }
        Log.trace("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object sender, OnAlarmEventArgs args) {
        Log.trace("->onInformationAlarmAck(" + sender + "," + args + ")");
        Site site = (Site) sender;
        // A listener that throws stops the loop, so listeners after it miss the event.
        for (AlertListener listener : _alertListeners) {
            listener.onInformationAlarmAck(site, args);
        }
        Log.trace("<-onInformationAlarmAck");
    }

    @Override
    public void onStateChanged(Object sender) {
        Log.trace("->onStateChanged(" + sender + ")");
        Site site = (Site) sender;
        // A null sender casts to null and is skipped; otherwise the site's current isConnected
        // value is reported with its id.
        if (site != null) {
            notifySiteConnectionChanged(site.getId(), site.isConnected());
        }
        Log.trace("<-onStateChanged");
    }

    @Override
    public void onWifiConnectionChanged(Object sender, WifiConnectionDirection direction) {
        for (WifiConnectionListener listener : _wifiConnectionListeners) {
            // The manager passes itself as sender in place of the site, so Wi-Fi listeners are not
            // told which site raised the change; the direction passes through unchanged.
            listener.onWifiConnectionChanged(instance, direction);
        }
    }

    /**
     * Callbacks receive only site ids; onSiteStateChanged carries the connected state read when
     * the site reported a change.
     */
    public interface SiteManagerListener {
        public void onSiteCreated(long siteId);

        public void onSiteUpdated(long siteId);

        public void onSiteDeleted(long siteId);

        public void onSiteStateChanged(long siteId, boolean connected);
    }
}
