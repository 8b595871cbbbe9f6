/*
 * Collects the text of the verify_response element during a SAX parse. If the element appears more
 * than once, the last one wins; if it never appears, the result stays null.
 */
package com.galrovex.nrg.player.license2;

import com.galrovex.nrg.player.utils.xml.TextElementHandler;

import org.xml.sax.SAXException;

public final class VerifyResponseHandler extends TextElementHandler {
  private String verifyResult;

  @Override
  public final void endElement(String localName) throws SAXException {
    if ("verify_response".equals(localName)) {
      verifyResult = getText();
    }
  }

  public final String getVerifyResult() {
    return verifyResult;
  }
}
