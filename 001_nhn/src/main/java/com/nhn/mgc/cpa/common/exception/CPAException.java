/*
 * Abstract checked exception. Each subclass turns itself into a CPAErrorResult, so callers can
 * report any CPA failure through the same path.
 */
package com.nhn.mgc.cpa.common.exception;

import com.nhn.mgc.cpa.common.result.CPAErrorResult;

/**
 * A CPA failure that can be reported to the listener as an error result.
 */
public abstract class CPAException extends Exception {
	private static final long serialVersionUID = 1L;

	protected CPAException(String message) {
		super(message);
	}

	public abstract CPAErrorResult toErrorResult();
}
