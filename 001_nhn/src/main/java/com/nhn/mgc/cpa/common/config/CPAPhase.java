/*
 * Three phases, with getDefaultPhase fixed to REAL.
 */
package com.nhn.mgc.cpa.common.config;

/**
 * The server phase named by the "phase" key of cpa-config.properties.
 */
public enum CPAPhase {
	DEV,
	ALPHA,
	REAL;

	public static CPAPhase getDefaultPhase() {
		return REAL;
	}
}
