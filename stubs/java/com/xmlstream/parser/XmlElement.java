// Stand-in for the xmlstream parser library, which no registry here serves: one parsed element with
// its attributes, its text and its child elements, as handed to an ElementHandler.
package com.xmlstream.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlElement {
    private final String name;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final StringBuilder text = new StringBuilder();
    private final List<XmlElement> children = new ArrayList<XmlElement>();

    XmlElement(String name) {
        this.name = name;
    }

    /** The qualified name as written, e.g. "item" or "media:thumbnail". */
    public String getName() {
        return name;
    }

    /** The attribute's value, or null. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** The element's own text, trimmed. */
    public String getText() {
        return text.toString().trim();
    }

    /** The first child with this name, or null. */
    public XmlElement getChild(String name) {
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The text of the first child with this name, or null when there is no such child. */
    public String getChildText(String name) {
        XmlElement child = getChild(name);
        return child == null ? null : child.getText();
    }

    public List<XmlElement> getChildren(String name) {
        List<XmlElement> found = new ArrayList<XmlElement>();
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                found.add(child);
            }
        }
        return found;
    }

    void putAttribute(String name, String value) {
        attributes.put(name, value);
    }

    void appendText(String more) {
        text.append(more);
    }

    void addChild(XmlElement child) {
        children.add(child);
    }
}
