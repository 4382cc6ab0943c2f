/*
 * Per-channel override of a catalog entity's name, description and image, with an exclusion flag.
 * deserialize reads all four fields and serialize delegates to JSONUtil. The item and
 * modifier-group variants extend it with their own id.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class ChannelModBase extends ModelBase {
	private String name;
	private String description;
	private String image;
	private int isExcluded;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	/**
	 * @return 1 when the entity is excluded from this channel
	 */
	public int isExcluded() {
		return isExcluded;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		try {
			// Missing text fields become empty strings, so a mod without overrides still reads as
			// non-null values.
			this.name = jsonObject.optString("name", "");
			this.description = jsonObject.optString("description", "");
			this.image = jsonObject.optString("image", "");
			// Read as an int rather than a boolean, with 0 when absent.
			this.isExcluded = jsonObject.optInt("isExcluded", 0);
		} catch (Exception exception) {
			CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), exception);
		}
	}
}
