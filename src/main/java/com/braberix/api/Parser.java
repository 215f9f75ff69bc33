package com.braberix.api;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Converts flat XML (a root element whose children hold text) to and from maps.
 */
class Parser {

    private Parser() { }

    /**
     * Maps each child element's name to its text, and "topLevelElement" to the root's name. XML
     * that cannot be parsed gives an empty map.
     */
    static Map<String, String> xmlToMap(String xml) {
        final Map<String, String> map = new HashMap<String, String>();
        try {
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            map.put("topLevelElement", root.getTagName());
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(child.getNodeName(), child.getTextContent());
                }
            }
        } catch (Exception e) {
            Logger.Log(LogLevel.Debug, "Unable to parse XML: " + e.getMessage());
        }
        return map;
    }

    /**
     * Writes each entry of the map as a child element of rootName.
     */
    static String mapToXML(String rootName, Map<?, ?> map) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(rootName).append('>');
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            xml.append('<').append(entry.getKey()).append('>')
                    .append(escape(String.valueOf(entry.getValue())))
                    .append("</").append(entry.getKey()).append('>');
        }
        return xml.append("</").append(rootName).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
