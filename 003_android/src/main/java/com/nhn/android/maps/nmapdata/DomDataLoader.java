package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.DataConstant;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.opt.DomResponseHandler;
import com.nhn.android.maps.opt.TileUrlXmlParser;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DomDataLoader {
	
	/**
	 * Read once by load(), which does not close it.
	 */
	private final InputStream input;
	
	int parserType;

	public DomDataLoader(InputStream input, int parserType) {
		this.input = input;
		this.parserType = parserType;
	}

	public Object load() {
		
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		DomResponseHandler parser = null;
		
		try {
			
			factory = DocumentBuilderFactory.newInstance(); 
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(input));
			// Merges adjacent text nodes, so a handler reading an element's text sees one node per
			// run.
			doc.getDocumentElement().normalize();
			
			// An unknown type yields no handler: the document is still parsed, but load() then
			// returns null.
			parser = DomParserFactory.createParser(parserType);
			if (parser != null) {
				parser.parse(doc);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return parser != null ? parser.getResult() : null;
	}
	
	/**
	 * Reads an optional minus and the leading run of digits and ignores the rest. For example,
	 * "12px" gives 12, "-7.5" gives -7, and "abc", "-x", null or empty give 0. A lone minus is not
	 * taken as a sign, because at least two bytes are required. A digit run beyond int range makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static int toInt(String text) {
		
		if (text == null || text.length() == 0) {
			return 0;
		}

		int intval = 0;

		byte[] bytes = text.getBytes();
		int len = bytes.length;

		boolean isNegative = false;
		int startPos = 0;
		if (len >= 2) {
			if (bytes[0] == '-') {
				if (bytes[1] >= '0' && bytes[1] <= '9') {
					isNegative = true;
					startPos = 1;
				}
			}
		}
		
		int endPos = startPos;

		while (endPos < len && bytes[endPos] >= '0' && bytes[endPos] <= '9') {
			endPos += 1;
		}

		if (endPos > 0) {
		    if (isNegative) {
			    intval = 0 - Integer.parseInt(text.substring(startPos, endPos));
		    } else {
		        intval = Integer.parseInt(text.substring(startPos, endPos));
		    }
		}
		
		return intval;
	}
	
	/**
	 * Unparsable text is logged and yields 0, the same as null or empty text.
	 */
	public static double toDouble(String text) {
		
		if (text == null || text.length() == 0) {
			return 0;
		}

		double doubleval = 0;
		
		try {
			doubleval = Double.parseDouble(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return doubleval;
	}

	static class DomParserFactory {

		public static DomResponseHandler createParser(int parserType) {
			
			switch (parserType) {
		    case 1:
		    	return new TileUrlXmlParser();
		    case 2:
		    	return new PlacemarkParser();
		    default:
		    	return null;
			}
		}
		
		/**
		 * Starts from the generic parsing-failure code and message. A root-level error_code and
		 * message pair overrides them when present; otherwise code and msg under an error child
		 * do.
		 */
		public static NMapError createParseError(Element root, DomResponseHandler parser) {
			
			NMapError errInfo = new NMapError(DataConstant.kParsingFail,
					"Failed to parse XML data");
			
			Element errCodeElem = parser.findChild(root, "error_code");
			if (errCodeElem != null) {
				errInfo.code = DomDataLoader.toInt(parser.getText(errCodeElem));
				
				Element msgElem = parser.findChild(root, "message");
				if (msgElem != null) {
					errInfo.message = parser.getText(msgElem);
				}
			} else {
				Element errElem = parser.findChild(root, "error");
				if (errElem != null) {
					
					Element codeElem = parser.findChild(errElem, "code");
					if (codeElem != null) {
						errInfo.code = DomDataLoader.toInt(parser.getText(codeElem));
					}
					
					Element msgElem = parser.findChild(errElem, "msg");
					if (msgElem != null) {
						errInfo.message = parser.getText(msgElem);
					}
					
				}
			}
			
			return errInfo;
		}
	}

}
