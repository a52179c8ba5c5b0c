// Stand-in for the xmlstream parser library, which no registry here serves: receives, one at a
// time, each complete child element of the element at its path.
package com.xmlstream.parser.handler;

import com.xmlstream.parser.XmlElement;

public abstract class ElementHandler<T> {
    private final String path;

    /**
     * @param path the element whose children this handler receives, as qualified names joined by
     *     '/' from the root, e.g. "rss/channel"
     */
    protected ElementHandler(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    public abstract void handle(XmlElement element, T target);
}
