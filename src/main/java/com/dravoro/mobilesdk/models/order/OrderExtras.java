/*
 * Holds the extra parts of an order (amount, discounts, payments, line items, notes, selected
 * offer, service charge, delivery customer and recommendations) and converts them to and from
 * org.json objects. deserialize reads each key only when it is present, builds each child through
 * that child's own deserialize, and merges duplicate line items through groupLineItems right after
 * reading them. serializeToJSONObject writes back the amount, non-empty lists, non-empty notes,
 * service charge and delivery customer through each child's serializeToJSONObject. Both methods
 * run in one try block that logs any exception through CCUtils.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.catalog.Modifier;
import com.dravoro.mobilesdk.models.payments.OrderPayment;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderExtras extends ModelBase {

	private OrderAmount orderAmount;
	private List<OrderDiscount> discounts;
	private List<OrderPayment> payments;
	private List<OrderLineItem> lineItems;
	private String notes;
	private OrderDiscount selectedOffer;
	private ServiceCharge serviceCharge;
	private DeliveryCustomer deliveryCustomer;
	private List<Recommendation> recommendations;


	public List<Recommendation> getRecommendations() {
		return recommendations;
	}

	public void setRecommendations(List<Recommendation> recommendations) {
		this.recommendations = recommendations;
	}

	public OrderAmount getOrderAmount() {
		return orderAmount;
	}
	public void setOrderAmount(OrderAmount orderAmount) {
		this.orderAmount = orderAmount;
	}
	public List<OrderDiscount> getDiscounts() {
		return discounts;
	}
	public void setDiscounts(List<OrderDiscount> discounts) {
		this.discounts = discounts;
	}
	public List<OrderPayment> getPayments() {
		return payments;
	}
	public void setPayments(List<OrderPayment> payments) {
		this.payments = payments;
	}
	public List<OrderLineItem> getLineItems() {
		return lineItems;
	}
	public void setLineItems(List<OrderLineItem> lineItems) {
		this.lineItems = lineItems;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	public OrderDiscount getSelectedOffer() {
		return selectedOffer;
	}

	public void setSelectedOffer(OrderDiscount selectedOffer) {
		this.selectedOffer = selectedOffer;
	}

	public ServiceCharge getServiceCharge() {
		return serviceCharge;
	}

	public void setServiceCharge(ServiceCharge serviceCharge) {
		this.serviceCharge = serviceCharge;
	}

	public DeliveryCustomer getDeliveryCustomer()
	{
		return deliveryCustomer;
	}

	public void setDeliveryCustomer(DeliveryCustomer deliveryCustomer) {
		this.deliveryCustomer = deliveryCustomer;
	}

	/**
	 * Merges line items that share a catalog item id and the same set of modifier ids into one
	 * entry whose unit quantity is the sum, keeping first-seen order. Example: A(id 5, qty 1000),
	 * B(id 7), C(id 5, qty 2000), none with modifiers, become A(qty 3000), B. Requires lineItems
	 * to be non-null, and it changes the quantity on the kept OrderLineItem object itself.
	 */
	private void groupLineItems(){
		List<OrderLineItem> itemsToAdd = new ArrayList<OrderLineItem>();

		for(OrderLineItem item : lineItems){

			// Stays true unless an added item with the same catalog id has the same modifiers
			Boolean addAsNewItem = true;
			OrderLineItem sameItem = null;

			for(OrderLineItem addedItem : itemsToAdd){
				// Every kept entry is checked; if more than one matches, which can happen after
				// convenience fees were kept apart, the last match gets the quantity.
				if(addedItem.getCatalogItemId() == item.getCatalogItemId()){
					// Modifiers match when the counts are equal and every id on the kept item also
					// appears on the new one, in any order: [1,2] and [2,1] match, while [1] and
					// [1,3] fail on size.
					Boolean sameModifiers = addedItem.getAppliedModifiers().size() == item.getAppliedModifiers().size();
					for(Modifier m : addedItem.getAppliedModifiers()){
						Boolean found = false;
						for(Modifier n : item.getAppliedModifiers()){
							if(n.getId() == m.getId())
								found = true;
						}
						if(!found)
							sameModifiers = false;
					}
					if(sameModifiers){
						addAsNewItem = false;
						sameItem = addedItem;
					}
				}
			}

			// A convenience fee is appended even when it matched, so its quantity is never added
			// to another entry.
			if(addAsNewItem || item.isConvenienceFee()){
				itemsToAdd.add(item);
			}
			else{
				// sameItem is non-null here because addAsNewItem only turns false in the same step
				// that assigns a match.
				sameItem.setUnitQuantity(sameItem.getUnitQuantity() + item.getUnitQuantity());
			}
		}
		
		// Replaces the reference, so a list passed earlier to setLineItems keeps all its original
		// elements, though the merged ones now carry the summed quantities.
		lineItems = itemsToAdd;
	}

	@Override
	public String serialize() {
		return JSONUtil.serialize(this);
	}

	/**
	 * Keys whose value is null or an empty list are left out rather than written as null or [].
	 * selectedOffer and recommendations are not written. Returns null after logging if any child
	 * serialization throws.
	 */
	public JSONObject serializeToJSONObject() {
		try {
			JSONObject jsonObject = new JSONObject();

			if(orderAmount != null)
				jsonObject.put("orderAmount", orderAmount.serializeToJSONObject());

			if(discounts != null && discounts.size() > 0){
				JSONArray jsonArrDiscounts = new JSONArray();
				for (OrderDiscount discount : discounts){
					jsonArrDiscounts.put(discount.serializeToJSONObject());
				}
				jsonObject.put("discounts", jsonArrDiscounts);
			}
			if(payments != null && payments.size() > 0){
				JSONArray jsonArrPayments = new JSONArray();
				for (OrderPayment orderPayment : payments){
					jsonArrPayments.put(orderPayment.serializeToJSONObject());
				}
				jsonObject.put("payments", jsonArrPayments);
			}
			if(lineItems != null && lineItems.size() > 0){
				JSONArray jsonArrLineItems = new JSONArray();
				for (OrderLineItem lineItem : lineItems){
					jsonArrLineItems.put(lineItem.serializeToJSONObject());
				}
				jsonObject.put("lineItems", jsonArrLineItems);
			}
			if(!CCUtils.isStringEmpty(notes))
				jsonObject.put("notes", notes);
			if(serviceCharge != null){
				jsonObject.put("serviceCharge", serviceCharge.serializeToJSONObject());
			}
			if(deliveryCustomer != null)
			{
				jsonObject.put("deliveryCustomer", deliveryCustomer.serializeToJSONObject());
			}

			return jsonObject;
		} catch (Exception e) {
			CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName() , e);
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void deserialize(JSONObject jsonObject) {
		try {

			if(jsonObject.has("orderAmount")){
				OrderAmount objOrderAmount = new OrderAmount();
				JSONObject jsonObjectOrderAmount = jsonObject.getJSONObject("orderAmount");
				objOrderAmount.deserialize(jsonObjectOrderAmount);
				setOrderAmount(objOrderAmount);
			}

			if(jsonObject.has("discounts")){
				List<OrderDiscount> objOrderDiscount = new ArrayList<>();
				// optJSONArray gives null for a value that is not an array, and in that case an
				// empty discount list is still set.
				JSONArray jsonArrayOfObjOrderDiscount = jsonObject.optJSONArray("discounts");

				if(jsonArrayOfObjOrderDiscount != null){
					// A non-object element throws here, so no discount list is set and all later
					// keys are skipped.
					for(int i = 0; i < jsonArrayOfObjOrderDiscount.length(); i++){
						JSONObject jsonObjectOrderDiscount = jsonArrayOfObjOrderDiscount.getJSONObject(i);
						OrderDiscount discount = new OrderDiscount();
						discount.deserialize(jsonObjectOrderDiscount);
						objOrderDiscount.add(discount);
					}
				}

				setDiscounts(objOrderDiscount);
			}

			if(jsonObject.has("lineItems")){
				List<OrderLineItem> objOrderLineItems = new ArrayList<>();
				JSONArray jsonArrayOfObjOrderLineItems = jsonObject.optJSONArray("lineItems");

				if(jsonArrayOfObjOrderLineItems != null){
					for(int i = 0; i < jsonArrayOfObjOrderLineItems.length(); i++){
						JSONObject jsonObjectOrderLineItem = jsonArrayOfObjOrderLineItems.getJSONObject(i);
						OrderLineItem lineItem = new OrderLineItem();
						lineItem.deserialize(jsonObjectOrderLineItem);
						objOrderLineItems.add(lineItem);
					}
				}

				setLineItems(objOrderLineItems);
				// Must follow setLineItems because groupLineItems reads the field; line items read
				// from JSON are therefore already merged when fetched or serialized again.
				groupLineItems();
			}
			if(jsonObject.has("recommendations")){
				List<Recommendation> recommendations = new ArrayList<>();
				JSONArray jsonArrayOfObjects = jsonObject.optJSONArray("recommendations");

				if(jsonArrayOfObjects != null){
					for(int i = 0; i < jsonArrayOfObjects.length(); i++){
						JSONObject jsonObjectRecommendation = jsonArrayOfObjects.getJSONObject(i);
						Recommendation recommendation = new Recommendation();
						recommendation.deserialize(jsonObjectRecommendation);
						recommendations.add(recommendation);
					}
				}

				setRecommendations(recommendations);

			}
			if(jsonObject.has("payments")){
				List<OrderPayment> objOrderPayments = new ArrayList<>();
				JSONArray jsonArrayOfObjOrderPayments = jsonObject.optJSONArray("payments");

				if(jsonArrayOfObjOrderPayments != null){
					for(int i = 0; i < jsonArrayOfObjOrderPayments.length(); i++){
						JSONObject jsonObjectOrderPayment = jsonArrayOfObjOrderPayments.getJSONObject(i);
						OrderPayment payment = new OrderPayment();
						payment.deserialize(jsonObjectOrderPayment);
						objOrderPayments.add(payment);
					}
				}

				setPayments(objOrderPayments);
			}

			if(jsonObject.has("deliveryCustomer")){
				DeliveryCustomer objDeliveryCustomer = new DeliveryCustomer();
				JSONObject jsonObjectDeliveryCustomer = jsonObject.getJSONObject("deliveryCustomer");
				objDeliveryCustomer.deserialize(jsonObjectDeliveryCustomer);
				setDeliveryCustomer(objDeliveryCustomer);
			}

			// optString turns a JSON null into the text "null", so this check skips an explicit
			// null that getJSONObject would reject with an exception.
			if(jsonObject.has("selectedOffer") && !jsonObject.optString("selectedOffer").equals("null")){
				OrderDiscount offer = new OrderDiscount();
				JSONObject jsonObjectSelectedOffer = jsonObject.getJSONObject("selectedOffer");
				offer.deserialize(jsonObjectSelectedOffer);
				this.setSelectedOffer(offer);
			}
			// Handled last, so a failure here leaves every other field already set.
			if(jsonObject.has("serviceCharge") && !jsonObject.optString("serviceCharge").equals("null")){
				ServiceCharge serviceCharge = new ServiceCharge();
				JSONObject jsonObjectServiceCharge = jsonObject.getJSONObject("serviceCharge");
				serviceCharge.deserialize(jsonObjectServiceCharge);
				this.setServiceCharge(serviceCharge);
			}
		} catch (Exception e) {
			// Only logs. The caller gets no sign of the failure and a partly filled object.
			CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName() , e);
		}
	}
}
