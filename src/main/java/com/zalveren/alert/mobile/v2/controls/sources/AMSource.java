/*
 * Builds a data source from an XML element and passes events from its source type on to its own
 * listeners. Load reads the element's Id attribute and builds an AMTagSourceType from a child
 * named Tag. initialize then starts that type and subscribes to it, and uninitialize undoes both
 * steps. Each event from the type arrives through onDataSourceTypeChanged or onAlarm and is
 * relayed to every registered OnDataSourceChangedListener, with SourceType.Tag and this source's
 * id.
 */
package com.zalveren.alert.mobile.v2.controls.sources;

import com.zalveren.alert.mobile.v2.controls.enums.SourceType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMSource implements AMSourceType.OnDataSourceTypeChangedListener
{
    private String mId;
    /**
     * Stays null when Load finds no child named Tag; initialize and uninitialize then do nothing.
     */
    private AMSourceType mSourceType = null;

    private final List<OnDataSourceChangedListener> mOnDataSourceChangedListeners = new ArrayList<>();

    public static final String SourceTag = "Tag";
    public static final String SourceId = "Id";

    public String getId()
    {
        return this.mId;
    }

    public void setId(String id) { this.mId = id; }

    public AMSourceType getSourceType() { return this.mSourceType; }

    /**
     * Listeners are notified in the order they were added, and adding the same listener twice
     * makes it fire twice.
     */
    public void addOnDataSourceChangedListener(final OnDataSourceChangedListener callback) { this.mOnDataSourceChangedListeners.add(callback); }

    public void removeOnDataSourceChangedListener(final OnDataSourceChangedListener callback) { this.mOnDataSourceChangedListeners.remove(callback); }

    private void notifyDataSourceChange(SourceType sourceType)
    {
        if (this.mOnDataSourceChangedListeners != null)
            for (OnDataSourceChangedListener callback : this.mOnDataSourceChangedListeners)
                callback.onDataSourceChanged(this, sourceType, this.mId);
    }

    private void notifyAlarmReceived(SourceType sourceType)
    {
        if (this.mOnDataSourceChangedListeners != null)
            for (OnDataSourceChangedListener callback : this.mOnDataSourceChangedListeners)
                callback.onAlarm(this, sourceType, this.mId);
    }

    /**
     * The type is started before this source subscribes to it, so events raised during the type's
     * own initialize are not relayed.
     */
    public void initialize()
    {
        if (this.mSourceType != null)
        {
            this.mSourceType.initialize();
            this.mSourceType.addOnDataSourceTypeChangedListener(this);
        }
    }

    /**
     * Unsubscribes before shutting the type down, the reverse of initialize, so events raised
     * during the type's uninitialize are not relayed.
     */
    public void uninitialize()
    {
        if (this.mSourceType != null)
        {
            this.mSourceType.removeOnDataSourceTypeChangedListener(this);
            this.mSourceType.uninitialize();
        }
    }

    /**
     * Only AMTagSourceType senders are relayed; events from any other AMSourceType subclass are
     * dropped.
     */
    @Override public void onDataSourceTypeChanged(Object sender)
    {
        if (sender instanceof AMTagSourceType) notifyDataSourceChange(SourceType.Tag);
    }

    @Override public void onAlarm(Object sender)
    {
        if (sender instanceof AMTagSourceType) notifyAlarmReceived(SourceType.Tag);
    }

    /**
     * Returns null only for a null node; otherwise a source is returned even without an Id
     * attribute or a Tag child, leaving mId or mSourceType null.
     */
    public static AMSource Load(String site, Node e)
    {
        AMSource source = null;
        if (e != null)
        {
            source = new AMSource();

            NamedNodeMap atts = e.getAttributes();
            if (atts != null && atts.getLength() > 0)
            {
                for (int j = 0; j < atts.getLength(); j++)
                {
                    Node attribute = atts.item(j);

                    // Parse the element attributes.
                    if (attribute.getNodeName().equalsIgnoreCase(SourceId))
                    {
                        source.setId(attribute.getNodeValue());
                    }
                }
            }

            NodeList nodes = e.getChildNodes();
            if (nodes != null && nodes.getLength() > 0)
            {
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    Node node = nodes.item(i);

                    // Parse the child elements.
                    if (node.getNodeName().equalsIgnoreCase(SourceTag))
                    {
                        AMTagSourceType tagSource = AMTagSourceType.Load(site, node);
                        // When there are several Tag children, each one replaces the one before
                        // it, so the last one wins.
                        if (tagSource != null) source.mSourceType = tagSource;
                    }
                }
            }
        }
        return source;
    }

    public interface OnDataSourceChangedListener
    {
        void onDataSourceChanged(final Object sender, final SourceType sourceType, final String id);
        void onAlarm(final Object sender, final SourceType sourceType, final String id);
    }
}
