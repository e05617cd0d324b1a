/*
 * Parses an XML stream with a SAX reader, sends its events to a handler chosen by the numeric
 * parser type, and returns that handler's result. The type-to-class table is filled once in a
 * static block and holds only type 1; the factory builds the class by reflection through its
 * no-argument constructor. Failures during reader setup or parsing are rethrown as
 * RuntimeException.
 */
package com.nhn.android.maps.opt;

import java.io.InputStream;
import java.util.HashMap;

import com.nhn.android.maps.nmapdata.VersionSaxHandler;
import com.nhn.android.maps.nmapdata.XmlResultHandler;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XmlSaxParser {
	private final InputStream stream;
	int parserType;

	/**
	 * Shared by all instances; every class stored here must be an XmlResultHandler with an
	 * accessible no-argument constructor, because createHandler casts the result of newInstance.
	 */
	private static HashMap<Integer, Class<?>> handlerTypes;
	static {
		handlerTypes = new HashMap<Integer, Class<?>>();
		handlerTypes.put(1, VersionSaxHandler.class);
	}

	public XmlSaxParser(InputStream stream, int parserType) {
		this.stream = stream;
		this.parserType = parserType;
	}

	public Object parse() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers match on localName, which a parser fills only when it is namespace aware
		// (Android's is by default, the JVM's is not).
		factory.setNamespaceAware(true);
		XmlResultHandler handler = null;
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			handler = HandlerFactory.createHandler(this.parserType);
			// The handler has to be registered before reader.parse, since it collects the result
			// while events arrive.
			reader.setContentHandler(handler);
			reader.parse(new InputSource(this.stream));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (handler == null) {
			return null;
		}
		return handler.getResult();
	}

	static class HandlerFactory {
		public static XmlResultHandler createHandler(int parserType) {
			XmlResultHandler handler = null;
			try {
				Class handlerClass = XmlSaxParser.handlerTypes
						.get(Integer.valueOf(parserType));
				// An unknown type leaves handler null; reflection failures are printed and also
				// leave it null instead of throwing.
				if (handlerClass != null) {
					handler = (XmlResultHandler) handlerClass
							.newInstance();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			ValidationUtils.isNotNull(handler);
			return handler;
		}
	}
}
