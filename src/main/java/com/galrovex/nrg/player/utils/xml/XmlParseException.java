/*
 * Reports an XML parse failure as a SAXException carrying only a message.
 */
package com.galrovex.nrg.player.utils.xml;

import org.xml.sax.SAXException;

/**
 * Ошибка парсинга XML
 */
public final class XmlParseException extends SAXException {
    public XmlParseException(final String message) {
        super(message);
    }
}
