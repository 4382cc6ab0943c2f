/*
 * Represents one selectable option inside a modifier group, linked to that group only through
 * groupId, which Catalog.setup compares against group ids. It offers two JSON forms. One is a
 * compact JSONObject used when nesting into a ModifierGroup, and the other is a full string form
 * that also includes preChecked. deserialize reads scalar fields with defaults and appends channel
 * mods, logging rather than throwing on a bad entry.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modifier extends ModelBase {

	private long id;
	private long accountId;
	private String name;
	private String externalId;
	private long groupId;
	private long price;
	/**
	 * Kept as the number read from JSON; only the value 1 counts as pre-checked, so 2 or -1 read
	 * as false.
	 */
	private long preChecked;
	private List<ModifierChannelMod> channelModList = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public List<ModifierChannelMod> getChannelModList() {
		return channelModList;
	}

	public void setChannelModList(List<ModifierChannelMod> channelModList) {
		this.channelModList = channelModList;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	/**
	 * Boxes the primitive price, so the result is never null.
	 */
	public Long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public boolean isPreChecked() {
		return preChecked == 1;
	}

	/**
	 * Private, so the flag is set only through deserialize.
	 */
	private void setPreChecked(long preChecked) {
		this.preChecked = preChecked;
	}

	/**
	 * Always writes id and price, but name and externalId only when CCUtils.isStringEmpty reports
	 * them non-empty; returns null if building the object throws.
	 */
	public JSONObject serializeToJSONObject() {
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			if (!CCUtils.isStringEmpty(name))
				object.put("name", name);
			object.put("price", price);
			if (!CCUtils.isStringEmpty(externalId))
				object.put("externalId", externalId);
			return object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String serialize() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("name", name);
			object.put("price", price);
			object.put("preChecked", preChecked);
			object.put("externalId", externalId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
        setId(jsonObject.optLong("id", 0));
        setAccountId(jsonObject.optLong("accountId", 0));
        setName(jsonObject.optString("name", ""));
        setExternalId(jsonObject.optString("externalId", ""));
        setGroupId(jsonObject.optLong("groupId", 0));
        setPrice(jsonObject.optLong("price", 0));
        // A missing key yields 0, which isPreChecked reports as false.
        setPreChecked(jsonObject.optLong("preChecked", 0));

        if (jsonObject.has("channelMods")) {
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("channelMods");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ModifierChannelMod modifierChannelMod = new ModifierChannelMod();
                        modifierChannelMod.deserialize(jsonArray.getJSONObject(i));
                        channelModList.add(modifierChannelMod);
                    }
                }
            } catch (Exception exception) {
                // A failed entry ends the loop, while channel mods added before it stay in the
                // list.
                CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), exception);
            }

        }

	}
}
