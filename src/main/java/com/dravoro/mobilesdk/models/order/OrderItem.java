/*
 * Represents one ordered item as a catalog Item, an optional Category, a quantity stored in
 * thousandths of a unit, instructions and applied modifier groups, optionally tied to the
 * OrderLineItem it came from. Instances are filled either by constructors or by the OrderItem(...)
 * methods, which copy a line item's quantity, notes and modifier groups. Pricing adds all applied
 * modifier prices to the item price and multiplies by the unscaled quantity. serializeToJsonObject
 * writes Item-based fields when an Item is set and falls back to the line item's own fields
 * otherwise.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.catalog.Catalog;
import com.dravoro.mobilesdk.models.catalog.Category;
import com.dravoro.mobilesdk.models.catalog.Item;
import com.dravoro.mobilesdk.models.catalog.Modifier;
import com.dravoro.mobilesdk.models.catalog.ModifierGroup;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem extends ModelBase {

	/**
	 * Quantities are stored as integers scaled by this factor: 1000 is one unit, 2500 is two and a
	 * half.
	 */
	public static final int QUANTITY_FACTOR = 1000;
	private Item item;
	private Category category;
	private Long id;
	private int quantity = 1*QUANTITY_FACTOR;	
	private String instruction;
	private Boolean isRecommendedItem = false;
	private OrderLineItem lineItem;
	/**
	 * Starts empty so the modifier and serialization loops can iterate without a null check,
	 * though setAppliedModifiersGroups can still store null.
	 */
	private List<ModifierGroup> appliedModifiersGroups = new ArrayList<ModifierGroup>();
	
	
	
	public OrderItem() {
		super();
	}
	
	public OrderItem(Item item){
		this.item = item;
	}
	
	public OrderItem(Item item, Category category){
		this.item = item;
		this.category = category;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Category getCategory() {
		return category;
	}
	
	/**
	 * A method rather than a constructor, because it declares a return type. It fills this
	 * instance from a line item and the catalog item matching its catalog item id, then returns
	 * this. If the id is zero or negative, or the catalog has no such item, it returns null and
	 * leaves this instance unchanged.
	 */
	public OrderItem OrderItem(OrderLineItem lineItem, Catalog catalog){
		
		Item item = null;
		
		if(lineItem.getCatalogItemId() > 0){
			item = catalog.getItemFromCatalogId(lineItem.getCatalogItemId());
		}
		
		if(item == null)
			return null;
		 
		this.item = item;
		this.quantity = lineItem.getUnitQuantity();
		this.instruction = lineItem.getNotes();
		
		if(lineItem.getSelectedModifierGroups() != null)
			this.appliedModifiersGroups = lineItem.getSelectedModifierGroups();
		else
			this.appliedModifiersGroups = new ArrayList<ModifierGroup>();

		this.isRecommendedItem = lineItem.isRecommendation();

		if(item != null && item.getCategories() != null && item.getCategories().size() > 0)
		{
			this.category = item.getCategories().get(0);
		}
	 
		this.lineItem = lineItem;
		
		return this;
	}
	
	/**
	 * Builds a fresh Item from the line item's name, catalog item id, sku and unit price instead
	 * of looking one up, so it never returns null.
	 */
	public OrderItem OrderItem(OrderLineItem lineItem){
		
		Item item = new Item();
		item.setName(lineItem.getName());
		item.setId(lineItem.getCatalogItemId());
		item.setSku(lineItem.getSku());
		item.setPrice(lineItem.getUnitPrice());
		 
		this.item = item;
		this.quantity = lineItem.getUnitQuantity();
		this.instruction = lineItem.getNotes();
		
		if(lineItem.getSelectedModifierGroups() != null)
			this.appliedModifiersGroups = lineItem.getSelectedModifierGroups();
		else
			this.appliedModifiersGroups = new ArrayList<ModifierGroup>();
		
		this.isRecommendedItem = lineItem.isRecommendation();

		if(item != null && item.getCategories() != null && item.getCategories().size() > 0)
		{
			this.category = item.getCategories().get(0);
		}

		this.lineItem = lineItem;
		
		return this;
	}
	
	public OrderLineItem getLineItem() {
		return lineItem;
	}

	public void setLineItem(OrderLineItem lineItem) {
		this.lineItem = lineItem;
	}

	/**
	 *
	 * @return Total for this item formatted in dollars
	 */
	public String displayTotal(){

		return CurrencyUtils.convertCentsToDollar(String.valueOf(total()));

	}

	/**
	 *
	 * @return Net total for this item formatted in dollars
	 */
	public String displayNetTotal(){

		return CurrencyUtils.convertCentsToDollar(String.valueOf(netTotal()));

	}
	
	/**
	 * Converts stored form to units: 2500 gives 2.5. Zero or a negative value is returned
	 * unscaled, so -3000 stays -3000.0.
	 */
	public double displayQuantity(){
		double displayQuant=0d;
		// The stored quantity is scaled by QUANTITY_FACTOR
		if(getQuantity().intValue()>0)
			displayQuant = Double.parseDouble(String.valueOf(Double.parseDouble(String.valueOf(getQuantity()))/QUANTITY_FACTOR));
		else
			displayQuant = Double.parseDouble(String.valueOf(getQuantity()));
		return displayQuant;
	}

	public void incrementQuantity(){
		// Either branch adds one unit, which is 1000 in stored form.
		if(item.isStockDependent() && item.getStockCount() > quantity){
			quantity = quantity + 1 * QUANTITY_FACTOR;
		}
		else
			quantity = quantity + 1 * QUANTITY_FACTOR;
	}

	public void decrementQuantity(){
		// Subtracts one unit only while the quantity is above one unit: 3000 becomes 2000, 1000
		// stays 1000, and 1500 becomes 500.
		if(quantity > 1 * QUANTITY_FACTOR)
			quantity = quantity - 1 * QUANTITY_FACTOR;
	}
	/**
	 * Per-unit price with no quantity applied: the item price plus every applied modifier's price.
	 * Example: a price of 450 with modifiers of 50 and 25 gives 525. Item and modifier prices must
	 * be non-null.
	 */
	private double netTotal(){
		if(item != null){

			double price = item.getPrice().longValue() == 0 ? 0.0 : Double.parseDouble(item.getPrice().toString());
			double modifiersTotal = 0;

			for (Modifier modifier : getAppliedModifiers()) {

				double modifierPrice = modifier.getPrice().longValue() == 0 ? 0.0 : Double.parseDouble(modifier.getPrice().toString());

				modifiersTotal = modifiersTotal + modifierPrice;
			}

			return price + modifiersTotal;
		}

		return 0;
	}
	/**
	 *
	 * @return Total for this item in cents
	 */
	public double total(){
		if(item != null){

			// Multiplies the per-unit price by the unscaled quantity: 525 with a stored quantity
			// of 2000 gives 1050.
			return netTotal() * displayQuantity();
		}

		return 0;
	}
	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Number getQuantity() {
		return quantity;
	}
	
	public void setQuantity(Number quantity) {
		// Scales units to stored form: 2.5 becomes 2500. The int cast truncates any leftover
		// fraction, so 0.0015 becomes 1.
		this.quantity = (int) Double.parseDouble(String.valueOf(quantity.doubleValue()*QUANTITY_FACTOR));
	}

	/**
	 * Stores the value as given, already scaled. A primitive int argument selects this overload,
	 * while a boxed Integer or any double goes through the scaling one.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public List<ModifierGroup> getAppliedModifiersGroups() {
		return appliedModifiersGroups;
	}

	public void setAppliedModifiersGroups(List<ModifierGroup> appliedModifiersGroups) {
		this.appliedModifiersGroups = appliedModifiersGroups;
	}
	
	/**
	 * Flattens all groups' modifiers into a new list on each call, skipping groups whose list is
	 * null. appliedModifiersGroups must be non-null.
	 */
	public List<Modifier> getAppliedModifiers() {
		List<Modifier> selectedModifiers = new ArrayList<Modifier>();
		for (ModifierGroup modifierGroup : appliedModifiersGroups) {
			List<Modifier> modifiers = modifierGroup.getModifiers();
			if(modifiers != null)
				selectedModifiers.addAll(modifiers);
		}
		return selectedModifiers;
	}
	 
	@Override
	public OrderItem clone(){
		
		OrderItem orderItem = new OrderItem(this.item);
		orderItem.category = this.category;
		orderItem.quantity = this.quantity;
		orderItem.instruction = this.instruction;
		orderItem.isRecommendedItem = this.isRecommendedItem;
		orderItem.appliedModifiersGroups = this.appliedModifiersGroups;
		orderItem.lineItem = this.lineItem;
		
		return orderItem;
	}

	@Override
	public String serialize() {
		
		return serializeToJsonObject().toString();
	}
	
	/**
	 * Never returns null: after a JSONException, the object built so far is logged and returned.
	 * With an Item set, the Item supplies id, name, price and flags, and the category comes from
	 * the Category or else from the line item. With no Item, every value comes from the line item,
	 * which must then be non-null.
	 */
	public JSONObject serializeToJsonObject(){
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			if(item != null){
				jsonObject.put("id", item.getId());
				jsonObject.put("name", item.getName());
				if(category != null)
				{
					jsonObject.put("categoryId", category.getId());
					if(category.getChannelMod() != null)
					{
						jsonObject.put("categoryName", category.getChannelMod().getName());
					}

				}
				else{
					if(lineItem != null) {

						if(lineItem.getCategoryName() != null)
							jsonObject.put("categoryName", lineItem.getCategoryName() );
						else
							jsonObject.put("categoryName", "");

						jsonObject.put("categoryId", lineItem.getCategoryId());
					}
					else
						jsonObject.put("categoryName", "");

				}

				jsonObject.put("catalogItemId", item.getId());
				jsonObject.put("sku", item.getSku());
				// Written in stored form, so one unit appears as 1000.
				jsonObject.put("unitQuantity", quantity);
				jsonObject.put("unitPrice", item.getPrice());
				jsonObject.put("notes", getInstruction());
				jsonObject.put("isOpenItem", item.getIsOpen());
				jsonObject.put("isTaxable", item.getIsTaxable());
				jsonObject.put("isRecommendedItem", isRecommendedItem);
				if(item.getRecommendedDiscount() != 0)
					jsonObject.put("recommendedDiscountRate", item.getRecommendedDiscount());

				if(lineItem != null && !CCUtils.isStringEmpty(lineItem.getExternalId()))
					jsonObject.put("externalId", lineItem.getExternalId());

				if(!appliedModifiersGroups.isEmpty()){
					
					JSONArray selectedModifierGroups = new JSONArray();
					
					for (ModifierGroup modifierGroup : getAppliedModifiersGroups()) {
						selectedModifierGroups.put(modifierGroup.serializeToJSONObject());
					}
					
					jsonObject.put("selectedModifierGroups", selectedModifierGroups);
				}
			}
 
			else{
				
				jsonObject.put("id", lineItem.getId());
				jsonObject.put("name", lineItem.getName());

				if(lineItem != null && !CCUtils.isStringEmpty(lineItem.getExternalId()))
					jsonObject.put("externalId", lineItem.getExternalId());
				
				if(lineItem.getCategoryName() != null)
					jsonObject.put("categoryName", lineItem.getCategoryName() );
				else
					jsonObject.put("categoryName", "");
				
				// A category id of 0, or a null id or sku, is written as -1 or as an empty string.
				if(lineItem.getCategoryId() != 0)
					jsonObject.put("categoryId", lineItem.getCategoryId() );
				else
					jsonObject.put("categoryId", -1);
				
				if(lineItem.getId() != null)
					jsonObject.put("catalogItemId", lineItem.getId());
				else
					jsonObject.put("catalogItemId", -1);
				
				if(lineItem.getSku() != null)
					jsonObject.put("sku", lineItem.getSku());
				else
					jsonObject.put("sku", "");
				
				
				jsonObject.put("unitQuantity", quantity);
				jsonObject.put("unitPrice", lineItem.getUnitPrice());
				jsonObject.put("isCustomItem", lineItem.isCustomItem());
				jsonObject.put("isTaxable", lineItem.isTaxable());
				jsonObject.put("isSurcharge", lineItem.isSurcharge());
				jsonObject.put("isConvenienceFee", lineItem.isConvenienceFee());
				jsonObject.put("recommendation", lineItem.isRecommendation());
			}  
		} catch (JSONException e) {
			CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName() , e);
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		
	}
}
