/*
 * Checked exception that carries a CPASDKErrorType, which decides the error result it reports.
 */
package com.nhn.mgc.cpa.common.exception;

import com.nhn.mgc.cpa.CPASDKErrorType;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;

public class CPASDKException extends CPAException {
	private static final long serialVersionUID = 1L;
	private final CPASDKErrorType errorType;

	public CPASDKException(CPASDKErrorType errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	@Override
	public CPAErrorResult toErrorResult() {
		// The constructor's message is not used here, so the listener always gets the type's fixed
		// code and description.
		return CPAErrorResult.newInstance(errorType.getCode(), errorType.getDesc());
	}
}
