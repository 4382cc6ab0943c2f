/*
 * Holds one account's id and feature flags, filled from a JSON object by deserialize, while
 * serialize returns null. After the no-argument constructor the Boolean flags stay null until they
 * are set or deserialized.
 */
package com.dravoro.mobilesdk.models;

import org.json.JSONObject;

public class AccountCapabilities extends ModelBase {

	private int accountId;
	private Boolean campaigns;
	private Boolean surveys;
	private Boolean onlineOrdering;
	private Boolean mobileOrdering;
    private Boolean machineLearning;
    private Boolean flexibleAccounts;

	public AccountCapabilities(){}

	/**
	 * Parameter order differs from field order: flexibleAccounts comes second, right after
	 * accountId.
	 */
	public AccountCapabilities(int accountId, Boolean flexibleAccounts, Boolean campaigns, Boolean surveys, Boolean onlineOrdering, Boolean mobileOrdering, Boolean machineLearning) {
		this.accountId = accountId;
        this.flexibleAccounts = flexibleAccounts;
        this.campaigns = campaigns;
		this.surveys = surveys;
		this.onlineOrdering = onlineOrdering;
		this.mobileOrdering = mobileOrdering;
        this.machineLearning = machineLearning;
	}

    public Boolean getMachineLearning() {
        return machineLearning;
    }

    public void setMachineLearning(Boolean machineLearning) {
        this.machineLearning = machineLearning;
    }

    public Boolean getFlexibleAccounts() {
        return flexibleAccounts;
    }

    public void setFlexibleAccounts(Boolean flexibleAccounts) {
        this.flexibleAccounts = flexibleAccounts;
    }

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public Boolean getCampaigns() {
		return campaigns;
	}

	public void setCampaigns(Boolean campaigns) {
		this.campaigns = campaigns;
	}

	public Boolean getSurveys() {
		return surveys;
	}

	public void setSurveys(Boolean surveys) {
		this.surveys = surveys;
	}

	public Boolean getOnlineOrdering() {
		return onlineOrdering;
	}

	public void setOnlineOrdering(Boolean onlineOrdering) {
		this.onlineOrdering = onlineOrdering;
	}

	public Boolean getMobileOrdering() {
		return mobileOrdering;
	}

	public void setMobileOrdering(Boolean mobileOrdering) {
		this.mobileOrdering = mobileOrdering;
	}
    
    @Override
    public String serialize() {
        return null;
    }

    /**
     * Missing keys give accountId 0 and false flags, as does any value optBoolean cannot coerce to
     * a boolean, so after this call no flag is null.
     */
    @Override
    public void deserialize(JSONObject json) {
		this.setAccountId(json.optInt("accountId", 0));
		this.setFlexibleAccounts(json.optBoolean("flexibleAccounts", false));
        this.setCampaigns(json.optBoolean("campaigns", false));
        this.setSurveys(json.optBoolean("surveys", false));
        this.setOnlineOrdering(json.optBoolean("onlineOrdering", false));
        this.setMobileOrdering(json.optBoolean("mobileOrdering", false));
        this.setMachineLearning(json.optBoolean("machineLearning", false));
    }
}
