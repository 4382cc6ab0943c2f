/*
 * Channel mod tied to one catalog item: the base class reads the shared fields, then this class
 * reads the item id.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class ItemChannelMod extends ChannelModBase {
	private long itemId;

	public long getItemId() {
		return itemId;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		super.deserialize(jsonObject);
		// 0 when "itemId" is absent.
		this.itemId = jsonObject.optLong("itemId", 0);
	}
}
