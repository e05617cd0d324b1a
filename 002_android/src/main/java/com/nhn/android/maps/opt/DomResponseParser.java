/*
 * Turns an XML response stream into a result object: parse builds a DOM document from the stream,
 * normalizes it, picks a handler by the numeric parser type given at construction and returns
 * whatever that handler produced. Any failure while building or walking the document is rethrown
 * unchecked, while an unknown type quietly yields null. The static helpers parseIntSafe and
 * parseDoubleSafe turn element text into numbers with zero as the fallback, and
 * HandlerFactory.parseError uses them to fill an NMapError from either of two error layouts.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.DataConstant;
import com.nhn.android.maps.nmapmodel.NMapError;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DomResponseParser {

	private final InputStream stream;

	int parserType;

	public DomResponseParser(InputStream stream, int parserType) {
		this.stream = stream;
		this.parserType = parserType;
	}

	/**
	 * xml 리스폰스 파서.
	 * 
	 * @return 리스폰스 파서에서 생성한 객체. 핸들러가 없는 경우 null.
	 */
	public Object parse() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DomResponseHandler handler = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(this.stream));
			// normalize merges adjacent text nodes, so handlers reading an element's text see it
			// as one node.
			document.getDocumentElement().normalize();
			// The handler is created only after the document parsed, so a malformed stream throws
			// before any handler exists.
			handler = HandlerFactory.createHandler(this.parserType);
			if (handler != null) {
				handler.parse(document);
			}
		} catch (Exception e) {
			// Parser setup, I/O, XML and handler errors all leave as one unchecked
			// RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		}

		return (handler != null) ? handler.getResult() : null;
	}

	/**
	 * String의 앞부분에서 연속된 숫자값을 가져옴. 음수 가능.
	 * 
	 * @param s
	 *            기준 문자열
	 * @return 문자열에서 가져온 숫자값. 실패시 0.
	 */
	public static int parseIntSafe(String s) {
		if (s == null) {
			return 0;
		}
		if (s.length() == 0) {
			return 0;
		}

		// Scanning compares each byte with the ASCII codes for the digits and the minus sign.
		byte[] values = s.getBytes();
		int size = values.length;
		boolean isNegative = false;

		int from = 0, to = 0;

		// A minus counts only when a digit follows it, so "-" or "-x" gives 0, while "-12ab" sets
		// from to 1 and the scan below stops at 'a' with to = 3, giving -12.
		if (size >= 2) {
			if (values[0] == '-' && values[1] >= '0' && values[1] <= '9') {
				from = 1;
				isNegative = true;
			}
		}

		to = from;
		while (to < size) {
			if (values[to] < '0' || values[to] > '9') {
				break;
			}
			to++;
		}

		int value = 0;

		// When the first character is not a digit, to stays 0 and the result is 0, e.g. "abc" or
		// "x12".
		if (to > 0) {
			if (isNegative) {
				value = 0 - Integer.parseInt(s.substring(from, to));
			} else {
				value = Integer.parseInt(s.substring(from, to));
			}
		}

		return value;
	}

	/**
	 * String에서 추출한 double값. 실패시 0.0
	 * 
	 * @param s
	 *            기준문자열
	 * @return double 값. 실패시 0.0
	 */
	public static double parseDoubleSafe(String s) {
		// Null and empty text return 0 without calling Double.parseDouble.
		if (s == null || s.length() == 0) {
			return 0;
		}

		double value = 0.0;
		try {
			value = Double.parseDouble(s);
		} catch (Exception e) {
			// The exception is only printed, so the caller gets 0.0 and cannot tell bad text from
			// a real zero.
			e.printStackTrace();
		}

		return value;
	}

	static class HandlerFactory {
		/**
		 * 리스폰스 타입에 따르는 핸들러 생성자.
		 * 
		 * @param handlerType
		 *            리스폰스 타입
		 * 
		 * @return 요청된 리스폰스 타입에 대응하는 핸들러. 없으면 null.
		 */
		public static DomResponseHandler createHandler(int handlerType) {
			DomResponseHandler handler = null;
			// Type 1 gives TileUrlXmlParser and type 2 PlacemarkXmlParser; any other value leaves
			// handler null, which parse turns into a null result.
			switch (handlerType) {
			case 1:
				handler = new TileUrlXmlParser();
				break;
			case 2:
				handler = new PlacemarkXmlParser();
				break;
			}
			return handler;
		}

		/**
		 * error 리스폰스를 파싱해서 NMapError 객체를 생성.
		 * 
		 * @param root
		 *            검색을 시작할 요소
		 * @param handler
		 *            리스폰스 핸들러
		 * @return {@link NMapError}
		 */
		public static NMapError parseError(Element root,
				DomResponseHandler handler) {
			// The parsing-failure code and message stay in place when neither layout's elements
			// are found, so callers always get a non-null error.
			NMapError error = new NMapError(DataConstant.kParsingFail, "Failed to parse XML data");

			// <nap_error>
			// <error_code>error_code(integer)</error_code>
			// <message>messages(String)</message>
			// </nap_error>

			// <nap_response>
			// <error>
			// <code>error code(String)</code>
			// <msg>message header(String) </msg>
			// </error>
			// </nap_response>

			Element errorCode = handler.findElement(root, "error_code");
			// The nap_error layout is tried first, recognized by an error_code element; only
			// without it is the error/code layout searched.
			if (errorCode != null) {
				error.code = parseIntSafe(handler.getText(errorCode));
				Element messageNode = handler.findElement(root, "message");
				if (messageNode != null) {
					error.message = handler.getText(messageNode);
				}
			} else {
				Element errorNode = handler.findElement(root, "error");
				if (errorNode != null) {
					errorCode = handler.findElement(errorNode, "code");
					if (errorCode != null) {
						error.code = parseIntSafe(handler.getText(errorCode));
					}
					// Unlike code, msg is looked up from root rather than from the error element.
					Element messageNode = handler.findElement(root, "msg");
					if (messageNode != null) {
						error.message = handler.getText(messageNode);
					}
				}
			}

			return error;
		}
	}
}
