/*
 * Adds its owning modifier's id to the base channel fields; deserialize lets the base class read
 * the shared keys first, then reads modifierId, defaulting to 0.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class ModifierChannelMod extends ChannelModBase {
	private long modifierId;

	public long getModifierId() {
		return modifierId;
	}

	public void setModifierId(long modifierId) {
		this.modifierId = modifierId;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		super.deserialize(jsonObject);
		setModifierId(jsonObject.optLong("modifierId", 0));
	}
}
