/*
 * Immutable holder of seven reward fields, each kept as the string it arrived as. Only cpaType has
 * a getter here.
 */
package com.nhn.mgc.cpa.common.result;

/**
 * The reward the page reports as given, read from its callback's query.
 */
public class CPAIssueResult {
	private final String cpaId;
	private final String appId;
	/**
	 * givenAmount stays a string and is never parsed here, so its number format is whatever the
	 * query carried.
	 */
	private final String givenAmount;
	private final String cpaType;
	private final String cpaUsageType;
	private final String cpaTitle;
	private final String cpaSummary;

	public CPAIssueResult(String cpaId, String appId, String givenAmount, String cpaType,
			String cpaUsageType, String cpaTitle, String cpaSummary) {
		this.cpaId = cpaId;
		this.appId = appId;
		this.givenAmount = givenAmount;
		this.cpaType = cpaType;
		this.cpaUsageType = cpaUsageType;
		this.cpaTitle = cpaTitle;
		this.cpaSummary = cpaSummary;
	}

	public String getCpaType() {
		return cpaType;
	}
}
