// Stand-in for the xmlstream parser library, which no registry here serves: the error that parse()
// raises for a document that is not well-formed XML.
package com.xmlstream.parser;

public class XmlParseException extends Exception {
    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
