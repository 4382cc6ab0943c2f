/*
 * Describes a set of modifiers with a selection range given by minRequired and maxAllowed, plus
 * channel mods whose first entry Catalog.setup checks for exclusion. deserialize reads the ids,
 * name and range with defaults and appends channel mods and nested modifiers. For groups in a
 * Catalog, setup then clears the modifiers list and refills it from the catalog's flat modifier
 * list, so nested modifiers read here do not survive it. serializeToJSONObject nests each
 * modifier's compact form.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifierGroup extends ModelBase {
	private long id;
	private long accountId;
	private String name;
	private String externalId;
	private int minRequired;
	private int maxAllowed;
	private List<ModifierGroupChannelMod> channelModList = new ArrayList<>();
	/**
	 * Starts as this group's own empty list but can be replaced by a shared list through the
	 * three-argument constructor or setModifiers.
	 */
	private List<Modifier> modifiers = new ArrayList<>();

	public ModifierGroup() {

	}

	/**
	 * Stores the given list itself, which is how Catalog.setup's per-item copies share modifiers
	 * with the catalog group; accountId, externalId, the range and channel mods must be set
	 * separately.
	 */
	public ModifierGroup(long id, String name, List<Modifier> modifiers) {
		this.id = id;
		this.name = name;
		this.modifiers = modifiers;
	}

	/**
	 * Returns the group's own name, whereas Item.displayName reads a channel mod.
	 */
	public String displayName() {
		return this.name;
	}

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

	public List<ModifierGroupChannelMod> getChannelModList() {
		return channelModList;
	}

	public void setChannelModList(List<ModifierGroupChannelMod> channelModList) {
		this.channelModList = channelModList;
	}

	public int getMinRequired() {
		return minRequired;
	}

	public void setMinRequired(int minRequired) {
		this.minRequired = minRequired;
	}

	public int getMaxAllowed() {
		return maxAllowed;
	}

	public void setMaxAllowed(int maxAllowed) {
		this.maxAllowed = maxAllowed;
	}

	public List<Modifier> getModifiers() {
		return modifiers;
	}

	public void setModifiers(List<Modifier> modifiers) {
		this.modifiers = modifiers;
	}

	/**
	 * Any non-zero minimum, including a negative one, counts as required; deserialize stores 0
	 * when the key is absent.
	 */
	public Boolean isRequired() {
		return minRequired != 0;
	}

	/**
	 * Always writes id, writes name only when non-empty, and writes the modifiers array only when
	 * the list is non-null and non-empty; returns null if building the object throws.
	 */
	public JSONObject serializeToJSONObject() {
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			if (!CCUtils.isStringEmpty(name))
				object.put("name", name);
			if (modifiers != null && modifiers.size() > 0) {
				JSONArray array = new JSONArray();
				for (Modifier mod : modifiers) {
					array.put(mod.serializeToJSONObject());
				}
				object.put("modifiers", array);
			}
			return object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String serialize() {
		JSONObject object = new JSONObject();
		return object.toString();
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
        setId(jsonObject.optLong("id", 0));
        setAccountId(jsonObject.optLong("accountId", 0));
        setName(jsonObject.optString("name", ""));
        setExternalId(jsonObject.optString("externalId", ""));
        setMinRequired(jsonObject.optInt("minRequired", 0));
        // When this object is one of an item's entries, Catalog.setup treats 0 in either field as
        // no override and keeps the catalog group's value.
        setMaxAllowed(jsonObject.optInt("maxAllowed", 0));

        if (jsonObject.has("channelMods")) {
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("channelMods");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ModifierGroupChannelMod modifierGroupChannelMod = new ModifierGroupChannelMod();
                        modifierGroupChannelMod.deserialize(jsonArray.getJSONObject(i));
                        channelModList.add(modifierGroupChannelMod);
                    }
                }
            } catch (Exception exception) {
                CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), exception);
            }

        }

        if (jsonObject.has("modifiers")) {
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("modifiers");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Modifier modifier = new Modifier();
                        modifier.deserialize(jsonArray.getJSONObject(i));
                        modifiers.add(modifier);
                    }
                }
            } catch (Exception exception) {
                // A failed entry ends the loop, while modifiers already added stay in the list.
                CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), exception);
            }

        }

	}
}
