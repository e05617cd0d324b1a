/*
 * Subclasses implement parse to walk a DOM Document and store their model, and getResult then
 * returns it. The helpers tolerate nulls, so a missing element or text flows on as null instead of
 * throwing, and a parser can chain lookups without checking each step.
 */
package com.nhn.android.maps.opt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the DOM reply handlers: parse fills the result from the document, getResult returns it.
 * The callers name the two helpers several ways; each name below is the same lookup.
 */
public abstract class DomResponseHandler {

	public abstract Object getResult();

	public abstract void parse(Document doc);

	/**
	 * The first element below parent (at any depth, in document order) with the given tag name, or
	 * null (also for a null parent). parseError relies on the depth: it looks for an error's "msg"
	 * from the root.
	 */
	public Element findElement(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		// getElementsByTagName searches every descendant, not only the direct children, whatever
		// the getChild and findChild names suggest.
		NodeList found = parent.getElementsByTagName(tagName);
		// An empty match list gives null. The cast holds because getElementsByTagName returns only
		// Element nodes.
		return found.getLength() > 0 ? (Element) found.item(0) : null;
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
		// Only the first child is read. Text split into several nodes, for example by a comment or
		// a CDATA section, yields just its first piece.
		return (child != null) ? child.getNodeValue() : null;
	}

	public String getElementText(Element element) {
		return getText(element);
	}
}
