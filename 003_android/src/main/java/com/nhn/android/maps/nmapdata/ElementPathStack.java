/*
 * Tracks the names of the open elements and renders the innermost ones as a path joined with
 * "___".
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.util.Assertion;

import java.util.Stack;

public class ElementPathStack {
	
	private final Stack<String> tagStack = new Stack<String>();
	
	public ElementPathStack() {
		
		// This sentinel entry makes depth 0 at document level return an empty string.
		tagStack.add("");
	}

	public void push(String path) {
		tagStack.push(path);
	}
	
	public void pop() {
		tagStack.pop();
	}
	
	// joins the top depth+1 tag names with "___", or returns null if the stack is too shallow
	public String getPath(int depth) {

        int top = tagStack.size() - 1;

        if (0 == depth) {
            Assertion.checkBoundary(top, 0, tagStack.size());
            return tagStack.elementAt(top);
        } 

        StringBuilder buf = new StringBuilder();

        for (int i=depth; i>=0; i--) {

            int index = top - i;
            // For example, with the entries "", "layer" and "name", depth 1 gives "layer___name",
            // while depth 3 reaches below the bottom and gives null.
            if (index < 0 || index > top) {
                return null;
            }

            if (buf.length() > 0) {
                buf.append("___");
            }

            buf.append(tagStack.elementAt(index));
        }

        return buf.toString();
    }
}
