/*
 * Holds one catalog item's data as read from JSON, plus the lists Catalog.setup consults. Its
 * category references decide which categories it joins, and its modifier-group entries decide
 * which catalog groups it offers and carry min/max overrides. Its first channel mod both marks it
 * as excluded and supplies its display name. deserialize fills scalar fields with defaults when
 * keys are absent and appends parsed entries to the three lists, while stock checks go through the
 * optional extras and report false when none were read.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends ModelBase {

	private long id;
	private long accountId;
	private String name;
	private String externalId;
	private String sku;
	private String upc;
	private String pricingType;
	private String quantityLabel;
	private Long price;
	private Long purchasingCost;
	private int isService;
	private int isOpen;
	private int isTaxable;
	private int stockCount;
	private int modifierGroupsCount;
	private int recommendedDiscount;
	private String description;
	/**
	 * Null unless the JSON held an extras entry that parsed.
	 */
	private ItemExtras extras;
	private List<Category> categories = new ArrayList<>();
	/**
	 * Holds the entries parsed from JSON until Catalog.setup replaces the list with per-item
	 * copies of the catalog's full groups.
	 */
	private List<ModifierGroup> modifierGroups = new ArrayList<>();
	private List<ItemChannelMod> channelModList = new ArrayList<>();

	public int getRecommendedDiscount() {
		return recommendedDiscount;
	}

	public void setRecommendedDiscount(int recommendedDiscount) {
		this.recommendedDiscount = recommendedDiscount;
	}

	public ItemExtras getExtras() {
		return extras;
	}

	public void setExtras(ItemExtras extras) {
		this.extras = extras;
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

	/**
	 * Reads the first channel mod's name; with an empty channel mod list, get(0) throws
	 * IndexOutOfBoundsException, so at least one entry is required.
	 */
	public String displayName() {
		return this.channelModList.get(0).getName();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}

	public String getPricingType() {
		return pricingType;
	}

	public void setPricingType(String pricingType) {
		this.pricingType = pricingType;
	}

	public String getQuantityLabel() {
		return quantityLabel;
	}

	public void setQuantityLabel(String quantityLabel) {
		this.quantityLabel = quantityLabel;
	}

	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	public Long getPurchasingCost() {
		return purchasingCost;
	}

	public void setPurchasingCost(Long purchasingCost) {
		this.purchasingCost = purchasingCost;
	}

	public int getIsService() {
		return isService;
	}

	public void setIsService(int isService) {
		this.isService = isService;
	}

	public int getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getIsTaxable() {
		return isTaxable;
	}

	public void setIsTaxable(int isTaxable) {
		this.isTaxable = isTaxable;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<ModifierGroup> getModifierGroups() {
		return modifierGroups;
	}

	public void setModifierGroups(List<ModifierGroup> modifierGroups) {
		this.modifierGroups = modifierGroups;
	}

	public List<ItemChannelMod> getChannelModList() {
		return channelModList;
	}

	public void setChannelModList(List<ItemChannelMod> channelModList) {
		this.channelModList = channelModList;
	}

	/**
	 * Matches by id only, so an entry parsed from JSON counts for a catalog group with the same id
	 * even though they are different objects.
	 */
	public boolean isValidModifierGroup(ModifierGroup group) {
		if (modifierGroups.isEmpty()) {
			return false;
		}
		for (ModifierGroup mg : modifierGroups) {
			if (mg.getId() == group.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes an existing entry with the same id and appends the new group at the end, so its
	 * position moves; if several entries share the id, only the last one found is removed.
	 */
	public void addModifierGroup(ModifierGroup group) {
		if (modifierGroups == null) {
			modifierGroups = new ArrayList<>();
		} else {
			int indexToDelete = -1;
			for (int t = 0; t < modifierGroups.size(); t++) {
				ModifierGroup mg = modifierGroups.get(t);
				if (mg.getId() == group.getId()) {
					indexToDelete = t;
				}
			}
			if (indexToDelete != -1) {
				modifierGroups.remove(indexToDelete);
			}
		}
		modifierGroups.add(group);
	}

	/**
	 * Matches by category id; a null or empty category list means the item belongs to no category.
	 */
	public boolean isBelongToCategory(Category category) {
		boolean result = false;
		if (categories != null && categories.size() != 0) {
			for (Category cat : categories) {
				if (cat.getId() == category.getId()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when no extras were read.
	 */
	public Boolean isStockDependent() {
		if (extras != null)
			return extras.isStockDependent();
		else
			return false;
	}

	public Boolean isOutOfStock() {
		if (extras != null)
			return extras.isOutOfStock();
		else
			return false;
	}

	public int getModifierGroupsCount() {
		return modifierGroupsCount;
	}

	public void setModifierGroupsCount(int modifierGroupsCount) {
		this.modifierGroupsCount = modifierGroupsCount;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		// Each missing key falls back to 0 or an empty string, so price and purchasingCost are
		// never null after this call.
		setId(jsonObject.optLong("id", 0));
		setAccountId(jsonObject.optLong("accountId", 0));
		setName(jsonObject.optString("name", ""));
		setDescription(jsonObject.optString("description", ""));
		setExternalId(jsonObject.optString("externalId", ""));
		setSku(jsonObject.optString("sku", ""));
		setUpc(jsonObject.optString("upc", ""));
		setPricingType(jsonObject.optString("pricingType", ""));
		setQuantityLabel(jsonObject.optString("quantityLabel", ""));
		setPrice(jsonObject.optLong("price", 0));
		setPurchasingCost(jsonObject.optLong("purchasingCost", 0));
		setIsService(jsonObject.optInt("isService", 0));
		setIsOpen(jsonObject.optInt("isOpen", 0));
		setIsTaxable(jsonObject.optInt("isTaxable", 0));
		setStockCount(jsonObject.optInt("stockCount", 0));
		setModifierGroupsCount(jsonObject.optInt("modifierGroupsCount", 0));
		setRecommendedDiscount(jsonObject.optInt("recommendedDiscount", 0));

		// The extras value is read as a string and parsed as a separate JSON object; a
		// JSONException is printed and leaves extras as it was.
		if (jsonObject.has("extras")) {
			try {
				if (jsonObject.has("extras")) {
					ItemExtras extras = new ItemExtras();
					extras.deserialize(new JSONObject(jsonObject.getString("extras")));
					setExtras(extras);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Entries are appended, not replaced, so deserializing twice into the same object doubles
		// the list; an exception ends the loop but keeps the entries already added.
		if (jsonObject.has("categories")) {
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("categories");
                if (jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        Category category = new Category();
                        category.deserialize(jsonArray.getJSONObject(j));
                        categories.add(category);
                    }
                }
            } catch (Exception ex) {

            }
        }

        // Catalog.setup uses these entries for their id, minRequired and maxAllowed, then swaps
        // them for copies of the catalog's groups.
        if (jsonObject.has("modifierGroups")) {
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("modifierGroups");
                if (jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        ModifierGroup modifierGroup = new ModifierGroup();
                        modifierGroup.deserialize(jsonArray.getJSONObject(j));
                        modifierGroups.add(modifierGroup);
                    }
                }
            } catch (Exception ex) {

            }
        }

        // Only the first channel mod is read elsewhere, for displayName and for the exclusion
        // check in Catalog.setup.
        if (jsonObject.has("channelMods")) {
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("channelMods");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ItemChannelMod itemChannelMod = new ItemChannelMod();
                        itemChannelMod.deserialize(jsonArray.getJSONObject(i));
                        channelModList.add(itemChannelMod);
                    }
                }
            } catch (Exception ex) {

            }
        }
	}

	public int getStockCount() {
		return stockCount;
	}

	public void setStockCount(int stockCount) {
		this.stockCount = stockCount;
	}

}
