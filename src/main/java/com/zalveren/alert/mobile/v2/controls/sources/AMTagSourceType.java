/*
 * Watches the alarm events of SiteManager for one alarm id on one site and notifies its listeners
 * when that alarm changes. Load takes the site name and the alarm id from the Tag element.
 * initialize registers with SiteManager and resolves the site name to a numeric site id. Every
 * alarm callback compares the sender site's id and the alarm's id with that stored pair and, on a
 * match, calls onAlarm on each listener. uninitialize clears the site id and unregisters, so
 * initialize must run again before matching resumes.
 */
package com.zalveren.alert.mobile.v2.controls.sources;

import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Tag Source Type Class, Source Type for a Tag Control in all its State.
 */
public class AMTagSourceType extends AMSourceType implements AlertListener
{
    private static final Logger Log = LogManager.getLogger(AMTagSourceType.class.getName());
    public static final String TagOid = "Id";

    private String mSiteName;
    /**
     * Alarm id to match; stays 0 when the Id attribute is missing or is not an integer.
     */
    private int mOid;
    /**
     * Set by initialize from the site name; 0 at first and after uninitialize, and left unchanged
     * when the name does not resolve to a site.
     */
    private long _siteId;

    public String getSiteName()
    {
        return this.mSiteName;
    }

    public void setSiteName(String siteName)
    {
        this.mSiteName = siteName;
    }

    public int getOid()
    {
        return this.mOid;
    }

    public void setOid(int oid) { this.mOid = oid; }

    /**
     * Method to notify all OnDataSourceTypeChanged callback.
     */
    private void notifyDataSourceTypeChanged()
    {
        if (this.mOnDataSourceTypeChangedListeners != null)
            for (OnDataSourceTypeChangedListener callback : this.mOnDataSourceTypeChangedListeners)
                callback.onDataSourceTypeChanged(this);
    }

    /**
     * Method to notify all OnDataSourceTypeChanged callback of an alarm update.
     */
    private void notifyAlarmUpdated()
    {
        if (this.mOnDataSourceTypeChangedListeners != null)
            for (OnDataSourceTypeChangedListener callback : this.mOnDataSourceTypeChangedListeners)
                callback.onAlarm(this);
    }

    /**
     * Registration comes before the lookup, so the listener stays registered even when the lookup
     * throws; the error is only logged, and _siteId keeps its previous value.
     */
    public void initialize()
    {
        // Subscribe to alarm updates.
        SiteManager.getInstance().addOnAlertListener(this);

        try
        {
            Site site = SiteManager.getInstance().getSiteByName(this.mSiteName);
            if (site != null) this._siteId = site.getId();
        }
        catch (Exception e)
        {
            Log.error(e);
        }
    }

    public void uninitialize()
    {
        // Unsubscribing to alarm updates.
        this._siteId = 0;
        SiteManager.getInstance().removeOnAlertListener(this);
    }

    /**
     * Returns null only for a null node. The site name is stored only when an Id attribute is
     * present, and it is set before parsing, so an id of "abc" still records the site but leaves
     * mOid at 0 after the error is logged.
     */
    public static AMTagSourceType Load(String site, Node e)
    {
        AMTagSourceType tagSource = null;
        if (e != null)
        {
            tagSource = new AMTagSourceType();

            NamedNodeMap atts = e.getAttributes();
            if (atts != null && atts.getLength() > 0)
            {
                for (int j = 0; j < atts.getLength(); j++)
                {
                    Node attribute = atts.item(j);

                    // Parse the element attributes.
                    if (attribute.getNodeName().equalsIgnoreCase(TagOid))
                    {
                        try
                        {
                            tagSource.setSiteName(site);
                            tagSource.mOid = Integer.parseInt(attribute.getNodeValue());
                        }
                        catch (NumberFormatException ex)
                        {
                            Log.error(ex);
                        }
                    }
                }
            }
        }
        return tagSource;
    }

    @Override
    public void onAlarm(Object sender, OnAlarmEventArgs args)
    {
        // The sender must be a Site or the cast throws. Example: with _siteId 7 and mOid 42, alarm
        // 42 from site 7 notifies listeners, while alarm 42 from site 8 or alarm 41 from site 7
        // does not.
        Site site = (Site) sender;
        if (site.getId() == this._siteId && args.getAlarm().getId() == mOid)
        {
            notifyAlarmUpdated();
        }
    }

    @Override
    public void onAlarmReset(Object sender, OnAlarmEventArgs args)
    {
        // Same match rule as onAlarm; listeners cannot tell a reset from a new alarm, because both
        // call onAlarm.
        Site site = (Site) sender;
        if (site.getId() == this._siteId && args.getAlarm().getId() == mOid)
        {
            notifyAlarmUpdated();
        }
    }

    @Override
    public void onAlarmAck(Object sender, OnAlarmEventArgs args)
    {
        // An acknowledgement is matched and reported in the same way as a new alarm.
        Site site = (Site) sender;
        if (site.getId() == this._siteId && args.getAlarm().getId() == mOid)
        {
            notifyAlarmUpdated();
        }
    }

    @Override
    public void onInformationAlarm(Object sender, OnAlarmEventArgs args)
    {
        // Information alarms use the same site and id match as ordinary alarms.
        Site site = (Site) sender;
        if (site.getId() == this._siteId && args.getAlarm().getId() == mOid)
        {
            notifyAlarmUpdated();
        }
    }

    @Override
    public void onInformationAlarmReset(Object sender, OnAlarmEventArgs args)
    {
        // Same match and notification as onInformationAlarm.
        Site site = (Site) sender;
        if (site.getId() == this._siteId && args.getAlarm().getId() == mOid)
        {
            notifyAlarmUpdated();
        }
    }

    @Override
    public void onInformationAlarmAck(Object sender, OnAlarmEventArgs args)
    {
        // Same match and notification as onInformationAlarm.
        Site site = (Site) sender;
        if (site.getId() == this._siteId && args.getAlarm().getId() == mOid)
        {
            notifyAlarmUpdated();
        }
    }

    /**
     * Alert events are not checked against this tag, so they never reach listeners.
     */
    @Override
    public void onAlertEvent(Object sender, OnAlertEventEventArgs args)
    {
        // Do Nothing
    }

    @Override
    public void onAlertEventReset(Object sender, OnAlertEventEventArgs args)
    {
        // Do Nothing
    }

    /**
     * Service messages are ignored in the same way.
     */
    @Override
    public void onServiceMessage(Object sender, OnServiceMessageEventArgs args)
    {
        // Do Nothing
    }
}
