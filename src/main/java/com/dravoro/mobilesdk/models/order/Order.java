/*
 * Client-side model of an order being built: its line items, store, applied offer or reward, promo
 * code, contact details, delivery address, timing and tip. subTotal sums each OrderItem.total(),
 * total returns that same sum, and the display methods pass those doubles to CurrencyUtils as
 * text. convertToSingleQuantityItems expands multi-quantity items into one entry per unit, except
 * items priced per unit. offerType and getDisplayName derive labels from the offer, reward and
 * name fields.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.account.Account;
import com.dravoro.mobilesdk.models.customer.VehicleInfo;
import com.dravoro.mobilesdk.models.offers.Offer;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Order extends ModelBase {

    /**
     * subTotal and convertToSingleQuantityItems iterate this list directly, so it must not be
     * null; it starts empty so both work before any setItems call.
     */
    private List<OrderItem> items = new ArrayList<>();
    private Account store;
    private String id;
    private Offer offer;
    private Offer reward;
    private String promoCode;
    private OnlineOrder onlineOrder;
    private VehicleInfo vehicleInfo;
    private String type;

    /**
     * A new order defaults to ASAP, with no dateTime set.
     */
    private Boolean isAsap = true;
    private Date dateTime;
    private Boolean isScanned;
    private String scannedExternalId;

    private String email;

    private String phoneNumber;

    private String firstName;

    private String lastName;

    private DeliveryAddress deliveryAddress;

    private int tipAmount = 0;

    private Long pointsToRedeem;

    private String instructions = "";

    private String tableNumber;

    /**
     * Marks the order as not scanned, so getScanned returns false rather than null until it is
     * set.
     */
    public Order() {

        this.isScanned = false;
    }

    public Boolean getScanned() {
        return isScanned;
    }

    public void setScanned(Boolean scanned) {
        isScanned = scanned;
    }

    public String getScannedExternalId() {
        return scannedExternalId;
    }

    public void setScannedExternalId(String scannedExternalId) {
        this.scannedExternalId = scannedExternalId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<OrderItem> getItems() {
        // Returns the live list, so changes made by callers alter the order's items and its
        // subtotal.
        return items;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public Account getStore() {
        return store;
    }

    public void setStore(Account store) {
        this.store = store;
    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public Offer getReward() {
        return reward;
    }

    public void setReward(Offer reward) {
        this.reward = reward;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public OnlineOrder getOnlineOrder() {
        return onlineOrder;
    }
    public void setOnlineOrder(OnlineOrder onlineOrder) {
        this.onlineOrder = onlineOrder;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getAsap() {
        return isAsap;
    }

    public void setAsap(Boolean asap) {
        isAsap = asap;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public DeliveryAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public int getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(int tipAmount) {
        this.tipAmount = tipAmount;
    }

    @Override
    public String serialize() {
        return null;
    }

    /**
     * Adds each item's total() into a double, so an empty list gives 0.0; items totalling 450.0
     * and 300.0 give 750.0.
     */
    public Double subTotal() {
        double price = 0.0;
        for (OrderItem orderItem : this.items) {
            price += orderItem.total();
        }

        return price;
    }

    /**
     * Adds no tip, tax or discount to the subtotal, so displayTotal and displaySubtotal show the
     * same value.
     */
    public Double total() {
        return this.subTotal();
    }

    public String displaySubtotal() {
        // Concatenating a Double with "" yields text such as "750.0", and that is the string
        // CurrencyUtils.convertCentsToDollar receives.
        return CurrencyUtils.convertCentsToDollar(this.subTotal() + "");
    }

    public String displayTotal() {
        return CurrencyUtils.convertCentsToDollar(this.total() + "");
    }

    /**
     * A wallet offer wins when both offer and reward are set; "no_offer" comes back only when both
     * are null.
     */
    public String offerType() {
        if (this.offer != null) {
            return "wallet_offer";
        } else if (this.reward != null) {
            return "eligible_offer";
        } else {
            return "no_offer";
        }
    }

    /**
     * Builds its list from clone() results of this.items, so every setQuantity call below acts on
     * those results and never on the entries of this.items itself.
     */
    public List<OrderItem> convertToSingleQuantityItems() {
        List<OrderItem> updateItems = new ArrayList<>();
        List<OrderItem> items = new ArrayList<>();
        for (OrderItem item : this.items) {
            items.add(item.clone());
        }

        for (OrderItem orderItem : items) {
            // Only items whose pricing type equals "per_unit" are kept whole; items with no item
            // or no pricing type fall through to the split below.
            if (orderItem.getItem() != null && orderItem.getItem().getPricingType() != null
                    && orderItem.getItem().getPricingType().equals(ItemPricingType.unit)) {
                updateItems.add(orderItem);
            } else {
                // If displayQuantity returns a fraction, the cast truncates it, so 2.5 becomes 2.
                int quantity = (int) orderItem.displayQuantity();

                // Example: a quantity of 3 sets the clone's quantity to OrderItem.QUANTITY_FACTOR
                // and appends three separate clone() results; a quantity of 0 or 1 keeps the item
                // as it is.
                if (quantity > 1) {
                    for (int i = 0; i < quantity; i++) {
                        orderItem.setQuantity(OrderItem.QUANTITY_FACTOR);
                        updateItems.add(orderItem.clone());
                    }
                } else {
                    updateItems.add(orderItem);
                }
            }
        }
        return updateItems;
    }

    public VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(VehicleInfo vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        // Builds "first last" from whichever names are non-empty: first "A" and last "B" give "A
        // B", first "A" alone gives "A", and neither gives "".
        String displayName = "";

        if (this.getFirstName() != null && !this.getFirstName().isEmpty()) {
            displayName = displayName + this.getFirstName();
        }

        if (this.getLastName() != null && !this.getLastName().isEmpty()) {
            displayName = displayName + " " + this.getLastName();
        }

        return displayName;
    }

    public Long getPointsToRedeem() {
        return pointsToRedeem;
    }

    public void setPointsToRedeem(Long pointsToRedeem) {
        this.pointsToRedeem = pointsToRedeem;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    @Override
    public void deserialize(JSONObject json) {

    }
}
