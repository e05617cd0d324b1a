/*
 * Turns a DOM response into one NMapPlacemark. The address names and coordinates are read from the
 * root's "item" child. When that child is absent, errInfo is filled from the root element. Each
 * parse call replaces the previous result with a new placemark.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlacemarkXmlParser extends DomResponseHandler
{
  /**
   * Null until parse has run; getResult returns it as is.
   */
  private NMapPlacemark placemark = null;

  @Override
  public Object getResult() {
    return this.placemark;
  }

  @Override
  public void parse(Document doc) {
    this.placemark = new NMapPlacemark();

    Element rootElement = doc.getDocumentElement();
    Element itemElement = getChild(rootElement, "item");
    if (itemElement != null) {
      Element doElement = getChild(itemElement, "do");
      this.placemark.doName = getText(doElement);

      Element siElement = getChild(itemElement, "si");
      this.placemark.siName = getText(siElement);

      Element dongElement = getChild(itemElement, "dong");
      this.placemark.dongName = getText(dongElement);

      Element longitudeElement = getChild(itemElement, "longitude");
      this.placemark.longitude = DomResponseParser.parseDoubleSafe(getText(longitudeElement));

      Element latitudeElement = getChild(itemElement, "latitude");
      this.placemark.latitude = DomResponseParser.parseDoubleSafe(getText(latitudeElement));
    } else {
      this.placemark.errInfo = DomResponseParser.HandlerFactory.parseError(rootElement, this);
    }
  }
}
