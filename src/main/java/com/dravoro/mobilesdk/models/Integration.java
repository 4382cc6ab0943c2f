/*
 * Describes one integration read from JSON: text fields, an int isPublic flag and an optional
 * nested AccountIntegration built through that type's own deserialize. serialize returns null.
 */
package com.dravoro.mobilesdk.models;

import org.json.JSONObject;

public class Integration extends ModelBase {
	private long id;
	private String name;
	private String description;
	private String interfaceName;
	private String implementationClass;
	private int isPublic;
	private String status;
	private String extras;
	private AccountIntegration accountIntegration;

	public Integration() {}

	/**
	 * id arrives as an int and is widened into the long field.
	 */
	public Integration(int id, String name, String description, String interfaceName, String implementationClass, int isPublic, String status, String extras, AccountIntegration accountIntegration) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.interfaceName = interfaceName;
		this.implementationClass = implementationClass;
		this.isPublic = isPublic;
		this.status = status;
		this.extras = extras;
		this.accountIntegration = accountIntegration;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getImplementationClass() {
		return implementationClass;
	}

	public void setImplementationClass(String implementationClass) {
		this.implementationClass = implementationClass;
	}

	public int getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public AccountIntegration getAccountIntegration() {
		return accountIntegration;
	}

	public void setAccountIntegration(AccountIntegration accountIntegration) {
		this.accountIntegration = accountIntegration;
	}

	@Override
	public String serialize() {
		return null;
	}

	/**
	 * Absent text keys become empty strings and absent numbers 0, so of all fields only
	 * accountIntegration can remain null. id is read through optInt, so it only ever holds
	 * int-range values even though the field is long.
	 */
	@Override
	public void deserialize(JSONObject json) {
		this.setId(json.optInt("id", 0));
		this.setName(json.optString("name",""));
		this.setDescription(json.optString("description",""));
		this.setInterfaceName(json.optString("interfaceName",""));
		this.setImplementationClass(json.optString("implementationClass",""));
		this.setIsPublic(json.optInt("isPublic", 0));
		this.setStatus(json.optString("status",""));
		this.setExtras(json.optString("extras",""));
		// A missing key or a non-object value leaves accountIntegration as it was, which is null
		// unless it was set before.
		JSONObject jAccountIntegration = json.optJSONObject("accountIntegration");
		if (jAccountIntegration != null) {
			AccountIntegration accountIntegration = new AccountIntegration();
			accountIntegration.deserialize(jAccountIntegration);
			this.setAccountIntegration(accountIntegration);
		}
	}
}
