/*
 * Order line model used both to show a cart line and to send it. deserialize reads the line with
 * its selected modifier groups and discounts, and serializeToJSONObject writes the line back
 * without the discounts. Totals are worked out in cents from the unit price, the applied modifier
 * prices and the scaled quantity, then formatted through CurrencyUtils.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.catalog.Modifier;
import com.dravoro.mobilesdk.models.catalog.ModifierGroup;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderLineItem extends ModelBase {

	private String id;
	private long catalogItemId;
	private String name;
	private String sku;
	private long categoryId;
	private String categoryName;
	private int unitQuantity;
	/**
	 * Boxed, so it may be null before deserialize. total treats null as 0, and
	 * serializeToJSONObject then drops the key, since org.json removes a key that is put with
	 * null.
	 */
	private Long unitPrice;
	private String notes;
	private String externalId;
	private boolean isTaxable;
	private boolean isCustomItem;
	private boolean isSurcharge;
	private boolean isConvenienceFee;
	private boolean isRecommendation;
	private List<ModifierGroup> selectedModifierGroups;
	/**
	 * Filled only by deserialize and never serialized back.
	 */
	private List<OrderDiscount> discounts = new ArrayList<>();

	public OrderLineItem() {
		super();
	}

	/**
	 * @return the line id (a string; the catalog item id for lines the client sent)
	 */
	public String getId() {
		return id;
	}

	public long getCatalogItemId() {
		return catalogItemId;
	}

	public String getName() {
		return name;
	}

	public String getSku() {
		return sku;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @return the quantity scaled by OrderItem.QUANTITY_FACTOR
	 */
	public int getUnitQuantity() {
		return unitQuantity;
	}

	public void setUnitQuantity(int unitQuantity) {
		this.unitQuantity = unitQuantity;
	}

	/**
	 * @return the unit price in cents
	 */
	public Long getUnitPrice() {
		return unitPrice;
	}

	public String getNotes() {
		return notes;
	}

	public String getExternalId() {
		return externalId;
	}

	public boolean isTaxable() {
		return isTaxable;
	}

	public boolean isCustomItem() {
		return isCustomItem;
	}

	public boolean isSurcharge() {
		return isSurcharge;
	}

	public boolean isConvenienceFee() {
		return isConvenienceFee;
	}

	public boolean isRecommendation() {
		return isRecommendation;
	}

	public List<ModifierGroup> getSelectedModifierGroups() {
		return selectedModifierGroups;
	}

	public List<Modifier> getAppliedModifiers() {
		// Builds a new list on each call, flattening the groups in order; a group with a null
		// modifier list adds nothing.
		List<Modifier> appliedModifiers = new ArrayList<Modifier>();
		if (selectedModifierGroups != null) {
			for (ModifierGroup modifierGroup : selectedModifierGroups) {
				if (modifierGroup.getModifiers() != null)
					appliedModifiers.addAll(modifierGroup.getModifiers());
			}
		}
		return appliedModifiers;
	}

	public String displayName() {
		return name;
	}

	/**
	 * @return the quantity as shown to the user, e.g. "2" or "1.5"
	 */
	public String displayQuantity() {
		// Divides the scaled quantity back down and strips trailing zeros; toPlainString keeps
		// "10" from turning into "1E+1". With unitQuantity at 1.5 times the factor the result is
		// "1.5", and at twice the factor it is "2".
		return new BigDecimal(unitQuantity)
				.divide(new BigDecimal(OrderItem.QUANTITY_FACTOR))
				.stripTrailingZeros()
				.toPlainString();
	}

	/**
	 * @return Total of this line in cents: (unit price + modifiers) x quantity
	 */
	private long total() {
		// Modifier prices are added to the unit price before scaling, so each applied modifier is
		// charged once per unit.
		long price = unitPrice != null ? unitPrice : 0;
		for (Modifier modifier : getAppliedModifiers()) {
			if (modifier.getPrice() != null)
				price = price + modifier.getPrice();
		}
		// Scales by the quantity as a double and rounds half up to whole cents. For example, a
		// unit price of 300 with modifiers of 50 and 25 makes 375, and at 1.5 times the factor
		// that is 562.5, rounded to 563.
		return Math.round(price * (double) unitQuantity / OrderItem.QUANTITY_FACTOR);
	}

	/**
	 * @return Total of the line discounts in cents
	 */
	private long discountsTotal() {
		long amount = 0;
		for (OrderDiscount discount : discounts) {
			amount = amount + discount.getAmount();
		}
		return amount;
	}

	/**
	 * @return Total for this line formatted in dollars
	 */
	public String displayTotal() {
		return CurrencyUtils.convertCentsToDollar(String.valueOf(total()));
	}

	/**
	 * @return Total for this line after its discounts, formatted in dollars
	 */
	public String displayNetTotal() {
		// The difference is not clamped, so discounts larger than the line total give a negative
		// amount.
		return CurrencyUtils.convertCentsToDollar(String.valueOf(total() - discountsTotal()));
	}

	/**
	 * @return the names of the line discounts, one per line ("" when there are none)
	 */
	public String discountsName() {
		StringBuilder names = new StringBuilder();
		for (OrderDiscount discount : discounts) {
			// Uses the same join as discountsPrice (a newline before every entry but the first),
			// so names and amounts line up one to one.
			if (names.length() > 0)
				names.append("\n");
			names.append(discount.getName());
		}
		return names.toString();
	}

	/**
	 * @return the amounts of the line discounts in dollars, one per line ("" when there are none)
	 */
	public String discountsPrice() {
		StringBuilder prices = new StringBuilder();
		for (OrderDiscount discount : discounts) {
			if (prices.length() > 0)
				prices.append("\n");
			prices.append("$").append(CurrencyUtils.convertCentsToDollar(String.valueOf(discount.getAmount())));
		}
		return prices.toString();
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	public JSONObject serializeToJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// id is written only when set, so a line without one goes out with no "id" key.
			if (id != null)
				jsonObject.put("id", id);
			jsonObject.put("name", name);
			if (!CCUtils.isStringEmpty(externalId))
				jsonObject.put("externalId", externalId);
			// An absent category name or sku goes out as an empty string rather than being
			// dropped.
			jsonObject.put("categoryName", categoryName != null ? categoryName : "");
			jsonObject.put("categoryId", categoryId);
			jsonObject.put("catalogItemId", catalogItemId);
			jsonObject.put("sku", sku != null ? sku : "");
			jsonObject.put("unitQuantity", unitQuantity);
			jsonObject.put("unitPrice", unitPrice);
			if (!CCUtils.isStringEmpty(notes))
				jsonObject.put("notes", notes);
			jsonObject.put("isCustomItem", isCustomItem);
			jsonObject.put("isTaxable", isTaxable);
			jsonObject.put("isSurcharge", isSurcharge);
			jsonObject.put("isConvenienceFee", isConvenienceFee);
			jsonObject.put("recommendation", isRecommendation);

			// The key is left out when there are no groups, and each group serializes itself
			// through its own serializeToJSONObject.
			if (selectedModifierGroups != null && !selectedModifierGroups.isEmpty()) {
				JSONArray jsonArray = new JSONArray();
				for (ModifierGroup modifierGroup : selectedModifierGroups) {
					jsonArray.put(modifierGroup.serializeToJSONObject());
				}
				jsonObject.put("selectedModifierGroups", jsonArray);
			}
		} catch (Exception e) {
			CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
		}
		return jsonObject;
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		try {
			// Left null when the key is absent, so serializeToJSONObject omits it. categoryName
			// follows the same rule but is written back as "".
			this.id = jsonObject.has("id") ? jsonObject.optString("id") : null;
			this.catalogItemId = jsonObject.optLong("catalogItemId", 0);
			this.name = jsonObject.optString("name", "");
			this.sku = jsonObject.optString("sku", "");
			this.categoryId = jsonObject.optLong("categoryId", 0);
			this.categoryName = jsonObject.has("categoryName") ? jsonObject.optString("categoryName") : null;
			this.unitQuantity = jsonObject.optInt("unitQuantity", 0);
			this.unitPrice = jsonObject.optLong("unitPrice", 0);
			this.notes = jsonObject.optString("notes", "");
			this.externalId = jsonObject.optString("externalId", "");
			// Flags arrive as booleans or as 0/1 (OrderItem sends isTaxable/isOpenItem as ints)
			this.isTaxable = optFlag(jsonObject, "isTaxable");
			this.isCustomItem = optFlag(jsonObject, "isCustomItem");
			this.isSurcharge = optFlag(jsonObject, "isSurcharge");
			this.isConvenienceFee = optFlag(jsonObject, "isConvenienceFee");
			this.isRecommendation = optFlag(jsonObject, "recommendation") || optFlag(jsonObject, "isRecommendedItem");

			JSONArray groupsArray = jsonObject.optJSONArray("selectedModifierGroups");
			if (groupsArray != null) {
				// Only a present array replaces the groups; without one, the previous value stays
				// (null on a new line).
				selectedModifierGroups = new ArrayList<>();
				for (int i = 0; i < groupsArray.length(); i++) {
					ModifierGroup modifierGroup = new ModifierGroup();
					modifierGroup.deserialize(groupsArray.getJSONObject(i));
					selectedModifierGroups.add(modifierGroup);
				}
			}

			JSONArray discountsArray = jsonObject.optJSONArray("discounts");
			if (discountsArray != null) {
				// Discounts are appended, so reading into the same object twice repeats them. A
				// non-object element throws and stops the read at that point.
				for (int i = 0; i < discountsArray.length(); i++) {
					OrderDiscount discount = new OrderDiscount();
					discount.deserialize(discountsArray.getJSONObject(i));
					discounts.add(discount);
				}
			}
		} catch (Exception e) {
			CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
		}
	}

	/**
	 * Numeric flags count by their int value, so 1 and 2 give true while 0 and 0.5 give false. Any
	 * other value is left to optBoolean, which gives false when the key is absent.
	 */
	private static boolean optFlag(JSONObject jsonObject, String key) {
		Object value = jsonObject.opt(key);
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return jsonObject.optBoolean(key, false);
	}
}
