package com.galrovex.nrg.player.utils.xml;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * SAX handler, which handles elements that contain only text
 */
public class TextElementHandler extends HandlerBase {

    /**
     * One buffer serves all elements. characters may arrive in several chunks per text node, so
     * they are appended.
     */
    private StringBuffer text = new StringBuffer();

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.HandlerBase#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.append(ch, start, length);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.HandlerBase#startElement(java.lang.String,
     * org.xml.sax.AttributeList)
     */
    @Override
    public void startElement(String name, AttributeList attributes) throws SAXException {
        // clear the buffer, because the element starts
        text.setLength(0);
    }

    /**
     * trimmed text collected since the last element start
     */
    protected final String getText() {
        // Holds only text since the latest start tag. For a parent with children, that is text
        // after its last child began.
        return text.toString().trim();
    }
}
