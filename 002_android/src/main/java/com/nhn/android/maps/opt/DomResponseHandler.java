package com.nhn.android.maps.opt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the DOM reply handlers: parse fills the result from the document, getResult returns it.
 * The callers name the two helpers several ways; each name below is the same lookup.
 */
public abstract class DomResponseHandler {

	public abstract Object getResult();

	public abstract void parse(Document doc);

	/**
	 * The first direct child element of parent with the given tag name, or null (also for a null
	 * parent).
	 */
	public Element findElement(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	public Element getChild(Element parent, String tagName) {
		return findElement(parent, tagName);
	}

	public Element getChildElement(Element parent, String tagName) {
		return findElement(parent, tagName);
	}

	public Element findChild(Element parent, String tagName) {
		return findElement(parent, tagName);
	}

	/**
	 * The value of the element's first child node (its text once the document is normalized), or
	 * null for a null or empty element.
	 */
	public String getText(Element element) {
		if (element == null) {
			return null;
		}
		Node child = element.getFirstChild();
		return (child != null) ? child.getNodeValue() : null;
	}

	public String getElementText(Element element) {
		return getText(element);
	}
}
