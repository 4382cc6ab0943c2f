/*
 * Holds an account id, sort order and extras string for one integration entry, read from JSON by
 * deserialize; serialize returns null.
 */
package com.dravoro.mobilesdk.models;

import org.json.JSONObject;

public class AccountIntegration extends ModelBase {
	private int accountId;
	private int sortOrder;
	private String extras;

	public AccountIntegration() {}

	public AccountIntegration(int accountId, int sortOrder, String extras){
		this.accountId = accountId;
		this.sortOrder = sortOrder;
		this.extras = extras;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	@Override
	public String serialize() {
		return null;
	}

	/**
	 * Absent keys give 0, 0 and an empty extras string rather than null.
	 */
	@Override
	public void deserialize(JSONObject json) {
		this.setAccountId(json.optInt("accountId", 0));
		this.setSortOrder(json.optInt("sortOrder", 0));
		this.setExtras(json.optString("extras",""));
	}
}
