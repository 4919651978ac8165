/*
 * Holds one page of the layout, built by Load from a single DOM element: its id, name and
 * resolution, the data sources in its Sources list, and its views. Load reads the element's
 * attributes first, then walks its children. Each Source goes to AMSource.Load with the page name,
 * and each View goes to AMView.Load. The getters return the page's own lists, so a caller that
 * changes them changes the page.
 */
package com.zalveren.alert.mobile.v2.controls;

import com.zalveren.alert.mobile.v2.controls.sources.AMSource;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Represent a page (displayed screen)
public class AMPage {
    private int mId = 0;
    private String mName = null;
    /**
     * Defaults of 240 by 320, kept when the element has no XResolution or YResolution attribute.
     */
    private int mXResolution = 240;
    private int mYResolution = 320;
    /**
     * Final and created in the constructor, so never null; Load appends to them directly.
     */
    private final List<AMSource> mSources;
    private final List<AMView> mViews;

    public AMPage() {
        mSources = new ArrayList<>();
        mViews = new ArrayList<>();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getXResolution() {
        return mXResolution;
    }

    public void setXResolution(int xResolution) {
        mXResolution = xResolution;
    }

    public int getYResolution() {
        return mYResolution;
    }

    public void setYResolution(int yResolution) {
        mYResolution = yResolution;
    }

    public List<AMSource> getSources() {
        return mSources;
    }

    public List<AMView> getViews() {
        return mViews;
    }

    public static AMPage Load(NodeList nList) {
        AMPage amPage = null;
        // A page is built only when the list holds exactly one node; null, an empty list or
        // several nodes give null. The Text attribute sets the page name, other names are ignored,
        // and parseInt throws on a non-numeric Id or resolution.
        if (nList != null && nList.getLength() > 0 && nList.getLength() == 1) {
            amPage = new AMPage();
            NamedNodeMap listNamedNode = nList.item(0).getAttributes();
            if (listNamedNode != null && listNamedNode.getLength() > 0) {
                for (int index = 0; index < listNamedNode.getLength(); index++) {
                    Node n = listNamedNode.item(index);
                    // load particular attribute
                    if (n.getNodeName().equalsIgnoreCase(AMControl.AttribId)) {
                        amPage.setId(Integer.parseInt(n.getNodeValue()));
                    } else if (n.getNodeName().equalsIgnoreCase(AMControl.AttribText)) {
                        amPage.setName(n.getNodeValue());
                    } else if (n.getNodeName().equalsIgnoreCase(AMControl.AttribXResolution)) {
                        amPage.setXResolution(Integer.parseInt(n.getNodeValue()));
                    } else if (n.getNodeName().equalsIgnoreCase(AMControl.AttribYResolution)) {
                        amPage.setYResolution(Integer.parseInt(n.getNodeValue()));
                    }
                }
            }
            // Load AMPage content
            NodeList nPage = nList.item(0).getChildNodes();
            if (nPage != null && nPage.getLength() > 0) {
                for (int index = 0; index < nPage.getLength(); index++) {
                    Node nNode = nPage.item(index);
                    // Children are matched by name case-insensitively; text and comment nodes
                    // between elements match neither name and are skipped. Sources and View
                    // elements can appear in any number and order, and views are kept in document
                    // order.
                    if (nNode.getNodeName().equalsIgnoreCase(AMControl.SourceList)) {
                        // Load AMPage source list
                        NodeList nSource = nNode.getChildNodes();
                        if (nSource != null && nSource.getLength() > 0) {
                            for (int count = 0; count < nSource.getLength(); count++) {
                                Node item = nSource.item(count);
                                // Inside Sources only Source elements count, and a null result
                                // from AMSource.Load is dropped.
                                if (item != null && item.getNodeName() != null && item.getNodeName().equalsIgnoreCase(AMControl.Source)) {
                                    // The page name given here comes from the Text attribute,
                                    // which the attribute loop has already read; without that
                                    // attribute it is null.
                                    AMSource amSource = AMSource.Load(amPage.getName(), item);
                                    if (amSource != null)
                                        amPage.mSources.add(amSource);
                                }
                            }
                        }
                    } else if (nNode.getNodeName().equalsIgnoreCase(AMControl.View)) {
                        // A View element that loads as null is skipped.
                        AMView amView = AMView.Load(nNode);
                        if (amView != null && amPage.getViews() != null) {
                            amPage.getViews().add(amView);
                        }
                    }
                }
            }
        }
        return amPage;
    }
}
