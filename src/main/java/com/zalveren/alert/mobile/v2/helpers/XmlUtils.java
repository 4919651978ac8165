/*
 * Converts between a map of preference values and XML. writeMapXml writes each supported value as
 * one element named after its Java type and keyed by a name attribute. readMapXml walks the
 * parser's events and rebuilds a HashMap from those same elements.
 */
package com.zalveren.alert.mobile.v2.helpers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a preference map in the shared preferences file format:
 * {@code <map><boolean name="k" value="true"/><string name="s">text</string>...</map>}.
 * Only boolean, int, long, float and string values are kept; other entries (string sets) are
 * skipped both ways.
 */
public class XmlUtils {

    public static void writeMapXml(Map<String, ?> map, OutputStream out) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        // The output is encoded as UTF-8, and the declaration is written as standalone.
        serializer.setOutput(out, "utf-8");
        serializer.startDocument(null, true);
        serializer.startTag(null, "map");
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // The element name comes from the value's runtime type. For example, Integer 5 under
            // key "k" becomes an int element with name "k" and value "5". A null value matches no
            // instanceof test, so it is skipped like any unsupported type.
            String tag = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int"
                    : value instanceof Long ? "long" : value instanceof Float ? "float"
                    : value instanceof String ? "string" : null;
            if (tag == null)
                continue;
            serializer.startTag(null, tag);
            serializer.attribute(null, "name", entry.getKey());
            // A string goes in as element text so it can hold any characters. Other types go in a
            // value attribute through toString; Float 1.5 becomes "1.5", which Float.valueOf reads
            // back.
            if (value instanceof String)
                serializer.text((String) value);
            else
                serializer.attribute(null, "value", value.toString());
            serializer.endTag(null, tag);
        }
        serializer.endTag(null, "map");
        serializer.endDocument();
    }

    public static Map<String, Object> readMapXml(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        Map<String, Object> map = new HashMap<>();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // Only a start tag can carry the name attribute. Text, end tags and other events give
            // null and are passed over.
            String name = (event == XmlPullParser.START_TAG) ? parser.getAttributeValue(null, "name") : null;
            // Unnamed elements (the map itself, the strings inside a set) are not entries.
            if (name == null)
                continue;
            String tag = parser.getName();
            String value = parser.getAttributeValue(null, "value");
            // nextText reads the element's text and stops at its end tag, so the text is not met
            // again as a separate event. An empty string element gives "". A missing or malformed
            // value attribute makes Integer, Long or Float.valueOf throw NumberFormatException,
            // while Boolean.valueOf gives false instead. With a duplicate name, the later element
            // replaces the earlier one in the map.
            if (tag.equals("string"))
                map.put(name, parser.nextText());
            else if (tag.equals("boolean"))
                map.put(name, Boolean.valueOf(value));
            else if (tag.equals("int"))
                map.put(name, Integer.valueOf(value));
            else if (tag.equals("long"))
                map.put(name, Long.valueOf(value));
            else if (tag.equals("float"))
                map.put(name, Float.valueOf(value));
        }
        return map;
    }
}
