/*
 * Catalog category holding its id, name, section id and channel mods read from JSON, plus an item
 * list filled separately through setItems. getChannelMod picks the first mod and getItemById scans
 * the items; serialize delegates to JSONUtil.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category extends ModelBase {

	private long id;
	private String name;
	private long sectionId;
	private List<ChannelModBase> channelModList = new ArrayList<>();
	// Filled locally (Catalog.setup, category item fetches), not from the category JSON
	private List<Item> items = new ArrayList<>();

	public Category() {

	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getSectionId() {
		return sectionId;
	}

	public List<ChannelModBase> getChannelModList() {
		return channelModList;
	}

	/**
	 * @return the first channel mod, or null when the category has none
	 */
	public ChannelModBase getChannelMod() {
		// An empty mod list gives null, so callers must check before reading the mod's fields.
		if (channelModList.isEmpty()) {
			return null;
		}
		return channelModList.get(0);
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public Item getItemById(long id) {
		// Linear scan in list order: the first item with the id wins, and null means no match.
		for (Item item : items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		// These reads sit outside the try block; missing keys give 0 or an empty string.
		this.id = jsonObject.optLong("id", 0);
		this.name = jsonObject.optString("name", "");
		this.sectionId = jsonObject.optLong("sectionId", 0);

		if (jsonObject.has("channelMods")) {
			// One try covers the whole loop. A non-object entry makes getJSONObject throw, which
			// stops the loop, keeps the mods added before it and is logged.
			try {
				JSONArray jsonArray = jsonObject.optJSONArray("channelMods");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						ChannelModBase channelMod = new ChannelModBase();
						channelMod.deserialize(jsonArray.getJSONObject(i));
						// Mods are appended, so a second deserialize on the same category repeats
						// them.
						channelModList.add(channelMod);
					}
				}
			} catch (Exception exception) {
				CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), exception);
			}
		}
	}
}
