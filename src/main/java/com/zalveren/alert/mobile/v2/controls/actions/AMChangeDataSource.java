/*
 * Pairs a data source id with a value for an action, either passed to the constructor or read from
 * the SourceId and Value attributes of an XML node. Load turns a null node into a null result.
 */
package com.zalveren.alert.mobile.v2.controls.actions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Change datasource
 * 
 */
public class AMChangeDataSource extends AMAction {
    private String mSourceId;

    public String getSourceId() {
        return mSourceId;
    }

    public void setSourceId(String sourceId) {
        this.mSourceId = sourceId;
    }

    /**
     * Declared as Object, but Load always stores the raw attribute string here.
     */
    private Object mData;

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        this.mData = data;
    }

    public AMChangeDataSource() {
    }

    public AMChangeDataSource(String sourceId, Object data) {
        super();
        this.mSourceId = sourceId;
        this.mData = data;
    }

    /**
     * Attribute names match without regard to case and all others are ignored; a missing SourceId
     * or Value leaves that field null.
     */
    public static AMChangeDataSource Load(Node node) {
        AMChangeDataSource changeDataSource = null;
        if (node == null)
            return changeDataSource;

        changeDataSource = new AMChangeDataSource();

        NamedNodeMap attributes = node.getAttributes();
        if ((attributes != null) && (attributes.getLength() > 0)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node compAttr = attributes.item(i);
                if (compAttr.getNodeName().equalsIgnoreCase("SourceId")) {
                    changeDataSource.setSourceId(compAttr.getNodeValue());
                } else if (compAttr.getNodeName().equalsIgnoreCase("Value")) {
                    changeDataSource.setData(compAttr.getNodeValue());
                }
            }
        }
        return changeDataSource;
    }
}
