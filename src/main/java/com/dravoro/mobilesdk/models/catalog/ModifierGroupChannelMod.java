/*
 * Channel mod tied to one modifier group: the base class reads the shared fields first, then this
 * class adds the modifier group id.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class ModifierGroupChannelMod extends ChannelModBase {
	private long modifierGroupId;

	public long getModifierGroupId() {
		return modifierGroupId;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		super.deserialize(jsonObject);
		// 0 when the key is absent.
		this.modifierGroupId = jsonObject.optLong("modifierGroupId", 0);
	}
}
