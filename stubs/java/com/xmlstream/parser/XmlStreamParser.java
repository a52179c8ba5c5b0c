// Stand-in for the xmlstream parser library, which no registry here serves: a streaming parser over
// the platform's XmlPullParser. It builds only the elements that a handler receives, hands each to
// its handler as soon as it ends, and stops when running is cleared.
package com.xmlstream.parser;

import com.xmlstream.parser.handler.ElementHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class XmlStreamParser<T> {
    /** Cleared from another thread to stop a parse between two XML events. */
    public volatile boolean running = true;

    private final ElementHandler<T>[] handlers;

    @SuppressWarnings("unchecked")
    public XmlStreamParser(ElementHandler[] handlers) {
        this.handlers = handlers;
    }

    public void parse(InputStream input, T target) throws XmlParseException, IOException {
        // One stack a handler: the elements open inside the child it is collecting.
        List<Deque<XmlElement>> open = new ArrayList<Deque<XmlElement>>();
        for (int i = 0; i < handlers.length; i++) {
            open.add(new ArrayDeque<XmlElement>());
        }
        Deque<String> path = new ArrayDeque<String>();
        boolean sawRoot = false;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(input, null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && running;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String parentPath = join(path);
                    XmlElement element = new XmlElement(parser.getName());
                    for (int a = 0; a < parser.getAttributeCount(); a++) {
                        element.putAttribute(parser.getAttributeName(a), parser.getAttributeValue(a));
                    }
                    for (int i = 0; i < handlers.length; i++) {
                        Deque<XmlElement> stack = open.get(i);
                        if (!stack.isEmpty()) {
                            stack.peek().addChild(element);
                            stack.push(element);
                        } else if (handlers[i].getPath().equals(parentPath)) {
                            stack.push(element);
                        }
                    }
                    path.addLast(parser.getName());
                    sawRoot = true;
                } else if (event == XmlPullParser.TEXT) {
                    if (path.isEmpty() && parser.getText().trim().length() > 0) {
                        throw new XmlParseException("text outside the root element at line "
                                + parser.getLineNumber(), null);
                    }
                    for (Deque<XmlElement> stack : open) {
                        if (!stack.isEmpty()) {
                            stack.peek().appendText(parser.getText());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    path.removeLast();
                    for (int i = 0; i < handlers.length; i++) {
                        Deque<XmlElement> stack = open.get(i);
                        if (!stack.isEmpty()) {
                            XmlElement done = stack.pop();
                            if (stack.isEmpty()) {
                                handlers[i].handle(done, target);
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
        if (running && !sawRoot) {
            throw new XmlParseException("no root element", null);
        }
    }

    private static String join(Deque<String> path) {
        StringBuilder joined = new StringBuilder();
        for (String name : path) {
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(name);
        }
        return joined.toString();
    }
}
