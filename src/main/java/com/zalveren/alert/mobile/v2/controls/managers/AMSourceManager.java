/*
 * Keeps a registry of data sources keyed by their id and subscribes to each one's change and alarm
 * events. Those events go out to its own listeners as source ids. A single instance comes from
 * getInstance, and initialize must run before any source call, or those calls throw
 * InvalidObjectException. Tag sources can be read through getDataSource, which resolves the site
 * by name and then the tag by site id and oid. Adding a source initializes it and removing one
 * uninitializes it, so the manager controls each registered source's lifecycle.
 */
package com.zalveren.alert.mobile.v2.controls.managers;

import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.v2.controls.enums.SourceType;
import com.zalveren.alert.mobile.v2.controls.sources.AMSource;
import com.zalveren.alert.mobile.v2.controls.sources.AMTagSourceType;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.managers.TagManager;

import java.io.InvalidObjectException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AMSourceManager implements AMSource.OnDataSourceChangedListener
{
    private static final Logger Log = LogManager.getLogger(AMSourceManager.class);

    private static AMSourceManager instance = null;

    private boolean mIsInitialized;

    /**
     * Keyed by AMSource.getId(); a plain HashMap with no locking of its own.
     */
    private final Map<String, AMSource> mSources;

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void addOnAMSourceManagerListeners(OnAMSourceManagerListener listener) {
        mOnAMSourceManagerListeners.add(listener);
    }
    public void removeOnAMSourceManagerListeners(OnAMSourceManagerListener listener) {
        mOnAMSourceManagerListeners.remove(listener);
    }

    /**
     * A CopyOnWriteArrayList, so a listener can add or remove listeners during a notification; the
     * loop in progress still walks the snapshot taken when it started.
     */
    private final List<OnAMSourceManagerListener> mOnAMSourceManagerListeners;

    private AMSourceManager() {
        mIsInitialized = false;
        mSources = new HashMap<>();
        mOnAMSourceManagerListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Lazily creates the single manager; synchronized so that two first calls cannot create two
     * instances.
     */
    public synchronized static AMSourceManager getInstance() {
        if (instance == null)
            instance = new AMSourceManager();

        return instance;
    }

    /**
     * Only flips the flag; it throws if already initialized and does not touch the sources or
     * listeners.
     */
    public void initialize() throws InvalidObjectException {
        Log.debug("->initialize()");

        if (mIsInitialized)
            throw new InvalidObjectException("Already initialized");

        Log.debug("<-initialize()");

        mIsInitialized = true;
    }

    /**
     * Clears only the flag. Sources stay in the map and subscribed, and they become reachable
     * again after the next initialize.
     */
    public void uninitialize() throws InvalidObjectException {
        Log.debug("->uninitialize()");

        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        mIsInitialized = false;

        Log.debug("<-uninitialize()");
    }

    public void addSource(AMSource source) throws InvalidObjectException {
        Log.debug("addSource");

        // Check initialization
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // Check source
        if (source == null)
            throw new IllegalArgumentException("Source cannot be null");

        // Check map
        if (mSources == null)
            throw new IllegalStateException("Sources map is not initialized");

        // Runs before the source is stored, so if it throws, the map is unchanged and the caller
        // sees the exception.
        source.initialize();

        source.addOnDataSourceChangedListener(this);

        // Put replaces any source with the same id. Example: adding B with id "s1" while A holds
        // "s1" stores B and returns A, which is then shut down below.
        AMSource previous = mSources.put(source.getId(), source);
        // The identity check keeps a re-added instance from being uninitialized and unsubscribed
        // right after it was set up again.
        if ((previous != null) && (previous != source)) {
            previous.uninitialize();

            previous.removeOnDataSourceChangedListener(this);
        }
    }

    public boolean removeSource(String id) throws InvalidObjectException {
        Log.debug("removeSource");

        // Check initialization
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // Check source
        if (id == null)
            throw new IllegalArgumentException("Source ID cannot be null");

        // Check map
        if (mSources == null)
            throw new IllegalStateException("Sources map is not initialized");

        // The source is shut down and unsubscribed before removal, so it stops sending events to
        // this manager first.
        AMSource source = mSources.get(id);
        if (source != null) {
            source.uninitialize();

            source.removeOnDataSourceChangedListener(this);
        }

        // True only when the id was registered; an unknown id gives false with no other effect.
        return (mSources.remove(id) != null);
    }

    public AMSource getSource(String id) throws InvalidObjectException {
        Log.debug(String.format("getSource(%s)", id));

        // Check initialization
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // Check source
        if (id == null)
            throw new IllegalArgumentException("Source ID cannot be null");

        // Check map
        if (mSources == null)
            throw new IllegalStateException("Sources map is not initialized");

        return mSources.get(id);
    }

    /**
     * Returns the current value of a tag-backed source, or null when the id is unknown, when the
     * source type is not AMTagSourceType, or when the site or tag cannot be found.
     */
    public Object getDataSource(String sourceId) throws InvalidObjectException {
        Log.debug(String.format("getDataSource(%s)", sourceId));

        // Check initialization
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // Check source
        if (sourceId == null)
            throw new IllegalArgumentException("Source ID cannot be null");

        // Check map
        if (mSources == null)
            throw new IllegalStateException("Sources map is not initialized");

        // Default return
        Object result = null;

        // Find source
        AMSource source = mSources.get(sourceId);
        if ((source != null) && (source.getSourceType() != null) && (source.getSourceType() instanceof AMTagSourceType)) {
            AMTagSourceType sourceType = (AMTagSourceType) source.getSourceType();
            if (sourceType != null) {
                try {
                    // Any exception from the site or tag lookup is swallowed, and the method
                    // returns null instead of throwing.
                    Site site = SiteManager.getInstance().getSiteByName(sourceType.getSiteName());
                    if (site != null) {
                        Tag tag = TagManager.getInstance().getTag(site.getId(), sourceType.getOid());
                        if (tag != null)
                            result = tag.getValue();
                    }
                } catch (Exception ex) {
                    // Cannot find tag
                }
            }
        }

        Log.debug(result);

        return result;
    }

    /**
     * Forwards only the source id; ctx and type are dropped, so listeners must look up the source
     * again if they need more.
     */
    @Override
    public void onDataSourceChanged(Object ctx, SourceType type, String id) {
        if (mOnAMSourceManagerListeners != null) {
            for (OnAMSourceManagerListener listener: mOnAMSourceManagerListeners)
                listener.onSourceValueChanged(id);
        }
    }

    /**
     * Alarm events are forwarded the same way as data changes, by source id alone, to every
     * registered listener.
     */
    @Override
    public void onAlarm(Object ctx, SourceType type, String id) {
        if (mOnAMSourceManagerListeners != null) {
            for (OnAMSourceManagerListener listener: mOnAMSourceManagerListeners)
                listener.onAlarmReceived(id);
        }
    }

    /**
     * Implemented by code that wants source value and alarm events from the manager, keyed by
     * source id.
     */
    public interface OnAMSourceManagerListener {
        void onSourceValueChanged(String sourceId);
        void onAlarmReceived(String sourceId);
    }
}
