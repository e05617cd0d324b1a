/*
 * SAX handler base that exposes what it built through getResult.
 */
package com.nhn.android.maps.nmapdata;

import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlResultHandler extends DefaultHandler {
	public abstract Object getResult();
}
