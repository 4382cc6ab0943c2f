package com.dravoro.mobilesdk;

import androidx.core.util.Pair;

import com.dravoro.mobilesdk.models.FlexAccount;
import com.dravoro.mobilesdk.models.SaleStatus;
import com.dravoro.mobilesdk.models.account.Account;
import com.dravoro.mobilesdk.models.catalog.Catalog;
import com.dravoro.mobilesdk.models.customer.Customer;
import com.dravoro.mobilesdk.models.giftcards.GiftCard;
import com.dravoro.mobilesdk.models.offers.Offer;
import com.dravoro.mobilesdk.models.order.DeliveryAddress;
import com.dravoro.mobilesdk.models.order.OnlineOrder;
import com.dravoro.mobilesdk.models.order.Order;
import com.dravoro.mobilesdk.models.order.OrderAmount;
import com.dravoro.mobilesdk.models.order.OrderItem;
import com.dravoro.mobilesdk.models.order.OrderLineItem;
import com.dravoro.mobilesdk.models.pagination.CustomerWalletResponse;
import com.dravoro.mobilesdk.models.payments.OrderPayment;
import com.dravoro.mobilesdk.models.payments.PaymentMethod;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the order being built (the cart, {@link Order}), the order the server priced or placed
 * for it ({@link OnlineOrder}, kept in {@code currentOrder.onlineOrder}), the wallet offers, the
 * payment source chosen for it and the items the server reported as unavailable, and runs the
 * order steps through {@link CCDataService}.
 */
public class CCOrderManager {

    /**
     * Created on first use of the class, so the first cart takes the customer saved at that
     * moment.
     */
    public static final CCOrderManager shared = new CCOrderManager();

    /** Lets Kotlin code write {@code CCOrderManager.Companion.shared} too. */
    public static final class Companion {
        public static final CCOrderManager shared = CCOrderManager.shared;
    }

    /**
     * Status compared in paymentMade; when an order returns with it, the order is finalized.
     */
    private static final int STATUS_PAID = 3;

    private Order currentOrder;
    private CustomerWalletResponse walletResponse;
    private PaymentMethod selectCreditCard;
    private GiftCard selectedGiftCard;
    private FlexAccount selectedFlexAccount;
    // catalog item ids of the cart items the server cannot serve at the chosen time
    private List<Long> orderUnavailableItemsIds = new ArrayList<>();

    private CCOrderManager() {
        currentOrder = newOrder();
    }

    // A new cart, with the contact details of the logged-in customer
    private Order newOrder() {
        Order order = new Order();
        Customer customer = CCAuthManager.shared().getCurrentUser();
        // Empty strings, never null, when no customer is logged in.
        order.setFirstName(customer != null ? customer.getFirstName() : "");
        order.setLastName(customer != null ? customer.getLastName() : "");
        order.setEmail(customer != null ? customer.getEmailAddress() : "");
        order.setPhoneNumber(customer != null ? customer.getPhoneNumber() : "");
        return order;
    }

    // region State

    public Order getCurrentOrder() {
        return currentOrder;
    }

    public OnlineOrder getOnlineOrder() {
        return currentOrder.getOnlineOrder();
    }

    private void setOnlineOrder(OnlineOrder onlineOrder) {
        currentOrder.setOnlineOrder(onlineOrder);
    }

    public CustomerWalletResponse getWalletResponse() {
        return walletResponse;
    }

    public void setWalletResponse(CustomerWalletResponse walletResponse) {
        this.walletResponse = walletResponse;
    }

    public PaymentMethod getSelectCreditCard() {
        return selectCreditCard;
    }

    public GiftCard getSelectedGiftCard() {
        return selectedGiftCard;
    }

    public FlexAccount getSelectedFlexAccount() {
        return selectedFlexAccount;
    }

    public List<Long> getOrderUnavailableItemsIds() {
        return orderUnavailableItemsIds;
    }

    public void resetOrder() {
        currentOrder = newOrder();
        walletResponse = null;
        // A new list rather than a cleared one, so a list handed out earlier keeps its contents.
        orderUnavailableItemsIds = new ArrayList<>();
        resetPaymentMethods();
    }

    public void resetPaymentMethods() {
        selectCreditCard = null;
        selectedGiftCard = null;
        selectedFlexAccount = null;
    }

    // One payment source is used at a time: choosing one drops the others
    public void set(PaymentMethod paymentMethod) {
        // Reset runs first, so only the source chosen last remains selected.
        resetPaymentMethods();
        selectCreditCard = paymentMethod;
    }

    public void set(GiftCard giftCard) {
        resetPaymentMethods();
        selectedGiftCard = giftCard;
    }

    public void set(FlexAccount flexAccount) {
        resetPaymentMethods();
        selectedFlexAccount = flexAccount;
    }

    // endregion

    // region Cart

    public void setStore(Account store) {
        currentOrder.setStore(store);
    }

    public void addItem(OrderItem orderItem) {
        currentOrder.getItems().add(orderItem);
    }

    public void updateItem(OrderItem orderItem) {
        List<OrderItem> items = currentOrder.getItems();
        // Matched first through OrderItem's equals, then through the line item id. An item that
        // matches neither is appended.
        int index = items.indexOf(orderItem);
        if (index < 0 && orderItem.getLineItem() != null) {
            for (int i = 0; i < items.size(); i++) {
                OrderLineItem lineItem = items.get(i).getLineItem();
                if (lineItem != null && lineItem.getId() != null
                        && lineItem.getId().equals(orderItem.getLineItem().getId())) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            items.set(index, orderItem);
        } else {
            items.add(orderItem);
        }
    }

    public void deleteItem(int index) {
        // The index must be in range, otherwise remove throws.
        currentOrder.getItems().remove(index);
    }

    public void setPromoCode(String promoCode) {
        currentOrder.setPromoCode(promoCode);
    }

    public void setOffer(Offer offer, Offer reward) {
        currentOrder.setOffer(offer);
        currentOrder.setReward(reward);
    }

    public void setRedeemablePoints(long points) {
        currentOrder.setPointsToRedeem(points);
    }

    /** Rebuilds the cart from the line items of a past order (items no longer in the catalog are left out). */
    public void onReOrder(OnlineOrder order, Catalog catalog) {
        List<OrderItem> items = new ArrayList<>();
        // With no catalog or no line items, the cart ends up empty.
        if (order.getExtras() != null && order.getExtras().getLineItems() != null && catalog != null) {
            for (OrderLineItem lineItem : order.getExtras().getLineItems()) {
                OrderItem orderItem = new OrderItem().OrderItem(lineItem, catalog);
                // A line item that cannot be built from the catalog comes back null and is
                // skipped.
                if (orderItem != null) {
                    items.add(orderItem);
                }
            }
        }
        currentOrder.setItems(items);
    }

    /** Takes over a sale scanned at the store (receipt QR code): the order is the sale's order. */
    public void orderFrom(SaleStatus sale) {
        OnlineOrder order = sale.getOrder();
        // The sale's order replaces the online order even when it is null; in that case the cart
        // items are left as they are.
        setOnlineOrder(order);
        currentOrder.setScanned(true);
        if (order != null) {
            currentOrder.setScannedExternalId(order.getExternalId());
            List<OrderItem> items = new ArrayList<>();
            if (order.getExtras() != null && order.getExtras().getLineItems() != null) {
                for (OrderLineItem lineItem : order.getExtras().getLineItems()) {
                    // surcharges and fees travel with the order's own line items
                    if (!lineItem.isSurcharge() && !lineItem.isConvenienceFee()) {
                        items.add(new OrderItem().OrderItem(lineItem));
                    }
                }
            }
            currentOrder.setItems(items);
        }
    }

    /**
     * Back to editing the cart. A draft already created on the server for it is given up, unless
     * something was paid on it; the cart keeps its items and the unavailable ones stay marked.
     */
    public void changeOrder() {
        OnlineOrder order = getOnlineOrder();
        // An id above 0 means the order exists on the server. A draft with payments on it is kept.
        if (order != null && order.getId() > 0 && !hasPayments(order)) {
            setOnlineOrder(null);
        }
    }

    // endregion

    // region Tips and amounts

    public void setTipAmount(long tipAmount) {
        currentOrder.setTipAmount((int) tipAmount);
        OrderAmount orderAmount = onlineOrderAmount();
        if (orderAmount != null) {
            orderAmount.setTip(tipAmount);
        }
    }

    public long getTotalTip() {
        return currentOrder.getTipAmount();
    }

    /** The part of the tip not paid by the payments made so far. */
    public long getUnfilledTip() {
        long paidTip = 0;
        OnlineOrder order = getOnlineOrder();
        if (hasPayments(order)) {
            for (OrderPayment payment : order.getExtras().getPayments()) {
                paidTip += payment.getTipAmount();
            }
        }
        // Never negative. Example: tip 300 with payments whose tips total 350 gives 0, not -50.
        return Math.max(0, getTotalTip() - paidTip);
    }

    /** What is left to pay of the order, tip excluded. */
    public long unfilledOrderAmount() {
        OrderAmount orderAmount = onlineOrderAmount();
        if (orderAmount == null) {
            // Before the server has priced the order, the cart total is rounded to the nearest
            // whole unit; 1249.5 becomes 1250.
            return Math.round(currentOrder.total());
        }
        // A negative remainder is reported as 0.
        return Math.max(0, orderAmount.getRemaining());
    }

    private OrderAmount onlineOrderAmount() {
        OnlineOrder order = getOnlineOrder();
        if (order == null || order.getExtras() == null) {
            return null;
        }
        return order.getExtras().getOrderAmount();
    }

    // The amounts sent with a calculation or a new order: the server's last amounts with the chosen tip
    private OrderAmount requestOrderAmount() {
        OrderAmount orderAmount = onlineOrderAmount();
        if (orderAmount == null) {
            orderAmount = new OrderAmount();
        }
        // When the online order has amounts, this changes that same object in place, not a copy.
        orderAmount.setTip(getTotalTip());
        return orderAmount;
    }

    private boolean hasPayments(OnlineOrder order) {
        return order != null && order.getExtras() != null && order.getExtras().getPayments() != null
                && !order.getExtras().getPayments().isEmpty();
    }

    private List<OrderLineItem> onlineLineItems() {
        OnlineOrder order = getOnlineOrder();
        if (order == null || order.getExtras() == null || order.getExtras().getLineItems() == null) {
            // A fresh list when there is none, so a caller adding to it changes nothing stored.
            return new ArrayList<>();
        }
        return order.getExtras().getLineItems();
    }

    // endregion

    // region Server calls

    /**
     * Prices the cart on the server (discounts, rewards, promo code, taxes); the result becomes the
     * online order. An order already partly paid keeps its prices.
     */
    public OnlineOrder calculateTaxesAndApplyRewards(long accountId) throws Exception {
        // No server call once payments exist; the priced order is returned unchanged.
        if (hasPayments(getOnlineOrder())) {
            return getOnlineOrder();
        }
        OnlineOrder order = CCDataService.shared().calculateDiscountsAndTaxes(accountId, currentOrder,
                requestOrderAmount(), walletResponse);
        setOnlineOrder(order);
        return order;
    }

    /** Creates the order on the server from the cart. */
    public void checkout(long accountId) throws Exception {
        OnlineOrder order = CCDataService.shared().createOrder(accountId,
                currentOrder.convertToSingleQuantityItems(), currentOrder.getInstructions());
        setOnlineOrder(order);
    }

    /** Creates and places the order in one step (order time, contact, offer and tip included). */
    public OnlineOrder createAndPlaceOrder(long accountId) throws Exception {
        OnlineOrder order = CCDataService.shared().createAndPlaceOrder(accountId, currentOrder,
                requestOrderAmount(), onlineLineItems(), walletResponse);
        setOnlineOrder(order);
        return order;
    }

    public OnlineOrder getRecommendations(long accountId) throws Exception {
        return CCDataService.shared().getRecommendations(accountId, currentOrder.getItems(),
                currentOrder.getInstructions());
    }

    /** The customer's offers and rewards, evaluated against the current order. */
    public CustomerWalletResponse getOrderOffers(long accountId, long customerId) throws Exception {
        return CCDataService.shared().getOrderOffers(currentOrder, accountId, customerId,
                requestOrderAmount(), onlineLineItems());
    }

    /** Places the server order with the offer or reward chosen for it. */
    public void place() throws Exception {
        // Requires an online order, so checkout or pricing must have run first; otherwise this
        // throws.
        OnlineOrder order = CCDataService.shared().place(getOnlineOrder().getId(),
                currentOrder.getOffer(), currentOrder.getReward());
        setOnlineOrder(order);
    }

    public OnlineOrder changeOrderType(String orderType) throws Exception {
        currentOrder.setType(orderType);
        OnlineOrder order = CCDataService.shared().changeOrderType(getOnlineOrder().getId(), orderType);
        setOnlineOrder(order);
        return order;
    }

    /** Removes line items (the unavailable ones) from the server order and from the cart. */
    public void deleteLineItems(ArrayList<String> lineItemIds) throws Exception {
        // Mapped before the call, because the mapping reads the line items of the online order
        // that the call replaces.
        List<Long> catalogItemIds = toCatalogItemIds(lineItemIds);
        OnlineOrder order = CCDataService.shared().deleteLineItems(getOnlineOrder().getId(), lineItemIds);
        List<OrderItem> items = new ArrayList<>();
        for (OrderItem item : currentOrder.getItems()) {
            // Items without a catalog item are always kept.
            if (item.getItem() == null || !catalogItemIds.contains(item.getItem().getId())) {
                items.add(item);
            }
        }
        currentOrder.setItems(items);
        setOnlineOrder(order);
        orderUnavailableItemsIds = new ArrayList<>();
    }

    /** Checks the time for the order about to be created: the suggested time and the unavailable line items. */
    public Pair<Date, ArrayList<String>> verifyTime(Date date) throws Exception {
        OnlineOrder order = getOnlineOrder();
        Pair<Date, ArrayList<String>> result = CCDataService.shared().verifyOrderTime(
                order != null ? order.getId() : 0, date, currentOrder.getStore().getId(), currentOrder);
        orderUnavailableItemsIds = toCatalogItemIds(result.second);
        return result;
    }

    /** Sets the time of the server order; returns the line items not available then (the time is kept only if none). */
    public ArrayList<String> setOrderTime(Date date) throws Exception {
        // The returned list must not be null, since isEmpty is called on it.
        ArrayList<String> unavailableLineItems = CCDataService.shared().setOrderTime(getOnlineOrder().getId(), date);
        orderUnavailableItemsIds = toCatalogItemIds(unavailableLineItems);
        if (unavailableLineItems.isEmpty()) {
            currentOrder.setDateTime(date);
        }
        return unavailableLineItems;
    }

    public void setDeliveryCustomer(String name, String email, String phone,
                                    DeliveryAddress deliveryAddress) throws Exception {
        OnlineOrder order = CCDataService.shared().setDeliveryCustomer(getOnlineOrder().getId(),
                name, email, phone, deliveryAddress);
        setOnlineOrder(order);
    }

    /**
     * Cancels the order: the cart is emptied (the store stays) and an order created on the server
     * is cancelled there. A sale scanned at the store is left to the store.
     */
    public void cancelOrder() throws Exception {
        OnlineOrder order = getOnlineOrder();
        // A null scanned flag counts as not scanned.
        boolean scanned = Boolean.TRUE.equals(currentOrder.getScanned());
        Account store = currentOrder.getStore();
        // The cart is reset before any server call, so it is emptied even when cancelling on the
        // server throws.
        resetOrder();
        currentOrder.setStore(store);
        if (order == null || scanned) {
            return;
        }
        // An id above 0 is deleted. Otherwise an external id is cancelled. With neither, nothing
        // is sent.
        if (order.getId() > 0) {
            CCDataService.shared().deleteOrder(order.getId());
        } else if (!CCUtils.isStringEmpty(order.getExternalId())) {
            CCDataService.shared().cancelOrder(order.getExternalId());
        }
    }

    // endregion

    // region Payments

    /** Pays what is left of the order and of the tip with a saved card. */
    public OnlineOrder payWithCreditCard(PaymentMethod paymentMethod) throws Exception {
        long orderAmount = unfilledOrderAmount();
        // Example: 1000 left on the order and 150 of tip give 1000, 150 and a total of 1150.
        long tipAmount = getUnfilledTip();
        OnlineOrder order = CCDataService.shared().makeOrderPayment(getOnlineOrder().getId(),
                orderAmount, tipAmount, orderAmount + tipAmount, paymentMethod);
        return paymentMade(order);
    }

    /** Pays with a gift card, up to its balance: the card is charged, then the payment is applied to the order. */
    public OnlineOrder payWithGiftCard(PaymentMethod paymentMethod, GiftCard giftCard) throws Exception {
        long amount = unfilledOrderAmount() + getUnfilledTip();
        OrderPayment payment;
        if (giftCard != null) {
            // Capped at the balance. Example: 1150 due with a balance of 500 charges 500, all of
            // it toward the order.
            amount = Math.min(amount, giftCard.getBalance());
            // The card is charged before the payment is applied, and the approval code goes on the
            // payment. A customer must be logged in.
            String approvalCode = CCDataService.shared().chargeGiftCard(currentOrder.getStore().getId(),
                    giftCard.getId(), amount, getOnlineOrder().getId(), CCAuthManager.shared().getCurrentUser().getId());
            payment = orderPayment(paymentMethod, amount);
            payment.setProcessorResponse(approvalCode);
        } else {
            payment = orderPayment(paymentMethod, amount);
        }
        OnlineOrder order = CCDataService.shared().applyPayment(getOnlineOrder().getId(), payment);
        return paymentMade(order);
    }

    /** Pays with a flexible account, up to its balance. */
    public OnlineOrder payWithFlexAccount(PaymentMethod paymentMethod, FlexAccount flexAccount) throws Exception {
        long amount = unfilledOrderAmount() + getUnfilledTip();
        // A null balance means no cap.
        if (flexAccount.getBalance() != null) {
            amount = Math.min(amount, flexAccount.getBalance());
        }
        OnlineOrder order = CCDataService.shared().applyPayment(getOnlineOrder().getId(),
                orderPayment(paymentMethod, amount));
        return paymentMade(order);
    }

    // A payment of the given amount: the order is paid first, then the tip
    private OrderPayment orderPayment(PaymentMethod paymentMethod, long amount) {
        // The order is filled first. Example: 1100 paid with 1000 left on the order gives 1000 to
        // the order and 100 to the tip.
        long orderPart = Math.min(amount, unfilledOrderAmount());
        OrderPayment payment = new OrderPayment();
        payment.setOrderAmount(orderPart);
        payment.setTipAmount(amount - orderPart);
        payment.setAmountPaid(amount);
        payment.setPaymentMethod(paymentMethod);
        payment.setAction(OrderPayment.Action.SALE);
        return payment;
    }

    // Keeps the order returned by a payment; once it is fully paid the server order is finalized
    private OnlineOrder paymentMade(OnlineOrder order) {
        setOnlineOrder(order);
        // A failed finalization is logged only; the paid order is still kept and returned.
        if (order.getStatus() == STATUS_PAID) {
            try {
                CCDataService.shared().finalizeOrder(order.getId());
            } catch (Exception e) {
                CCUtils.logClientException(null, "Order finalization error in -> " + getClass().getSimpleName(), e);
            }
        }
        return order;
    }

    // endregion

    // The server reports line item ids; the screens check catalog item ids (Item.id).
    // A line sent for a new order carries the catalog item id as its id.
    private List<Long> toCatalogItemIds(List<String> lineItemIds) {
        List<Long> ids = new ArrayList<>();
        if (lineItemIds == null) {
            return ids;
        }
        List<OrderLineItem> lineItems = onlineLineItems();
        for (String lineItemId : lineItemIds) {
            Long catalogItemId = null;
            // Ids are matched against the online order's line items, first match wins. When no
            // catalog id is found, the id itself is parsed. Example: an unmatched "57" gives 57,
            // while an unmatched "a1" is dropped.
            for (OrderLineItem lineItem : lineItems) {
                if (lineItemId.equals(lineItem.getId())) {
                    catalogItemId = lineItem.getCatalogItemId();
                    break;
                }
            }
            if (catalogItemId == null) {
                try {
                    catalogItemId = Long.parseLong(lineItemId);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            ids.add(catalogItemId);
        }
        return ids;
    }
}
