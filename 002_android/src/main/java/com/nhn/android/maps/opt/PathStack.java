/*
 * A stack of path segments seeded with an empty base entry. joinPath(0) returns the top entry, and
 * a larger count joins the newest count+1 entries with "___".
 */
package com.nhn.android.maps.opt;

import java.util.Stack;

public class PathStack {

	private final Stack<String> mStack = new Stack<String>();

	public PathStack() {
		super();

		mStack.add("");
	}

	public void push(String item) {
		mStack.push(item);
	}

	public void pop() {
		mStack.pop();
	}

	public String joinPath(int count) {
		int currSz = mStack.size() - 1;
		if (count == 0) {
			ValidationUtils.isOutOfRange(currSz, 0, mStack.size());
			return mStack.elementAt(currSz);
		} else {
			StringBuilder join = new StringBuilder();

			// Entries are joined oldest first. With "", "a", "b" on the stack, counts 1 and 2 both
			// give "a___b", because the empty base adds neither text nor a separator. Count 3
			// returns null.
			for (int i = count; i >= 0; i--) {
				int n = currSz - i;

				if (n < 0 || n > currSz) {
					return null;
				}

				if (join.length() > 0) {
					join.append("___");
				}

				join.append(mStack.elementAt(n));
			}

			return join.toString();
		}
	}
}
