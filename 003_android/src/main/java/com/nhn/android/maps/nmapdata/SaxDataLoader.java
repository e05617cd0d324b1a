/*
 * Runs a SAX parse of an input stream with a handler chosen by integer type and returns that
 * handler's result. The static registry maps type numbers to handler classes, and
 * SaxHandlerFactory instantiates them by reflection on every load, so each parse gets its own
 * handler state.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.util.Assertion;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxDataLoader {
	
	private final InputStream input; 

	int parserType;
	
	/**
	 * Shared by all loaders; only type 1, the version handler, is registered.
	 */
	private static HashMap<Integer, Class<?>> parserRegistry =
		new HashMap<Integer, Class<?>>();
	static {
		parserRegistry.put(1, VersionSaxHandler.class);
	}

	public SaxDataLoader(InputStream input, int parserType) {
		this.input = input;
		this.parserType = parserType;
	}

	public Object load() {
		
        SAXParserFactory factory = null;
        SAXParser saxParser = null;
		
        XmlResultHandler handler = null;
        
		try {
			
			factory = SAXParserFactory.newInstance();
			saxParser = factory.newSAXParser();
			XMLReader parser = saxParser.getXMLReader();
			
			handler = SaxHandlerFactory.createHandler(parserType);
			parser.setContentHandler(handler);
			// The handler callbacks all run inside this call, so the result is ready once it
			// returns.
			parser.parse(new InputSource(input));
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return handler != null ? handler.getResult() : null;
	}
	
	static class SaxHandlerFactory {
		
		public static XmlResultHandler createHandler(int parserType) {
			
			XmlResultHandler handler = null;
			
			Class<?> clazz;
			try {
				clazz = parserRegistry.get(parserType);
				if (clazz != null) {
					// Needs an accessible no-argument constructor; reflection failures are only
					// printed and leave the handler null.
					handler = (XmlResultHandler) clazz.newInstance();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			
			Assertion.checkNotNull(handler);
			
			return handler;
		}
		
	}
}
