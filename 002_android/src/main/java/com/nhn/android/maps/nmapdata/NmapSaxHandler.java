/*
 * Drives SAX parsing into a result object. For each element it looks up an XmlEnum handler by
 * local name, or, when pathTracker is set, by a string from PathStack.joinPath. The handler reads
 * the attributes at the start and gets the element's collected text at the end. Text is buffered
 * only while the handler of the last started element asked for it, and getResult returns target as
 * the handlers filled it.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.opt.PathStack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NmapSaxHandler<E> extends XmlResultHandler {

	public static interface XmlEnum<E> {
		public boolean startElement(E container, Attributes attrs);

		public void endElement(E container, String text);
	}

	private StringBuilder buffer = null;
	private boolean collecting = false;
	protected E target = null;
	protected PathStack pathTracker;

	@Override
	public Object getResult() {
		return target;
	}

	/**
	 * Returns null here, so unless a subclass overrides it no element gets a handler and no text
	 * is collected.
	 */
	public XmlEnum<E> findXmlEnum(String localName) {
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (collecting) {
			buffer.append(ch, start, length);
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
		// buffer is created only here, so characters and endElement depend on startDocument having
		// run first.
		buffer = new StringBuilder();
	}

	@Override
	public void startElement(String namespaceURI, String localName, // short
																	// name
			String qName, // qualified name
			Attributes attrs) throws SAXException {
		super.startElement(namespaceURI, localName, qName, attrs);
		if (pathTracker != null) {
			pathTracker.push(localName);
		}
		// The push comes before the lookup, so a path search can include the current element.
		XmlEnum<E> xe = findHandler(localName);
		if (xe == null) {
			collecting = false;
			return;
		}
		try {
			collecting = xe.startElement(target, attrs);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void endElement(String namespaceURI, String localName, // short name
			String qName // qualified name
	) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		XmlEnum<E> xe = findHandler(localName);
		if (xe != null) {
			try {
				xe.endElement(target, buffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		// Clearing after every end means a parent's text that follows a nested child's end is not
		// collected.
		collecting = false;
		buffer.setLength(0);
		if (pathTracker != null) {
			pathTracker.pop();
		}
	}

	private XmlEnum<E> findHandler(String localName) {
		XmlEnum<E> xe = findXmlEnum(localName);
		if (xe == null && this.pathTracker != null) {
			// With the depth of 2 from getSearchDepth, the loop tries only joinPath(1).
			int search_depth = getSearchDepth();
			for (int i = 1; i < search_depth; i++) {
				xe = findXmlEnum(this.pathTracker.joinPath(i));
				if (xe != null)
					break;
			}
		}
		return xe;
	}

	int getSearchDepth() {
		return 2;
	}
}
