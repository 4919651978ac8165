/*
 * Loads every XML page definition from a folder once and keeps the parsed pages in memory for
 * lookup by name or id. A single process-wide instance is reached through getInstance. Call
 * initialize before any lookup and uninitialize before loading again, because a second initialize
 * throws. Each file is parsed on its own; a broken file is logged and skipped, so the remaining
 * pages still load. Lookups scan the list in load order and return the first match or null.
 */
package com.zalveren.alert.mobile.v2.controls.managers;

import com.zalveren.alert.mobile.v2.controls.AMPage;
import com.zalveren.alert.mobile.v2.helpers.XmlFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AMPageManager
{
    private static final Logger Log = LogManager.getLogger(AMPageManager.class);

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one manager.
     */
    private static AMPageManager instance = null;

    private boolean mIsInitialized;

    private List<AMPage> mPageList;

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change the manager's pages.
     */
    public List<AMPage> getPageList() {
        return mPageList;
    }

    private AMPageManager() {
        mIsInitialized = false;

        mPageList = new ArrayList<>();
    }

    public synchronized static AMPageManager getInstance() {
        if (instance == null)
            instance = new AMPageManager();

        return instance;
    }

    /**
     * Throws if called twice without uninitialize. If the parser cannot take the settings below,
     * it throws before any file is read and the manager stays uninitialized.
     */
    public void initialize(File xmlFolder) throws InvalidObjectException {
        Log.debug("->initialize(" + xmlFolder + ")");

        if (mIsInitialized)
            throw new InvalidObjectException("Already initialized");

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // These settings make the parser reject any DOCTYPE, leave external general and
            // parameter entities unresolved, and ignore XInclude.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
        } catch (ParserConfigurationException e) {
            Log.error("Error while configuring XML parser", e);
            throw new InvalidObjectException("Impossible to configure XML parser with security");
        }

        // Iterating all files from dir
        String[] xmlFiles = (xmlFolder != null) ? xmlFolder.list(new XmlFilenameFilter()) : null;
        // A null folder, or a path for which list returns null (for example, one that is not a
        // directory), loads no pages, yet the manager is still marked initialized.
        if (xmlFiles != null) {
            for (String xmlFilename : xmlFiles) {
                Log.info(String.format("Loading XML: %s", xmlFilename));

                File xmlFile = new File(xmlFolder, xmlFilename);
                try {
                    // A new builder is made for each file from the factory configured above. Files
                    // are read in the order File.list returns, which is not sorted, so with
                    // duplicate names or ids the page that wins is not fixed.
                    DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                    Document doc = builder.parse(xmlFile);
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    // The absolute path "/Page" matches the document element only if it is named
                    // exactly Page, since XPath is case-sensitive; any other root gives an empty
                    // node list to AMPage.Load.
                    String expression = String.format("/%s", "Page");
                    Object nl = xPath.evaluate(expression, doc, XPathConstants.NODESET);
                    AMPage page = AMPage.Load((NodeList) nl);
                    // Only non-null results from AMPage.Load are kept; the list is not checked for
                    // duplicate names or ids.
                    if (page != null)
                        mPageList.add(page);
                } catch (ParserConfigurationException e) {
                    Log.error(e.getMessage(), e);
                } catch (SAXException e) {
                    Log.error(e.getMessage(), e);
                } catch (IOException e) {
                    Log.error(e.getMessage(), e);
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }

        // Set even when zero pages loaded, so isInitialized does not mean any page exists.
        mIsInitialized = true;

        Log.debug("<-initialize()");
    }

    /**
     * Clears all pages so that initialize can be called again, possibly with another folder.
     */
    public void uninitialize() throws InvalidObjectException {
        Log.debug("->uninitialize()");

        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        mPageList.clear();

        mIsInitialized = false;

        Log.debug("<-uninitialize()");
    }

    /**
     * Compares names ignoring case and returns the first match in load order; a null name matches
     * nothing and gives null.
     */
    public AMPage getPage(String pageName) {
        AMPage result = null;
        for (AMPage page : mPageList) {
            if (page.getName().equalsIgnoreCase(pageName)) {
                result = page;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first page whose id equals pageId, or null; with an empty list, such as after
     * uninitialize, it is always null.
     */
    public AMPage getPage(int pageId) {
        AMPage result = null;
        for (AMPage page : mPageList) {
            if (page.getId() == pageId) {
                result = page;
                break;
            }
        }
        return result;
    }
}
