/*
 * Fills an NMapPlacemark from a DOM response. It takes the administrative names and coordinates
 * from the root's item child, or error details when there is no item.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.maps.opt.DomResponseHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlacemarkParser extends DomResponseHandler {
	
	private NMapPlacemark placemark = null;

	@Override
	public Object getResult() {
		return placemark;
	}

	@Override
	public void parse(Document doc) {
		
		// A fresh placemark is made per parse, so getResult returns null only before the first
		// parse.
		placemark = new NMapPlacemark();
		
		Element root = doc.getDocumentElement();
		
		Element item = findChild(root, "item");
		if (item != null) {
			
			Element doTag = findChild(item, "do");
			placemark.doName = getText(doTag);
			
			Element si = findChild(item, "si");
			placemark.siName = getText(si);
			
			Element dong = findChild(item, "dong");
			placemark.dongName = getText(dong);
			
			Element longitudeElem = findChild(item, "longitude");
	        placemark.longitude = DomDataLoader.toDouble(getText(longitudeElem));
	        
	        Element latitudeElem = findChild(item, "latitude");
	        placemark.latitude = DomDataLoader.toDouble(getText(latitudeElem));
		} else {
			
			// Uses the same error-shape rules as every other DOM response.
			placemark.errInfo = DomDataLoader.DomParserFactory.createParseError(root, this);
		}
	}
}
