/*
 * Wraps the SDK's server endpoints in blocking calls. Most public methods build a path, often with
 * a request map or a JSON body, send it through the shared CCApiManager, and turn the reply into a
 * model by calling deserialize on a fresh instance, or into a boolean, string or list. The class
 * keeps no state beyond its lazily created singleton, so calls can be made in any order, but
 * several order methods read the current user's id from CCAuthManager and need one to be set.
 * Order requests share one shape: the Order is converted into OrderItems, wrapped with account,
 * customer, source, start time and channel, and posted to discount, wallet, time-check or
 * create-and-place endpoints whose replies become OnlineOrder or CustomerWalletResponse objects.
 * No method here swallows an exception: most print the stack trace and rethrow, and the rest let
 * exceptions propagate directly.
 */
package com.dravoro.mobilesdk;

import android.util.Log;

import androidx.core.util.Pair;

import com.dravoro.mobilesdk.models.AccountCapabilities;
import com.dravoro.mobilesdk.models.CustomerSaleHistoryResponse;
import com.dravoro.mobilesdk.models.FlexAccountsResponse;
import com.dravoro.mobilesdk.models.Integration;
import com.dravoro.mobilesdk.models.PaymentMethodsResponse;
import com.dravoro.mobilesdk.models.ProfileImage;
import com.dravoro.mobilesdk.models.SaleStatus;
import com.dravoro.mobilesdk.models.account.Account;
import com.dravoro.mobilesdk.models.customer.AccountCustomer;
import com.dravoro.mobilesdk.models.customer.Customer;
import com.dravoro.mobilesdk.models.customer.CustomerSummary;
import com.dravoro.mobilesdk.models.customer.NewCustomer;
import com.dravoro.mobilesdk.models.customer.VehicleInfo;
import com.dravoro.mobilesdk.models.offers.Offer;
import com.dravoro.mobilesdk.models.order.DeliveryAddress;
import com.dravoro.mobilesdk.models.order.OnlineOrder;
import com.dravoro.mobilesdk.models.order.Order;
import com.dravoro.mobilesdk.models.order.OrderAmount;
import com.dravoro.mobilesdk.models.order.OrderItem;
import com.dravoro.mobilesdk.models.order.OrderLineItem;
import com.dravoro.mobilesdk.models.pagination.CategoriesResponse;
import com.dravoro.mobilesdk.models.pagination.CustomerGiftCardsResponse;
import com.dravoro.mobilesdk.models.pagination.CustomerPaymentMethodsResponse;
import com.dravoro.mobilesdk.models.pagination.CustomerSearchResponse;
import com.dravoro.mobilesdk.models.pagination.CustomerWalletResponse;
import com.dravoro.mobilesdk.models.pagination.ItemsResponse;
import com.dravoro.mobilesdk.models.pagination.ModifierGroupsResponse;
import com.dravoro.mobilesdk.models.pagination.ModifiersResponse;
import com.dravoro.mobilesdk.models.pagination.NotificationsResponse;
import com.dravoro.mobilesdk.models.pagination.OffersResponse;
import com.dravoro.mobilesdk.models.pagination.SectionsResponse;
import com.dravoro.mobilesdk.models.pagination.StoresResponse;
import com.dravoro.mobilesdk.models.payments.OrderPayment;
import com.dravoro.mobilesdk.models.payments.PaymentMethod;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method that calls CCApiManager returns only after that call returns, and a String reply is
 * parsed in the same method, so a failed request or a reply that is not valid JSON of the expected
 * kind surfaces as an exception from the method itself.
 */
public class CCDataService {

    /**
     * Holds the single instance; it stays null until the first shared() call creates it.
     */
    private static CCDataService mInstance = null;

    /**
     * Private so that shared() is the only way to obtain an instance.
     */
    private CCDataService() {
    }

    /**
     * Creates the instance on first use and returns that same object on every later call; the
     * class has no other fields, so all callers work against the same stateless service.
     */
    public static CCDataService shared() {
        if (mInstance == null) {
            mInstance = new CCDataService();
        }
        return mInstance;
    }

    /**
     * Looks up the status of a sale by account id and the sale's external id, which is inserted
     * into the path as given. The reply must be a JSON object and is deserialized into a new
     * SaleStatus; any exception, including a parse failure, is printed and rethrown unchanged.
     */
    public SaleStatus getSalesStatus(long accountId, String externalId) throws Exception {
        try {
            String url = "/account/" + accountId + "/sale/" + externalId + "/status";
            String saleStatusResponse = CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);
            SaleStatus saleStatus = new SaleStatus();
            saleStatus.deserialize(new JSONObject(saleStatusResponse));
            return saleStatus;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Requests the account's integration under the fixed IPaymentProcessor path segment with
     * AuthenticationType.PRE, then copies the reply object into a new Integration.
     */
    public Integration getPaymentMethodIntegration(long accountId) throws Exception {
        try {
            String url = "/integration/account/" + accountId + "/IPaymentProcessor";
            String integrationRes = CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.PRE);
            JSONObject integrationJson = new JSONObject(integrationRes);
            Integration integration = new Integration();
            integration.deserialize(integrationJson);
            return integration;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same flow as the other single-object lookups: the capabilities reply must be a JSON object,
     * which is copied into a fresh AccountCapabilities through deserialize.
     */
    public AccountCapabilities getAccountCapabilities(long accountId) throws Exception, DravoRoException {
        try {
            String url = "/account/" + accountId + "/capabilities";
            String accountCapabilitiesResponse =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.PRE);
            JSONObject accountCapabilitiesJson = new JSONObject(accountCapabilitiesResponse);
            AccountCapabilities accountCapabilities = new AccountCapabilities();
            accountCapabilities.deserialize(accountCapabilitiesJson);
            return accountCapabilities;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The path nests the payment integration id between account and customer;
     * getCustomerPaymentMethods instead calls a paymentMethods path without the integration
     * segment and pages with offset and limit.
     */
    public PaymentMethodsResponse getPaymentMethods(long accountId, long customerId, long paymentMethodsIntId) throws Exception {
        try {
            String url =
                    "/account/" + accountId + "/integration/" + paymentMethodsIntId + "/customer/" + customerId + "/paymentMethods";
            String paymentMethodsRes = CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);
            PaymentMethodsResponse paymentMethodsResponse = new PaymentMethodsResponse();
            paymentMethodsResponse.deserialize(new JSONObject(paymentMethodsRes));
            return paymentMethodsResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Parses the reply object and maps its partialPaymentAllowed field to a boolean.
     */
    public Boolean isPartialPaymentAllowed(long accountId) throws Exception {
        try {
            String url = "/account/" + accountId + "/allowsPartialPayment";
            String allowsPartialPaymentResponse =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);

            JSONObject allowsPartialPaymentResponseJsonObject =
                    new JSONObject(allowsPartialPaymentResponse);

            // A reply without the key counts as allowed, so only an explicit refusal value returns
            // false.
            if (allowsPartialPaymentResponseJsonObject.has("partialPaymentAllowed")) {
                String partialPaymentAllowedKeyValue =
                        allowsPartialPaymentResponseJsonObject.optString("partialPaymentAllowed");

                // The comparison is exact and case-sensitive: not_allowed yields false, while
                // NOT_ALLOWED, an empty string or any other value yields true.
                if (partialPaymentAllowedKeyValue.equals("not_allowed")) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Flexible accounts for one customer at one account; the reply object is deserialized into a
     * new FlexAccountsResponse.
     */
    public FlexAccountsResponse getFlexAccounts(long accountId, long customerId) throws Exception {
        try {
            String url = "/account/" + accountId + "/customer/" + customerId + "/flexibleAccounts";
            String flexAccountsRes = CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);
            FlexAccountsResponse flexAccountsResponse = new FlexAccountsResponse();
            flexAccountsResponse.deserialize(new JSONObject(flexAccountsRes));
            return flexAccountsResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Sends the payment method back with isDefault forced to true, copying id, holder type, tender
     * fields, processor, processing data, update time and last digits from the given object, so
     * the PUT carries the same record with only the default flag set.
     */
    public boolean makePaymentMethodDefault(PaymentMethod paymentMethod, long accountId, long customerId,
                                            long paymentIntegrationId) throws Exception {
        //if request successful will return empty array
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("id", paymentMethod.getId());
            request.put("isDefault", true);
            request.put("integrationId", paymentIntegrationId);
            request.put("holderType", paymentMethod.getHolderType());
            request.put("tenderType", paymentMethod.getTenderType());
            request.put("tenderName", paymentMethod.getTenderName());
            request.put("processor", paymentMethod.getProcessor());
            request.put("processorData", paymentMethod.getProcessingData());
            request.put("updatedAt", paymentMethod.getUpdatedAt());
            request.put("endingIn", paymentMethod.getEndingIn());

            String url =
                    "/account/" + accountId + "/integration/" + paymentIntegrationId + "/customer/" + customerId + "/paymentMethod";
            String apiManagerResponse =
                    CCApiManager.shared().request(url, RequestMethod.PUT, AuthenticationType.POST, request);
            // Returns true for an empty array and false for a non-empty one; a reply that is not
            // an array makes the JSONArray constructor throw, which the catch prints and rethrows.
            return new JSONArray(apiManagerResponse).length() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Deletes by appending the payment method's id to the same paymentMethod path that
     * makePaymentMethodDefault uses; only getId is read from the object.
     */
    public boolean deletePaymentMethod(PaymentMethod paymentMethod, long accountId, long customerId,
                                       long paymentIntegrationId) throws Exception {
        //if request successful will return empty array
        try {
            String url =
                    "/account/" + accountId + "/integration/" + paymentIntegrationId + "/customer/" + customerId + "/paymentMethod" +
                            "" + "/" + paymentMethod.getId();
            String apiManagerResponse =
                    CCApiManager.shared().request(url, RequestMethod.DELETE, AuthenticationType.POST);
            // Same rule as makePaymentMethodDefault: true only for an empty array, false for a
            // non-empty array, an exception for any other reply.
            return new JSONArray(apiManagerResponse).length() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Looks up a customer by username with AuthenticationType.PRE; getCustomerByUsername calls the
     * same path with AuthenticationType.POST. The username is appended to the path as given.
     */
    public Customer verifyUsername(String username) throws Exception {

        try {
            String url = "/customer/username/" + username;
            String customerRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.PRE);
            JSONObject customerJsonObject = new JSONObject(customerRes);
            Customer customer = new Customer();
            customer.deserialize(customerJsonObject);
            return customer;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Asks the server to send a verification code over the given channel; userId is included only
     * when username is non-null, while channel is put as given.
     */
    public Boolean sendVerificationCode(String username, String channel) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();

            if (username != null) {
                request.put("userId", username);
            }

            request.put("channel", channel);
            String url = "/customer/send/verify";
            String sendVerificationCodeRes = CCApiManager.shared().request(url,
                    RequestMethod.POST, AuthenticationType.PRE, request);

            // An empty JSON array reply means the code was sent; a reply that is not an array
            // throws here.
            boolean isSent = new JSONArray(sendVerificationCodeRes).length() == 0;

            // A non-empty array throws here and the catch below rethrows it, so the method never
            // returns false: callers get either true or an exception.
            if (!isSent)
                throw new Exception("Unable to send Verification Code.");
            else
                return true;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * userId is added only when both username and verificationCode are non-null, yet
     * verificationToken is put regardless; the reply object becomes a new Customer.
     */
    public Customer verifyCode(String username, String verificationCode) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();

            if (username != null && verificationCode != null) {
                request.put("userId", username);
            }

            request.put("verificationToken", verificationCode);
            String url = "/customer/verify";
            String verificationCodeRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.PRE, request);
            JSONObject verificationCodeJsonObject = new JSONObject(verificationCodeRes);
            Customer customer = new Customer();
            customer.deserialize(verificationCodeJsonObject);
            return customer;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Posts the new password for a username to the reset path with AuthenticationType.PRE;
     * userName is included only when both arguments are non-null.
     */
    public Boolean changePasswordWithUserName(String username, String newPassword) throws Exception,
            DravoRoException {
        try {
            Map<String, Object> request = new HashMap<>();

            if (username != null && newPassword != null) {
                request.put("userName", username);
            }

            request.put("newPassword", newPassword);
            String url = "/customer/password/reset";
            String changePasswordRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.PRE, request);
            // The parsed array is never read; parsing only makes a non-array reply throw, so true
            // means the request succeeded and the body was an array of any length.
            JSONArray changePasswordJsonArray = new JSONArray(changePasswordRes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The address goes as one nested JSON object under deliveryAddress; the reply is ignored, so
     * true only means that request returned without throwing.
     */
    public Boolean updateCustomerDeliveryAddress(long accountId, long customerId,
                                                 DeliveryAddress deliveryAddress) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("deliveryAddress", deliveryAddress.serializeToJSONObject());
            String url = "/account/" + accountId + "/customer/" + customerId + "/deliveryAddress";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fetches one account by numeric id and deserializes the reply object into a new Account.
     */
    public Account getAccountById(long accountId) throws Exception {
        try {
            String url = "/account/" + accountId;
            String accountRes = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST);
            JSONObject accountJsonObject = new JSONObject(accountRes);
            Account account = new Account();
            account.deserialize(accountJsonObject);
            return account;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Looks the account up by an external id under a fixed path prefix; the string is concatenated
     * unchanged, so a null id becomes the text null in the path.
     */
    public Account getAccountByExternalId(String externalId) throws Exception {
        try {
            String url = "/account/pos/clover/externalId/" + externalId;
            String accountResponse = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST);
            JSONObject accountJsonObject = new JSONObject(accountResponse);
            Account account = new Account();
            account.deserialize(accountJsonObject);
            return account;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Assigns the sale, found by its external id, to the customer sent in the body; the reply is
     * ignored and true means only that request did not throw.
     */
    public Boolean claimSale(Long accountId, Long customerId, String externalId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("customerId", customerId);
            String url = "/account/" + accountId + "/sale/" + externalId + "/claim";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Mirrors updateCustomerDeliveryAddress for vehicle info: one nested JSON object under
     * vehicleInfo, reply ignored, true on any request that does not throw.
     */
    public Boolean updateCustomerVehicleInfo(long accountId, long customerId,
                                             VehicleInfo vehicleInfo) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("vehicleInfo", vehicleInfo.serializeToJSONObject());
            String url = "/account/" + accountId + "/customer/" + customerId + "/vehicleInfo";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The parameter order is customer then account, the reverse of most methods here, and the path
     * likewise starts with the customer id.
     */
    public Customer getCustomerByAccount(long customerId, long accountId) throws Exception {
        try {
            String url = "/customer/" + customerId + "/account/" + accountId;
            String customerRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST);
            JSONObject customerJsonObject = new JSONObject(customerRes);
            Customer customer = new Customer();
            customer.deserialize(customerJsonObject);
            return customer;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Lists accounts linked to the customer, filtered by active 1 and type child_only, and
     * deserializes the page into StoresResponse.
     */
    public StoresResponse getCustomerStores(Long customerId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("active", 1);
            request.put("type", "child_only");
            String url = "/customer/" + customerId + "/accounts";
            String customerStoresRes = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST, request);
            JSONObject customerStoresJsonObject = new JSONObject(customerStoresRes);
            StoresResponse storesResponse = new StoresResponse();
            storesResponse.deserialize(customerStoresJsonObject);
            return storesResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Pages through the app-scope account list; offset and limit pass straight through and only
     * active accounts are requested.
     */
    public StoresResponse getAccountChildStores(int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("active", 1);
            String url = "/account/app/appScope";
            String customerStoresRes = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST, request);
            JSONObject customerStoresJsonObject = new JSONObject(customerStoresRes);
            StoresResponse storesResponse = new StoresResponse();
            storesResponse.deserialize(customerStoresJsonObject);
            return storesResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Coordinates and radius become path segments through string concatenation, so 12.5, -3.0 and
     * 10 give /accounts/latitude/12.5/logitude/-3.0/radius/10; a null argument would appear as the
     * text null.
     */
    public StoresResponse getCustomerNearByStores(Double latitude, Double longitude,
                                                  Long radius) throws Exception {
        try {
            String url =
                    "/accounts/latitude/" + latitude + "/logitude/" + longitude + "/radius/" + radius;
            String nearByStoresRes = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST);
            JSONObject nearByStoresJsonObject = new JSONObject(nearByStoresRes);
            StoresResponse storesResponse = new StoresResponse();
            storesResponse.deserialize(nearByStoresJsonObject);
            return storesResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Plain customer lookup by id; getAccountCustomer calls the same path with an accountId in the
     * request map and reads a nested object instead.
     */
    public Customer getCustomer(long customerId) throws Exception {
        try {
            String url = "/customer/" + customerId;
            String customerRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST);
            JSONObject customerJsonObject = new JSONObject(customerRes);
            Customer customer = new Customer();
            customer.deserialize(customerJsonObject);
            return customer;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Checks the customer in with a scanned code: the code and customer id go in a nested
     * checkinData object with fixed checkinType and channel values, and source is added only when
     * CCUtils.isStringEmpty returns false. The raw reply object is returned without a model.
     */
    public JSONObject qrCodeCheckin(String qrCode, long customerId, String source)
            throws Exception, DravoRoException {
        try {
            JSONObject checkinJsonObject = new JSONObject();
            checkinJsonObject.put("qrCode", qrCode);
            checkinJsonObject.put("customerId", customerId);
            Map<String, Object> request = new HashMap<>();
            request.put("checkinData", checkinJsonObject);
            request.put("checkinType", "qr_code");
            request.put("channel", "Mobile");
            if (!CCUtils.isStringEmpty(source)) {
                request.put("source", source);
            }
            String url = "/checkin";
            String qrCodeCheckinRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return new JSONObject(qrCodeCheckinRes);
        } catch (DravoRoException e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Summary of a customer at one account; accountId travels in the request map rather than in
     * the path.
     */
    public CustomerSummary getCustomerSummary(long customerId, long accountId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("accountId", accountId);
            String url = "/customer/" + customerId + "/summary";
            String customerSummaryRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);
            JSONObject customerSummaryJsonObject = new JSONObject(customerSummaryRes);
            CustomerSummary customerSummary = new CustomerSummary();
            customerSummary.deserialize(customerSummaryJsonObject);
            return customerSummary;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same path as verifyUsername but sent with AuthenticationType.POST.
     */
    public Customer getCustomerByUsername(String userName) throws Exception {
        try {
            String url = "/customer/username/" + userName;
            String customerRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);
            JSONObject customerJsonObject = new JSONObject(customerRes);
            Customer customer = new Customer();
            customer.deserialize(customerJsonObject);
            return customer;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the customer JSON from the caller's object: id only when positive; phone number,
     * profile image and gender only when CCUtils.isStringEmpty returns false; first name, last
     * name and email always. A non-null date of birth is formatted by
     * DateTimeUtil.formatNativeDateToServer.
     */
    public Customer updateCustomer(Customer currentUser) throws Exception, DravoRoException {
        try {
            JSONObject request = new JSONObject();
            JSONObject customerJsonObject = new JSONObject();
            if (currentUser.getId() > 0)
                customerJsonObject.put("id", currentUser.getId());
            customerJsonObject.put("firstName", currentUser.getFirstName());
            customerJsonObject.put("lastName", currentUser.getLastName());
            customerJsonObject.put("emailAddress", currentUser.getEmailAddress());
            if (!CCUtils.isStringEmpty(currentUser.getPhoneNumber())) {
                customerJsonObject.put("phoneNumber", currentUser.getPhoneNumber());
            }

            if (!CCUtils.isStringEmpty(currentUser.getProfileImage())) {
                customerJsonObject.put("profileImage", currentUser.getProfileImage());
            }
            if (!CCUtils.isStringEmpty(currentUser.getGender())) {
                customerJsonObject.put("gender", currentUser.getGender());
            }

            if (currentUser.getDob() != null) {
                customerJsonObject.put("dob", DateTimeUtil.formatNativeDateToServer(currentUser.getDob()));
            }

            // The customer is nested under a customer key and the body goes out as a string
            // through the String overload of request.
            request.put("customer", customerJsonObject);
            String url = "/customer";
            String updatedCustomerRes = CCApiManager.shared().request(url, RequestMethod.PUT,
                    AuthenticationType.POST, request.toString());
            JSONObject updatedCustomerJSON = new JSONObject(updatedCustomerRes);
            // The reply must contain a customer object or getJSONObject throws; its fields are
            // deserialized into the caller's own instance, which is mutated and returned rather
            // than replaced.
            currentUser.deserialize(updatedCustomerJSON.getJSONObject("customer"));
            return currentUser;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Sends the payload produced by NewCustomer.serialize and returns the server's version as a
     * new Customer.
     */
    public Customer createCustomer(NewCustomer newCustomer) throws Exception {
        try {
            String url = "/customer";
            String customerRes = CCApiManager.shared().
                    request(url, RequestMethod.POST, AuthenticationType.POST,
                            newCustomer.serialize());
            JSONObject newCustomerJsonObject = new JSONObject(customerRes);
            Customer customer = new Customer();
            customer.deserialize(newCustomerJsonObject);
            return customer;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * This overload builds the payload itself with sendactivationemail false and channel Mobile;
     * phone number is left out when CCUtils.isStringEmpty is true, and the other fields are put as
     * given.
     */
    public Boolean createCustomer(long accountId, String firstName, String lastName,
                                  String emailAddress,
                                  String phoneNumber, String source) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("accountId", accountId);
            request.put("firstName", firstName);
            request.put("lastName", lastName);
            if (!CCUtils.isStringEmpty(phoneNumber)) {
                request.put("phoneNumber", phoneNumber);
            }
            request.put("emailAddress", emailAddress);
            request.put("sendactivationemail", false);
            request.put("channel", "Mobile");
            request.put("source", source);

            String url = "/customer";
            String newCustomerRes = CCApiManager.shared().
                    request(url, RequestMethod.POST, AuthenticationType.POST, request);
            // The reply is deserialized but the Customer is discarded; this still makes a reply
            // that is not an object throw, and on success the method returns only true.
            JSONObject newCustomerJsonObject = new JSONObject(newCustomerRes);
            Customer customer = new Customer();
            customer.deserialize(newCustomerJsonObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the nested accountCustomer object from the customer reply; when that key is absent an
     * empty AccountCustomer is returned instead of null, so callers cannot detect absence by a
     * null check.
     */
    public AccountCustomer getAccountCustomer(long customerId, long accountId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("accountId", accountId);
            String url = "/customer/" + customerId;
            String accountCustomerRes = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST, request);
            JSONObject accountCustomerJsonObject = new JSONObject(accountCustomerRes);
            AccountCustomer accountCustomer = new AccountCustomer();
            if(accountCustomerJsonObject.has("accountCustomer"))
                accountCustomer.deserialize(accountCustomerJsonObject.getJSONObject("accountCustomer"));
            return accountCustomer;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Turns the three Boolean flags into 1 or 0; they are unboxed in the if conditions, so a null
     * flag throws NullPointerException before any request, which the catch prints and rethrows.
     */
    public AccountCustomer changeNotificationsSetting(long accountId, Boolean emailOptedin,
                                                      Boolean smsOptedin,
                                                      Boolean pushNotificationOptin, long customerId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("accountId", accountId);
            if (emailOptedin) {
                request.put("emailOptedin", 1);
            } else {
                request.put("emailOptedin", 0);
            }

            if (smsOptedin) {
                request.put("smsOptedin", 1);
            } else {
                request.put("smsOptedin", 0);
            }

            // The push flag is sent under the key notificationOptedin.
            if (pushNotificationOptin) {
                request.put("notificationOptedin", 1);
            } else {
                request.put("notificationOptedin", 0);
            }

            String url = "/account/" + accountId + "/customer/" + customerId + "/updateOptions";
            String accountCustomerRes = CCApiManager.shared().
                    request(url, RequestMethod.POST, AuthenticationType.POST, request);
            JSONObject accountCustomerJsonObject = new JSONObject(accountCustomerRes);
            AccountCustomer accountCustomer = new AccountCustomer();
            accountCustomer.deserialize(accountCustomerJsonObject);
            return accountCustomer;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the home page reply as an unparsed string, fetched with AuthenticationType.PRE;
     * callers do their own parsing.
     */
    public String getHomePageContent(long accountId) throws Exception {
        try {
            String url = "/account/" + accountId + "/mobileHomePage";
            return CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.PRE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Delegates with no order, so the wallet POST carries an empty map.
     */
    public CustomerWalletResponse getWallet(long accountId, long customerId) throws Exception {
        try {
            return getWallet(accountId, customerId, null);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * When an order is given it is serialized under order; otherwise the POST still goes out with
     * an empty map.
     */
    public CustomerWalletResponse getWallet(long accountId, long customerId,
                                            OnlineOrder onlineOrder) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            if (onlineOrder != null) {
                request.put("order", onlineOrder.serializeToJSONObject());
            }

            String url = "/account/" + accountId + "/customer/" + customerId + "/wallet";
            String walletRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            JSONObject walletResJson = new JSONObject(walletRes);
            CustomerWalletResponse customerWalletResponse = new CustomerWalletResponse();
            customerWalletResponse.deserialize(walletResJson);
            return customerWalletResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Pages notifications of one type for a customer at an account; type is put as given, null
     * included.
     */
    public NotificationsResponse getNotifications(int offset, int limit, long accountId, long customerId,
                                                  String type) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("type", type);
            String url =
                    "/app/account/" + accountId + "/customer/" + customerId + "/notifications";
            String notificationsRes = CCApiManager.shared().
                    request(url, RequestMethod.GET, AuthenticationType.POST, request);
            JSONObject notificationsResJson = new JSONObject(notificationsRes);
            NotificationsResponse notificationResponse = new NotificationsResponse();
            notificationResponse.deserialize(notificationsResJson);
            return notificationResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Marks one notification read by id, with isReadType as a path segment; the reply is ignored,
     * so success shows only as the absence of an exception.
     */
    public void readNotification(long id, String isReadType) throws Exception {
        try {
            String url = "/app/notification/" + id + "/" + isReadType + "/isRead";
            CCApiManager.shared().
                    request(url, RequestMethod.PUT, AuthenticationType.POST);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Registers a push token with device and app details; each of the seven values is put into the
     * map as given, without empty checks.
     */
    public void setDeviceToken(String deviceToken, long customerId, String deviceId,
                               String deviceType, String appId, String appType,
                               String appVersion) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("customerId", customerId);
            request.put("deviceId", deviceId);
            request.put("deviceType", deviceType);
            request.put("appId", appId);
            request.put("appType", appType);
            request.put("appVersion", appVersion);
            request.put("deviceToken", deviceToken);

            String url = "/app/device/register";
            CCApiManager.shared().
                    request(url, RequestMethod.POST, AuthenticationType.POST, request);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unregisters by token alone; no customer or device details are sent.
     */
    public void removeDeviceToken(String deviceToken) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("deviceToken", deviceToken);
            String url = "/app/device/unregister";
            CCApiManager.shared().
                    request(url, RequestMethod.POST, AuthenticationType.POST, request);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Builds the same request as getOffers with type Reward, but inline; note that paging comes
     * before the ids in this parameter list.
     */
    public OffersResponse getRewards(int offset, int limit, long accountId, long customerId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("type", "Reward");
            request.put("active", 1);
            String url = "/account/" + accountId + "/offers";
            String rewardsRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST, request);
            JSONObject rewardsResJson = new JSONObject(rewardsRes);
            OffersResponse offersResponse = new OffersResponse();
            offersResponse.deserialize(rewardsResJson);
            return offersResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Like getOffers with type Promotion, plus a status of Locked in the filters, which getOffers
     * has no way to send.
     */
    public OffersResponse getPromotions(long accountId, int offset, int limit)
            throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("type", "Promotion");
            request.put("status", "Locked");
            request.put("active", 1);
            String url = "/account/" + accountId + "/offers";
            String promotionsRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST, request);
            JSONObject promotionsResJson = new JSONObject(promotionsRes);
            OffersResponse offersResponse = new OffersResponse();
            offersResponse.deserialize(promotionsResJson);
            return offersResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Search type and value are put as given before the request is made inside the try.
     */
    public CustomerSearchResponse searchCustomers(long accountId, String searchKey,
                                                  String searchValue) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("searchType", searchKey);
        request.put("searchValue", searchValue);

        try {
            String url = "/account/" + accountId + "/customers/search";
            String customersRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST, request);

            JSONObject customersResJson = new JSONObject(customersRes);
            CustomerSearchResponse customerSearchResponse = new CustomerSearchResponse();
            customerSearchResponse.deserialize(customersResJson);

            return customerSearchResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Shared builder for offer listings: paging, type and active 1; getPurchasableClubCards and
     * getPurchasableGiftCards pass Clubcard and Giftcard.
     */
    private OffersResponse getOffers(long accountId, int offset, int limit, String type) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("type", type);
            request.put("active", 1);
            String url = "/account/" + accountId + "/offers";
            String offersRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST, request);
            JSONObject offersResJson = new JSONObject(offersRes);
            OffersResponse offersResponse = new OffersResponse();
            offersResponse.deserialize(offersResJson);
            return offersResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Posts to the wallet path with no body and keeps only issued offers whose offerType equals
     * Clubcard ignoring case: Clubcard, CLUBCARD and clubcard all pass, while Giftcard is dropped.
     */
    public List<Offer> getCustomerClubCards(long accountId, long customerId) throws Exception {
        try {
            String url = "/account/" + accountId + "/customer/" + customerId + "/wallet";
            String customerClubCardsRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST);
            JSONObject customerClubCardsResJson = new JSONObject(customerClubCardsRes);
            List<Offer> customerClubCards = new ArrayList<>();
            // A reply without issuedOffers yields an empty list rather than an error.
            JSONArray issuedOffersArray = customerClubCardsResJson.optJSONArray("issuedOffers");
            if (issuedOffersArray != null) {
                for (int issuedOffersArrayIndex = 0;
                     issuedOffersArrayIndex < issuedOffersArray.length(); issuedOffersArrayIndex++) {
                    Offer customerClubCard = new Offer();
                    customerClubCard.deserialize(issuedOffersArray.getJSONObject(issuedOffersArrayIndex));
                    if (customerClubCard.getOfferType().equalsIgnoreCase("Clubcard")) {
                        customerClubCards.add(customerClubCard);
                    }
                }
            }
            return customerClubCards;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Thin wrapper; getOffers already prints and rethrows, so a failure here is printed twice.
     */
    public OffersResponse getPurchasableClubCards(long accountId, int offset, int limit) throws Exception {
        try {
            return getOffers(accountId, offset, limit, "Clubcard");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Cancels by the claimed club card id sent as clubcardId; the reply is ignored and true means
     * only that request did not throw.
     */
    public boolean cancelClubCardSubscription(long accountId, long customerId,
                                              long claimedClubCardId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("clubcardId", claimedClubCardId);
            String url = "/account/" + accountId + "/customer/" + customerId + "/clubcard" +
                    "/cancelSubscription";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The payment method is wrapped in a new OrderPayment before the try; the body then holds
     * offerId, a fixed channel, source only when CCUtils.isStringEmpty is false, and the
     * serialized payment, sent as a string.
     */
    public boolean purchaseClubCard(long accountId, long offerId, long customerId,
                                    PaymentMethod paymentMethod, String source) throws Exception {
        OrderPayment orderPayment = new OrderPayment();
        orderPayment.setPaymentMethod(paymentMethod);

        try {
            JSONObject request = new JSONObject();
            request.put("offerId", offerId);
            request.put("channel", "Mobile");
            if (!CCUtils.isStringEmpty(source)) {
                request.put("source", source);
            }
            request.put("payment", orderPayment.serializeToJSONObject());

            String strRequest = request.toString();
            String url = "/account/" + accountId + "/customer/" + customerId + "/clubcard/purchase";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, strRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Lists the customer's active gift cards at one account.
     */
    public CustomerGiftCardsResponse getCustomerGiftCards(long accountId, long customerId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("active", 1);
            String url = "/account/" + accountId + "/customer/" + customerId + "/giftcards";
            String customerGiftCardsRes = CCApiManager.shared().request(url, RequestMethod.GET,
                    AuthenticationType.POST, request);
            JSONObject customerGiftCardsResJson = new JSONObject(customerGiftCardsRes);
            CustomerGiftCardsResponse customerGiftCardsResponse = new CustomerGiftCardsResponse();
            customerGiftCardsResponse.deserialize(customerGiftCardsResJson);
            return customerGiftCardsResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Thin wrapper over getOffers with type Giftcard; as with club cards, a failure is printed
     * twice.
     */
    public OffersResponse getPurchasableGiftCards(long accountId, int offset, int limit) throws Exception {
        try {
            return getOffers(accountId, offset, limit, "Giftcard");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Validation counts as passed when the request returns without throwing; the reply is not
     * read. cardNumber is added only when CCUtils.isStringEmpty is false.
     */
    public boolean validateGiftCard(long accountId, long offerId, long amount, long customerId, String cardNumber) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("accountId", accountId);
            request.put("offerId", offerId);
            request.put("amount", amount);
            request.put("customerId", customerId);
            if (!CCUtils.isStringEmpty(cardNumber)) {
                request.put("cardNumber", cardNumber);
            }
            String url = "/giftcard/validate";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a purchase with the offer id in both giftcard_Number and offerId, the buyer as
     * purchasingCustomerId, optional recipient names, notifyRecipient as 1 or 0 and amount as a
     * double, unlike the long amounts of validateGiftCard and issueGiftCard.
     */
    public boolean purchaseGiftCard(long accountId, long offerId, long customerId, double amount,
                                    PaymentMethod paymentMethod, String source,
                                    Boolean notifyRecipient,
                                    String recipientUserName, String recipientFirstName,
                                    String recipientLastName, String sendersNote) throws Exception {
        OrderPayment orderPayment = new OrderPayment();
        orderPayment.setPaymentMethod(paymentMethod);

        try {
            JSONObject request = new JSONObject();
            request.put("giftcard_Number", offerId);
            request.put("accountId", accountId);
            request.put("offerId", offerId);
            request.put("purchasingCustomerId", customerId);
            request.put("recipientUserName", recipientUserName);
            // Null names are left out entirely, while recipientUserName and sendersNote are put as
            // given.
            if (recipientFirstName != null) {
                request.put("recipientFirstName", recipientFirstName);
            }
            if (recipientLastName != null) {
                request.put("recipientLastName", recipientLastName);
            }
            request.put("sendersNote", sendersNote);
            // Unboxing notifyRecipient means a null value throws NullPointerException here.
            if (notifyRecipient) {
                request.put("notifyRecipient", 1);
            } else {
                request.put("notifyRecipient", 0);
            }
            request.put("amount", amount);
            request.put("channel", "Mobile");
            if (!CCUtils.isStringEmpty(source)) {
                request.put("source", source);
            }
            request.put("payment", orderPayment.serializeToJSONObject());

            String strRequest = request.toString();
            String url = "/giftcard/purchase";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, strRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Updates the card's extras: when isDeleteImage is true the imageUrl field is an empty string,
     * otherwise customerImageUrl; videoUrl is sent as given. A null isDeleteImage throws
     * NullPointerException on unboxing.
     */
    public boolean editGiftCard(long accountId, String giftCardId, long customerId,
                                String customerImageUrl, String customerVideoUrl,
                                Boolean isDeleteImage) throws Exception {
        try {
            JSONObject customerImageVideoJsonObject = new JSONObject();
            customerImageVideoJsonObject.put("imageUrl", isDeleteImage ? "" : customerImageUrl);
            customerImageVideoJsonObject.put("videoUrl", customerVideoUrl);

            JSONObject request = new JSONObject();
            request.put("id", giftCardId);
            request.put("accountId", accountId);
            request.put("customerId", customerId);
            request.put("extras", customerImageVideoJsonObject);

            String strRequest = request.toString();
            String url = "/giftcard";

            CCApiManager.shared().request(url, RequestMethod.PUT,
                    AuthenticationType.POST, strRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Imports an existing card number into the account; the reply is ignored and nothing is
     * returned, so only an exception signals failure.
     */
    public void importGiftCard(long accountId, String cardNumber) throws Exception {
        try {
            JSONObject request = new JSONObject();
            request.put("accountId", accountId);
            request.put("cardNumber", cardNumber);
            String strRequest = request.toString();
            String url = "/giftcard/import";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, strRequest);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Prefixes the base64 data with a PNG data-URI header whatever the source format, posts it as
     * a customer image and returns the imageUrl that ProfileImage reads from the reply.
     */
    public String uploadGiftCardImage(long accountId, long customerId, String encodedImage,
                                      String formatStr) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("img_encoded", "data:image/png;base64," + encodedImage);
            request.put("imageType", "customer");
            request.put("customerId", customerId);
            String url = "/account/" + accountId + "/image";

            String imageRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            ProfileImage profileImage = new ProfileImage();
            profileImage.deserialize(new JSONObject(imageRes));
            return profileImage.getImageUrl();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same request and reply handling as uploadGiftCardImage: same account image path, imageType
     * customer and PNG header.
     */
    public String uploadImage(long accountId, long customerId, String encodedImage,
                              String formatStr) throws Exception {

        try {
            Map<String, Object> request = new HashMap<>();
            request.put("img_encoded", "data:image/png;base64," + encodedImage);
            request.put("imageType", "customer");
            request.put("customerId", customerId);

            String url = "/account/" + accountId + "/image";
            String imageRes = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            ProfileImage profileImage = new ProfileImage();
            profileImage.deserialize(new JSONObject(imageRes));
            return profileImage.getImageUrl();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Transfers the card named by customerCardNumber to the user named by emailAddress, with
     * notifyRecipient fixed at 0 and a fixed channel value.
     */
    public boolean transferGiftCard(long accountId,
                                    String customerCardNumber, long customerId,
                                    String emailAddress, String firstName, String lastName,
                                    String source) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("giftcardId", customerCardNumber);
            request.put("accountId", accountId);
            request.put("customerId", customerId);
            request.put("channel", "Giftit");
            request.put("userName", emailAddress);
            request.put("notifyRecipient", 0);

            // firstName, lastName and source are sent together only when both names are non-null;
            // with either name null, source is dropped too even when given.
            if (firstName != null && lastName != null) {
                request.put("firstName", firstName);
                request.put("lastName", lastName);
                request.put("source", source);
            }
            String url = "/giftcard/transfer";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Pages a customer's payment methods through a path with no integration segment.
     */
    public CustomerPaymentMethodsResponse getCustomerPaymentMethods(long accountId, long customerId,
                                                                    int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);

            String url = "/account/" + accountId + "/customer/" + customerId + "/paymentMethods";
            String customerPaymentMethodsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);
            JSONObject customerPaymentJsonObject = new JSONObject(customerPaymentMethodsRes);
            CustomerPaymentMethodsResponse customerPaymentMethodsResponse =
                    new CustomerPaymentMethodsResponse();
            customerPaymentMethodsResponse.deserialize(customerPaymentJsonObject);
            return customerPaymentMethodsResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a URL locally without any request. With account 5, customer 7 and token abc, the
     * result is the base URL followed by
     * /account/5/customer/setupPaymentMobile?customerId=7&accessToken=abc.
     */
    public String getAddPaymentCardUrl(Long accountId, Long customerId,
                                       String accessToken) {

        // If customerId or accessToken is null only the base URL is returned; accountId is not
        // checked, and a null one would appear as null in the path.
        if (customerId != null && accessToken != null)
            return CCNetworkManager.shared().getBaseUrl() + "/account/" + accountId + "/customer"
                    + "/setupPaymentMobile?customerId=" + customerId + "&accessToken=" + accessToken;
        else
            return CCNetworkManager.shared().getBaseUrl();
    }

    /**
     * Sales history filtered to two channels given in one comma-separated value, with loyalty
     * sales excluded.
     */
    public CustomerSaleHistoryResponse getPreviousOrders(long accountId, Long customerId,
                                                         int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("includeLoyaltySales", 0);
            request.put("channel", "Mobile, Online");

            String url = "/account/" + accountId + "/customer/" + customerId + "/sales";
            String previousOrdersRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);
            JSONObject customerPreviousOrdersJsonObject = new JSONObject(previousOrdersRes);
            CustomerSaleHistoryResponse customerSaleHistoryResponse =
                    new CustomerSaleHistoryResponse();
            customerSaleHistoryResponse.deserialize(customerPreviousOrdersJsonObject);
            return customerSaleHistoryResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same sales path as getPreviousOrders, but with details set to 1 and no channel or loyalty
     * filter.
     */
    public CustomerSaleHistoryResponse getHistory(long accountId, Long customerId,
                                                  int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("details", "1");

            String url = "/account/" + accountId + "/customer/" + customerId + "/sales";
            String historyRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);
            JSONObject customerhistoryJsonObject = new JSONObject(historyRes);
            CustomerSaleHistoryResponse customerSaleHistoryResponse =
                    new CustomerSaleHistoryResponse();
            customerSaleHistoryResponse.deserialize(customerhistoryJsonObject);
            return customerSaleHistoryResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Favourite sales only, limited to the four order types in one comma-separated string, with
     * the same channel and loyalty filters as getPreviousOrders.
     */
    public CustomerSaleHistoryResponse getFavoriteSaleHistory(long accountId , Long customerId, int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("isFavorite", 1);
            request.put("channel", "Mobile, Online");
            request.put("includeLoyaltySales", 0);
            String orderTypes = "delivery,takeOut,dineIn,curbSide";
            request.put("orderTypes", orderTypes);

            String url = "/account/" + accountId + "/customer/" + customerId + "/sales";
            String favoriteSaleHistoryResponse = CCApiManager.shared().request(url,
                    RequestMethod.GET, AuthenticationType.POST, request);
            JSONObject favoriteSaleHistoryResponseJsonObject =
                    new JSONObject(favoriteSaleHistoryResponse);
            CustomerSaleHistoryResponse customerSaleHistoryResponse =
                    new CustomerSaleHistoryResponse();
            customerSaleHistoryResponse.deserialize(favoriteSaleHistoryResponseJsonObject);
            return customerSaleHistoryResponse;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Requires CCAuthManager to hold a current user, whose id fills customerId. Each OrderItem is
     * serialized as given, without the convertToSingleQuantityItems step of the discount and
     * placement calls, and the reply becomes a new OnlineOrder. There is no try, so exceptions
     * pass through unprinted.
     */
    public OnlineOrder getRecommendations(long accountId, List<OrderItem> lineItems, String notes) throws Exception {
        long customerId = CCAuthManager.shared().getCurrentUser().getId();
        JSONObject request = new JSONObject();
        request.put("accountId", accountId);
        request.put("customerId", customerId);
        request.put("source", "Android Device");
        // startedAt is the current UTC time from DateTimeUtil, taken when the request is built.
        request.put("startedAt", DateTimeUtil.getCurrentUTCDate());
        request.put("channel", "Mobile");
        request.put("notes", notes);


        JSONObject extras = new JSONObject();
        JSONArray items = new JSONArray();
        for (int i = 0; i < lineItems.size(); i++) {
            items.put(lineItems.get(i).serializeToJsonObject());
        }
        extras.put("lineItems", items);

        request.put("extras", extras);

        String strRequest = request.toString();
        String url = "/order/recommendations";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);
        JSONObject orderRes = new JSONObject(response);
        OnlineOrder newOrder = new OnlineOrder();
        newOrder.deserialize(orderRes);
        return newOrder;
    }

    /**
     * Active Mobile-channel categories, paged; active is the string 1 here, while several other
     * methods send the integer 1.
     */
    public CategoriesResponse getCategories(long accountId, int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("active", "1");
            request.put("channel", "Mobile");

            String url = "/account/" + accountId + "/catalog/categories";
            String categoriesRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);

            CategoriesResponse categoriesResponse =
                    new CategoriesResponse();
            categoriesResponse.deserialize(new JSONObject(categoriesRes));
            return categoriesResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same paging and filters as getCategories, applied to catalog sections.
     */
    public SectionsResponse getCatalogSections(long accountId, int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("active", "1");
            request.put("channel", "Mobile");

            String url = "/account/" + accountId + "/catalog/sections";
            String sectionsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);

            SectionsResponse sectionsResponse =
                    new SectionsResponse();
            sectionsResponse.deserialize(new JSONObject(sectionsRes));
            return sectionsResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * categoryIds, skus and query must be non-null because isEmpty is called on each; empty ones
     * are simply left out of the filters.
     */
    public ItemsResponse getItems(long accountId, int offset, int limit, List<Long> categoryIds, List<String> skus,
                                  String query) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("active", "1");
            request.put("channel", "Mobile");

            // Lists go as JSON array text, so category ids 3 and 7 become the string [3,7].
            if (!categoryIds.isEmpty())
                request.put("categories", new JSONArray(categoryIds).toString());
            if (!skus.isEmpty())
                request.put("skus", new JSONArray(skus).toString());
            // A non-empty query searches by name with exact set to 0.
            if (!query.isEmpty()) {
                request.put("name", query);
                request.put("exact", 0);
            }
            String url = "/account/" + accountId + "/catalog/items";
            String itemsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);

            ItemsResponse itemsResponse =
                    new ItemsResponse();
            itemsResponse.deserialize(new JSONObject(itemsRes));
            return itemsResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Items of one category, with the channel fixed to Mobile in the path instead of a request
     * field.
     */
    public ItemsResponse getItems(long accountId, Long categoryId) throws Exception {
        try {
            String url = "/account/" + accountId + "/catalog/category/" + categoryId + "/channel/Mobile/items";
            String itemsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);

            ItemsResponse itemsResponse =
                    new ItemsResponse();
            itemsResponse.deserialize(new JSONObject(itemsRes));
            return itemsResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Modifier groups of one item, again with Mobile fixed in the path.
     */
    public ModifierGroupsResponse getModifierGroups(long accountId, Long itemId) throws Exception {
        try {
            String url = "/account/" + accountId + "/catalog/item/" + itemId + "/channel/Mobile/modifierGroups";
            String modifierGroupsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);

            ModifierGroupsResponse modifierGroupsResponse =
                    new ModifierGroupsResponse();
            modifierGroupsResponse.deserialize(new JSONObject(modifierGroupsRes));
            return modifierGroupsResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Searches accounts with a single name value sent as given.
     */
    public StoresResponse searchCustomerStores(String name) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("name", name);

            String url = "/accounts/nameOrCategory";
            String storesRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);

            StoresResponse storesResponse =
                    new StoresResponse();
            storesResponse.deserialize(new JSONObject(storesRes));
            return storesResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fetches the line items needed to reorder a previous order, whose account id may differ from
     * accountId; both ids and the order's external id form the path.
     */
    public List<OrderLineItem> getReOrderLineItems(long accountId, long previousOrderAccountId, String orderExternalId) throws Exception {
        try {

            String url = "/account/" + accountId + "/orders/" + previousOrderAccountId + "/" + orderExternalId + "/channel/Mobile/reorder";
            String itemsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST);

            // A reply without lineItems gives an empty list; each entry is read with optJSONObject
            // and deserialized into a new OrderLineItem, keeping reply order.
            JSONArray itemsResponse = new JSONObject(itemsRes).optJSONArray("lineItems");
            List<OrderLineItem> lineItems = new ArrayList<>();
            if (itemsResponse != null) {
                for (int i = 0; i < itemsResponse.length(); i++) {
                    JSONObject itemJson = itemsResponse.optJSONObject(i);
                    OrderLineItem lineItem = new OrderLineItem();
                    lineItem.deserialize(itemJson);
                    lineItems.add(lineItem);
                }
            }
            return lineItems;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Account-wide modifier groups, paged, unlike the per-item overload.
     */
    public ModifierGroupsResponse getModifierGroups(long accountId, int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("active", "1");
            request.put("channel", "Mobile");
            String url = "/account/" + accountId + "/catalog/modifierGroups";
            String modifierGroupsRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);

            ModifierGroupsResponse modifierGroupsResponse =
                    new ModifierGroupsResponse();
            modifierGroupsResponse.deserialize(new JSONObject(modifierGroupsRes));
            return modifierGroupsResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Account-wide modifiers, paged with the same active and channel filters.
     */
    public ModifiersResponse getModifiers(long accountId, int offset, int limit) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("offset", offset);
            request.put("limit", limit);
            request.put("active", "1");
            request.put("channel", "Mobile");
            String url = "/account/" + accountId + "/catalog/modifiers";
            String modifiersRes =
                    CCApiManager.shared().request(url, RequestMethod.GET, AuthenticationType.POST,
                            request);

            ModifiersResponse modifiersResponse =
                    new ModifiersResponse();
            modifiersResponse.deserialize(new JSONObject(modifiersRes));
            return modifiersResponse;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Asks the server to apply discounts and taxes to the current order and returns the priced
     * OnlineOrder. Needs a current user in CCAuthManager; name, email and phone are gathered into
     * orderCustomer, which is attached only when the order type is non-empty.
     */
    public OnlineOrder calculateDiscountsAndTaxes(long accountId, Order order, OrderAmount orderAmount,
                                                  CustomerWalletResponse customerWallet) throws DravoRoException, Exception {
        try {

            long customerId = CCAuthManager.shared().getCurrentUser().getId();
            // The same conversion is used by createAndPlaceOrder, getOrderOffers and
            // verifyOrderTime, so all four send matching item lists.
            List<OrderItem> lineItems = order.convertToSingleQuantityItems();

            JSONObject request = new JSONObject();
            request.put("accountId", accountId);
            request.put("customerId", customerId);
            request.put("source", "Android Device");
            request.put("startedAt", DateTimeUtil.getCurrentUTCDate());
            request.put("channel", "Mobile");

            JSONObject extras = new JSONObject();
            JSONArray items = new JSONArray();
            // Items whose getItem returns null are skipped here only; the other order calls
            // serialize every converted item.
            for (int i = 0; i < lineItems.size(); i++) {
                if (lineItems.get(i).getItem() != null)
                    items.put(lineItems.get(i).serializeToJsonObject());
            }
            extras.put("lineItems", items);
            // orderAmount is optional here, unlike createAndPlaceOrder, which serializes it
            // without a null check.
            if (orderAmount != null) {
                extras.put("orderAmount", orderAmount.serializeToJSONObject());
            }
            JSONObject orderCustomer = new JSONObject();
            orderCustomer.put("name", order.getDisplayName());
            orderCustomer.put("email", order.getEmail());
            orderCustomer.put("phone", order.getPhoneNumber());

            // Order type, address and vehicle info are sent only when the type is non-empty;
            // inside that branch the address and vehicle info are attached whenever present,
            // whatever the type, and orderCustomer goes inside extras.
            if (order.getType() != null && !order.getType().isEmpty()) {
                request.put("orderType", order.getType());
                if (order.getDeliveryAddress() != null) {
                    orderCustomer.put("deliveryAddress", order.getDeliveryAddress().serializeToJSONObject());
                }
                if (order.getVehicleInfo() != null) {
                    orderCustomer.put("vehicleInfo", order.getVehicleInfo().serializeToJSONObject());
                }
                extras.put("orderCustomer", orderCustomer);
            }
            request.put("extras", extras);

            // A scanned order carries its external id and orderMgmtMode 3 only when the scanned
            // flag is set and CCUtils.isStringEmpty is false for the id.
            if (order.getScanned() && !CCUtils.isStringEmpty(order.getScannedExternalId())) {
                request.put("externalId", order.getScannedExternalId());
                request.put("orderMgmtMode",3);
            }

            // The order is nested under order; customerWallet and the chosen discount sit beside
            // it at the top level.
            JSONObject requestMain = new JSONObject();
            requestMain.put("order", request);

            // The wallet's stored JSON object is passed back as received and skipped when
            // getJsonObject returns null.
            if (customerWallet != null) {
                JSONObject customerWalletJsonObject = customerWallet.getJsonObject();
                if (customerWalletJsonObject != null) {
                    requestMain.put("customerWallet", customerWalletJsonObject);
                }
            }

            // Only one discount source is sent, checked in a fixed order: issued offer, reward,
            // promo code, points. An order with both a reward and a promo code sends only
            // eligibleOfferId; points go only when nothing else is set and the value is neither
            // null nor -1.
            if (order.getOffer() != null) {
                requestMain.put("issuedOfferId", order.getOffer().getId());
            } else if (order.getReward() != null) {
                requestMain.put("eligibleOfferId", order.getReward().getId());
            } else if (!CCUtils.isStringEmpty(order.getPromoCode())) {
                requestMain.put("promoCode", order.getPromoCode());
            } else if (order.getPointsToRedeem() != null
                    && order.getPointsToRedeem() != -1) {
                requestMain.put("pointsToRedeem", order.getPointsToRedeem());
            }

            String strRequest = requestMain.toString();
            String url = "/order/applyDiscountsAndCalculateTaxes";
            String response = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, strRequest);
            JSONObject orderRes = new JSONObject(response);
            OnlineOrder newOrder = new OnlineOrder();
            newOrder.deserialize(orderRes);
            return newOrder;
        } catch (DravoRoException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Creates an order from the given items and notes; like getRecommendations it needs a current
     * user in CCAuthManager and serializes the items without conversion.
     */
    public OnlineOrder createOrder(long accountId, List<OrderItem> lineItems, String notes) throws Exception {
        try {
            long customerId = CCAuthManager.shared().getCurrentUser().getId();
            JSONObject request = new JSONObject();
            request.put("accountId", accountId);
            request.put("customerId", customerId);
            request.put("source", "Android Device");
            request.put("startedAt", DateTimeUtil.getCurrentUTCDate());
            request.put("channel", "Mobile");
            request.put("notes", notes);


            JSONObject extras = new JSONObject();
            JSONArray items = new JSONArray();
            for (int i = 0; i < lineItems.size(); i++) {
                items.put(lineItems.get(i).serializeToJsonObject());
            }
            extras.put("lineItems", items);

            request.put("extras", extras);

            String strRequest = request.toString();
            String url = "/order";
            String response = CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, strRequest);
            JSONObject orderRes = new JSONObject(response);
            OnlineOrder newOrder = new OnlineOrder();
            newOrder.deserialize(orderRes);
            return newOrder;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Adds one item to an existing order, with recommendedDiscountRate added to the item's own
     * JSON as the given string; no try, so exceptions pass through unprinted.
     */
    public OnlineOrder addLineItemOnServer(OrderItem oiGiftCard, long orderId,
                                           String recommendedDiscount) throws Exception {

        JSONObject request = oiGiftCard.serializeToJsonObject();

        request.put("recommendedDiscountRate",recommendedDiscount);

        String strRequest = request.toString();

        // Logs the whole request body at debug level under tag 0 before sending.
        Log.d("0",strRequest);

        String url = "/order/" + orderId + "/lineItem";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject orderRes = new JSONObject(response);
        OnlineOrder newOrder = new OnlineOrder();
        newOrder.deserialize(orderRes);
        return newOrder;


    }

    /**
     * Posts notes for an existing order and returns the OnlineOrder parsed from the reply.
     */
    public OnlineOrder addOrderNotes(long id, String notes) throws Exception {
        JSONObject request = new JSONObject();
        request.put("notes", notes);
        String url = "/order/" + id + "/notes";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, request.toString());

        JSONObject orderRes = new JSONObject(response);
        OnlineOrder newOrder = new OnlineOrder();
        newOrder.deserialize(orderRes);
        return newOrder;
    }

    /**
     * Requests the wallet for an order being built: the converted items are followed by surcharge
     * and convenience-fee lines from orderLineItems. Unlike calculateDiscountsAndTaxes, customerId
     * comes from the argument rather than CCAuthManager, and orderCustomer sits at the top level
     * beside order.
     */
    public CustomerWalletResponse getOrderOffers(Order order, long accountId, long customerId,
                                                 OrderAmount orderAmount, List<OrderLineItem> orderLineItems) throws Exception {


        List<OrderItem> lineItems = order.convertToSingleQuantityItems();

        JSONObject request = new JSONObject();
        request.put("accountId", accountId);
        request.put("customerId", customerId);
        request.put("orderType", order.getType());
        request.put("source", "Android Device");
        request.put("startedAt", DateTimeUtil.getCurrentUTCDate());
        request.put("channel", "Mobile");

        JSONObject extras = new JSONObject();
        JSONArray items = new JSONArray();
        for (int i = 0; i < lineItems.size(); i++) {
            items.put(lineItems.get(i).serializeToJsonObject());
        }

        // Only surcharge and convenience-fee lines are copied from orderLineItems; all other lines
        // in that list are left out, and the copies follow the regular items.
        for (int j = 0; j < orderLineItems.size(); j++) {
            if (orderLineItems.get(j).isSurcharge() || orderLineItems.get(j).isConvenienceFee()) {
                JSONObject lineItem =
                        orderLineItems.get(j).serializeToJSONObject();
                items.put(lineItem);
            }
        }
        extras.put("lineItems", items);
        if (orderAmount != null) {
            extras.put("orderAmount", orderAmount.serializeToJSONObject());
        }

        request.put("extras", extras);


        JSONObject orderCustomer = new JSONObject();
        orderCustomer.put("name", order.getDisplayName());
        orderCustomer.put("email", order.getEmail());
        orderCustomer.put("phone", order.getPhoneNumber());

        // The branches decide which customer detail is attached: delivery adds the address,
        // curbSide the vehicle info, dineIn the table number, each only when that detail is
        // present; the type comparisons are case-sensitive.
        if (order.getType() != null) {
            if (order.getType().equals("delivery")
                    && order.getDeliveryAddress() != null) {
                request.put("orderType", order.getType());
                orderCustomer.put("deliveryAddress",
                        order.getDeliveryAddress().serializeToJSONObject());
            } else if (order.getType().equals("curbSide") && order.getVehicleInfo() != null) {
                request.put("orderType", order.getType());
                orderCustomer.put("vehicleInfo", order.getVehicleInfo().serializeToJSONObject());
            } else if (order.getType().equals("dineIn") &&
                    !CCUtils.isStringEmpty(order.getTableNumber())) {
                request.put("orderType", order.getType());
                orderCustomer.put("tableNumber", order.getTableNumber());
            }
        }
        // orderType is put again whenever the type is non-null, so it is sent even when no branch
        // matched: type delivery with no address still sends orderType delivery, just without
        // deliveryAddress.
        if (order.getType() != null) {
            request.put("orderType", order.getType());
        }

        JSONObject mainRequest = new JSONObject();
        mainRequest.put("order", request);
        mainRequest.put("orderCustomer", orderCustomer);

        String strRequest = mainRequest.toString();
        String url = "/account/" + accountId + "/customer/" + customerId + "/wallet";

        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject orderOffers = new JSONObject(response);
        CustomerWalletResponse customerWalletResponse = new CustomerWalletResponse();
        customerWalletResponse.deserialize(orderOffers);
        return customerWalletResponse;
    }

    /**
     * Builds and places an order in one request, with the item, fee-line, customer-detail,
     * scanned-order and discount handling of getOrderOffers and calculateDiscountsAndTaxes, plus
     * notes from the instructions, an optional scheduled time and deleteExisting. Needs a current
     * user in CCAuthManager and a non-null orderAmount; with no try, exceptions pass through
     * unprinted.
     */
    public OnlineOrder createAndPlaceOrder(long accountId,
                                           Order order, OrderAmount orderAmount,
                                           List<OrderLineItem> orderLineItems,
                                           CustomerWalletResponse customerWallet) throws Exception {

        JSONObject requestMain = new JSONObject();

        long customerId = CCAuthManager.shared().getCurrentUser().getId();
        List<OrderItem> lineItems = order.convertToSingleQuantityItems();

        JSONObject request = new JSONObject();
        request.put("accountId", accountId);
        request.put("customerId", customerId);
        request.put("source", "Android Device");
        request.put("startedAt", DateTimeUtil.getCurrentUTCDate());
        request.put("channel", "Mobile");
        request.put("notes", order.getInstructions());


        JSONObject extras = new JSONObject();
        JSONArray items = new JSONArray();
        for (int i = 0; i < lineItems.size(); i++) {
            items.put(lineItems.get(i).serializeToJsonObject());
        }
        for (int j = 0; j < orderLineItems.size(); j++) {
            if (orderLineItems.get(j).isSurcharge() || orderLineItems.get(j).isConvenienceFee()) {
                JSONObject lineItem =
                        orderLineItems.get(j).serializeToJSONObject();
                items.put(lineItem);
            }
        }
        extras.put("lineItems", items);
        extras.put("orderAmount", orderAmount.serializeToJSONObject());
        request.put("extras", extras);

        JSONObject orderCustomer = new JSONObject();
        orderCustomer.put("name", order.getDisplayName());
        orderCustomer.put("email", order.getEmail());
        orderCustomer.put("phone", order.getPhoneNumber());

        if (order.getType() != null) {
            if (order.getType().equals("delivery")
                    && order.getDeliveryAddress() != null) {
                request.put("orderType", order.getType());
                orderCustomer.put("deliveryAddress",
                        order.getDeliveryAddress().serializeToJSONObject());
            } else if (order.getType().equals("curbSide") && order.getVehicleInfo() != null) {
                request.put("orderType", order.getType());
                orderCustomer.put("vehicleInfo", order.getVehicleInfo().serializeToJSONObject());
            } else if (order.getType().equals("dineIn") &&
                    !CCUtils.isStringEmpty(order.getTableNumber())) {
                request.put("orderType", order.getType());
                orderCustomer.put("tableNumber", order.getTableNumber());
            }
        }

        if (order.getType() != null) {
            request.put("orderType", order.getType());
        }

        // A scheduled date is turned into UTC text by DateTimeUtil.convertDateToUTC with the same
        // pattern verifyOrderTime and setOrderTime use; with no date, orderTime is left out.
        if (order.getDateTime() != null) {
            request.put("orderTime", DateTimeUtil.convertDateToUTC(order.getDateTime(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (order.getScanned() && !CCUtils.isStringEmpty(order.getScannedExternalId())) {
            request.put("externalId",order.getScannedExternalId());
            request.put("orderMgmtMode", 3);
        }

        requestMain.put("order", request);
        // deleteExisting is true on every call of this method.
        requestMain.put("deleteExisting", true);
        requestMain.put("orderCustomer", orderCustomer);

        if (customerWallet != null) {
            JSONObject customerWalletJsonObject = customerWallet.getJsonObject();
            if (customerWalletJsonObject != null)
                requestMain.put("customerWallet", customerWalletJsonObject);
        }

        // Same single-choice discount order as calculateDiscountsAndTaxes: issued offer, reward,
        // promo code, then points.
        if (order.getOffer() != null) {
            requestMain.put("issuedOfferId", order.getOffer().getId());
        } else if (order.getReward() != null) {
            requestMain.put("eligibleOfferId", order.getReward().getId());
        } else if (!CCUtils.isStringEmpty(order.getPromoCode())) {
            requestMain.put("promoCode", order.getPromoCode());
        } else if (order.getPointsToRedeem() != null
                && order.getPointsToRedeem() != -1) {
            requestMain.put("pointsToRedeem", order.getPointsToRedeem());
        }

        String strRequest = requestMain.toString();
        String url = "/order/createAndPlaceOrder";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);
        JSONObject placeOrderRes = new JSONObject(response);
        OnlineOrder placedOrder = new OnlineOrder();
        placedOrder.deserialize(placeOrderRes);
        return placedOrder;
    }

    /**
     * Places an existing order; unlike the combined calls, both an offer and a reward are sent
     * when both are non-null, and with neither the body is an empty object.
     */
    public OnlineOrder place(long orderId, Offer offer, Offer reward) throws Exception {

        JSONObject placeRequest = new JSONObject();
        if (offer != null) {
            placeRequest.put("issuedOfferId", offer.getId());
        }
        if (reward != null) {
            placeRequest.put("eligibleOfferId", reward.getId());
        }


        String strPlaceRequest = placeRequest.toString();
        String placeUrl = "/order/" + orderId + "/placeOrder";
        String placeOrderRes = CCApiManager.shared().request(placeUrl, RequestMethod.POST,
                AuthenticationType.POST, strPlaceRequest);


        JSONObject placeOrderJson = new JSONObject(placeOrderRes);
        OnlineOrder placedOrder = new OnlineOrder();
        placedOrder.deserialize(placeOrderJson);

        return placedOrder;

    }

    /**
     * Removes the given line item ids in one request and returns the updated order; an empty list
     * still sends lineItemIds as an empty array.
     */
    public OnlineOrder deleteLineItems(long orderId,
                                       ArrayList<String> lineItemsSelected) throws Exception {
        JSONObject request = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < lineItemsSelected.size(); i++) {
            jsonArray.put(lineItemsSelected.get(i));
        }
        request.put("lineItemIds", jsonArray);

        String strRequest = request.toString();
        String url = "/order/" + orderId + "/lineItems/delete";

        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject orderJsonObject = new JSONObject(response);

        OnlineOrder onlineOrder = new OnlineOrder();
        onlineOrder.deserialize(orderJsonObject);

        return onlineOrder;
    }

    /**
     * Sends the order type string as given, with no check against the delivery, curbSide or dineIn
     * values used elsewhere.
     */
    public OnlineOrder changeOrderType(long orderId, String orderTypeValue) throws Exception {
        JSONObject request = new JSONObject();
        request.put("orderType", orderTypeValue);
        String strRequest = request.toString();
        String url = "/order/" + orderId + "/orderType";

        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject orderJsonObject = new JSONObject(response);

        OnlineOrder onlineOrder = new OnlineOrder();
        onlineOrder.deserialize(orderJsonObject);

        return onlineOrder;
    }

    // Returns the suggested time (null if none) and the ids of the unavailable line items

    public Pair<Date, ArrayList<String>> verifyOrderTime(long orderId, Date date, long accountId,
                                                         Order currentOrder) throws Exception {

        // Sends the proposed time in UTC together with a fresh copy of the order built from the
        // current user and converted items, so the server receives the time and the items in one
        // request.
        JSONObject request = new JSONObject();
        request.put("orderTime", DateTimeUtil.convertDateToUTC(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        long customerId = CCAuthManager.shared().getCurrentUser().getId();
        List<OrderItem> lineItems = currentOrder.convertToSingleQuantityItems();

        JSONObject orderjson = new JSONObject();
        orderjson.put("accountId", accountId);
        orderjson.put("customerId", customerId);
        orderjson.put("source", "Android Device");
        orderjson.put("startedAt", DateTimeUtil.getCurrentUTCDate());
        orderjson.put("channel", "Mobile");
        orderjson.put("notes", currentOrder.getInstructions());


        JSONObject extras = new JSONObject();
        JSONArray items = new JSONArray();
        for (int i = 0; i < lineItems.size(); i++) {
            items.put(lineItems.get(i).serializeToJsonObject());
        }
        extras.put("lineItems", items);

        orderjson.put("extras", extras);

        request.put("order", orderjson);

        String strRequest = request.toString();
        String url = "/order/" + orderId + "/verifyTime";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject orderRes = new JSONObject(response);
        // The reply must contain suggestedTimes with a suggestedTime string, otherwise
        // getJSONObject or getString throws.
        String suggestedTime = orderRes.getJSONObject("suggestedTimes").getString("suggestedTime");
        ArrayList<String> lineItemIds = new ArrayList<>();

        // unavailableLineItems is optional; a missing array gives an empty id list, and each entry
        // is read as a string.
        JSONArray lineItemIdsData = orderRes.optJSONArray("unavailableLineItems");
        if (lineItemIdsData != null) {
            for (int index = 0; index < lineItemIdsData.length(); index++) {
                lineItemIds.add(lineItemIdsData.optString(index));
            }
        }

        // An empty suggestedTime yields null as the pair's first value; any other value is parsed
        // from UTC into a local Date with the same pattern used to send it.
        if (!suggestedTime.isEmpty()) {
            Date suggestedDate = DateTimeUtil.getLocalDateFromUTC(suggestedTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            return new Pair<>(suggestedDate, lineItemIds);
        }
        return new Pair<>(null, lineItemIds);
    }

    /**
     * Sets the time on an order without sending its items and returns only the ids the reply lists
     * under unavailableLineItems, or an empty list when none are listed.
     */
    public ArrayList<String> setOrderTime(long customerChangedOrderId, Date date) throws Exception {
        JSONObject request = new JSONObject();
        request.put("orderTime", DateTimeUtil.convertDateToUTC(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        String strRequest = request.toString();
        String url = "/order/" + customerChangedOrderId + "/orderTime";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject orderRes = new JSONObject(response);

        ArrayList<String> lineItemIds = new ArrayList<>();

        JSONArray lineItemIdsData = orderRes.optJSONArray("unavailableLineItems");
        if (lineItemIdsData != null) {
            for (int index = 0; index < lineItemIdsData.length(); index++) {
                lineItemIds.add(lineItemIdsData.optString(index));
            }
        }

        return lineItemIds;
    }

    public OnlineOrder setDeliveryCustomer(long orderId, String customerName,
                                           String customerEmail,
                                           String customerPhone,
                                           DeliveryAddress deliveryAddress) throws Exception {
        //Set Customer API
        JSONObject deliveryCustomer = new JSONObject();
        // Name, email and phone are put as given; the address is added only when non-null.
        deliveryCustomer.put("name", customerName);
        deliveryCustomer.put("email", customerEmail);
        deliveryCustomer.put("phone", customerPhone);
        if (deliveryAddress != null) {
            deliveryCustomer.put("deliveryAddress", deliveryAddress.serializeToJSONObject());
        }

        JSONObject orderRequest = new JSONObject();
        orderRequest.put("deliveryCustomer", deliveryCustomer);

        String strRequest = orderRequest.toString();
        String url = "/order/" + orderId + "/deliveryCustomer";
        String setCustomerRes = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        JSONObject deliveryOrderRes = new JSONObject(setCustomerRes);
        OnlineOrder deliveryOrder = new OnlineOrder();
        deliveryOrder.deserialize(deliveryOrderRes);
        return deliveryOrder;
    }

    /**
     * Charges the payment method with action AUTHORIZE, sending order amount, tip and amount paid
     * as separate longs exactly as given, and returns the order parsed from the reply.
     */
    public OnlineOrder makeOrderPayment(long orderId, long orderAmount, long tipAmount,
                                        long amountToPay, PaymentMethod customerCard) throws Exception {
        JSONObject chargeAndApplyRequest = new JSONObject();
        chargeAndApplyRequest.put("orderAmount", orderAmount);
        chargeAndApplyRequest.put("tipAmount", tipAmount);
        chargeAndApplyRequest.put("amountPaid", amountToPay);
        chargeAndApplyRequest.put("action", "AUTHORIZE");
        chargeAndApplyRequest.put("paymentMethod", customerCard.serializeToJSONObject());
        //Payment API
        String chargeAndApplyUrl = "/order/" + orderId + "/payment/chargeAndApply";
        String strChargeRequest = chargeAndApplyRequest.toString();

        String chargeAndApplyRes = CCApiManager.shared().request(chargeAndApplyUrl,
                RequestMethod.POST, AuthenticationType.POST,
                strChargeRequest);

        JSONObject order = new JSONObject(chargeAndApplyRes);
        OnlineOrder onlineOrder = new OnlineOrder();
        onlineOrder.deserialize(order);
        return onlineOrder;
    }

    /**
     * Deletes by a receipt number string; deleteOrder uses the same path with a numeric id and an
     * empty map body. Returns true whenever request does not throw.
     */
    public boolean cancelOrder(String receiptNumber) throws Exception {
        String cancelOrderUrl = "/order/" + receiptNumber;
        CCApiManager.shared().
                request(cancelOrderUrl, RequestMethod.DELETE, AuthenticationType.POST);
        return true;
    }

    /**
     * Sets isFavorite to 1; makeOrderUnfavorite posts to the same path with 0.
     */
    public boolean makeOrderFavorite(long saleId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("isFavorite", 1);
            String url = "/sales/" + saleId + "/favorite";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same endpoint as makeOrderFavorite with isFavorite 0; true on any request that does not
     * throw.
     */
    public boolean makeOrderUnfavorite(long saleId) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("isFavorite", 0);

            String url = "/sales/" + saleId + "/favorite";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.POST, request);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Issues a gift card against an online order, which is serialized in full under order;
     * cardNumber is sent only when CCUtils.isStringEmpty is false, and exceptions pass through
     * unprinted.
     */
    public boolean issueGiftCard(long offerId, long amount, long customerId, long accountId,
                                 String cardNumber, OnlineOrder order) throws Exception {
        JSONObject request = new JSONObject();
        request.put("order", order.serializeToJSONObject());
        request.put("offerId", offerId);
        request.put("amount", amount);
        request.put("customerId", customerId);
        request.put("accountId", accountId);
        if (!CCUtils.isStringEmpty(cardNumber)) {
            request.put("cardNumber", cardNumber);
        }

        String strRequest = request.toString();
        String url = "/giftcard/issue";
        CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, strRequest);

        return true;
    }

    public String chargeGiftCard(long accountId, long giftCardId, long amount, long orderId,
                                 long customerId) throws Exception {
        //Payment API
        Map<String, Object> request = new HashMap<>();
        // The five ids and the amount are sent as given; this call has no try, so failures pass
        // through unprinted.
        request.put("accountId", accountId);
        request.put("giftcardId", giftCardId);
        request.put("amount", amount);
        request.put("orderId", orderId);
        request.put("customerId", customerId);

        String url = "/giftcard/charge";
        String response = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, request);

        // A reply without approvalCode gives an empty string, so an empty result comes from a
        // request that did not throw, not from a failed one.
        JSONObject chargeGiftCardRes = new JSONObject(response);
        // approvalCode
        return chargeGiftCardRes.optString("approvalCode", "");
    }

    /**
     * Applies an already built OrderPayment to the order; the body is the payment's own JSON and
     * the reply becomes a new OnlineOrder.
     */
    public OnlineOrder applyPayment(long orderId, OrderPayment payment) throws Exception {

        String paymentUrl = "/order/" + orderId + "/payment";

        String strPaymentRequest = payment.serializeToJSONObject().toString();
        String applyPaymentRes = CCApiManager.shared().request(paymentUrl, RequestMethod.POST,
                AuthenticationType.POST,
                strPaymentRequest);

        JSONObject applyPaymentResJson = new JSONObject(applyPaymentRes);
        OnlineOrder onlineOrder = new OnlineOrder();
        onlineOrder.deserialize(applyPaymentResJson);
        return onlineOrder;
    }

    /**
     * Posts new amounts for an order and returns the order parsed from the reply.
     */
    public OnlineOrder updateOrderAmounts(long orderId, OrderAmount amounts) throws Exception {
        String url = "/order/" + orderId + "/orderAmounts";

        String strAmountsRequest = amounts.serializeToJSONObject().toString();
        String orderAmountsRes = CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST,
                strAmountsRequest);
        JSONObject orderResJson = new JSONObject(orderAmountsRes);
        OnlineOrder onlineOrder = new OnlineOrder();
        onlineOrder.deserialize(orderResJson);
        return onlineOrder;
    }

    /**
     * Finalizes with an empty map body; true on any request that does not throw.
     */
    public boolean finalizeOrder(long orderId) throws Exception {
        String url = "/order/" + orderId + "/finalize";
        CCApiManager.shared().request(url, RequestMethod.POST,
                AuthenticationType.POST, new HashMap<String, Object>());
        return true;
    }

    /**
     * Same path as cancelOrder but with a numeric id and an explicit empty map body.
     */
    public boolean deleteOrder(long orderId) throws Exception {
        String url = "/order/" + orderId;
        CCApiManager.shared().request(url, RequestMethod.DELETE,
                AuthenticationType.POST, new HashMap<String, Object>());

        return true;
    }

    /**
     * Reports a client log message with AuthenticationType.PRE. The value -1 marks an unknown id:
     * accountId -1 is sent as 0 and customerId -1 is left out.
     */
    public boolean logClientMessage(long accountId, long customerId, String source,
                                    String clientDevice, String msgType, String clientData,
                                    String clientMessage, String exceptionStack) throws Exception {
        try {
            Map<String, Object> request = new HashMap<>();

            if (accountId != -1) {
                request.put("accountId", accountId);
            } else {
                request.put("accountId", 0);
            }

            if (customerId != -1) {
                request.put("customerId", customerId);
            }

            if (!CCUtils.isStringEmpty(source)) {
                request.put("source", source);
            }

            if (!CCUtils.isStringEmpty(clientDevice)) {
                request.put("clientDevice", clientDevice);
            }

            if (!CCUtils.isStringEmpty(msgType)) {
                request.put("msgType", msgType);
            }

            if (!CCUtils.isStringEmpty(clientData)) {
                request.put("clientData", clientData);
            }

            // Empty text fields are left out, except clientMessage, which falls back to Unknown so
            // that every report has a message.
            if (!CCUtils.isStringEmpty(clientMessage)) {
                request.put("clientMessage", clientMessage);
            } else {
                request.put("clientMessage", "Unknown");
            }

            if (!CCUtils.isStringEmpty(exceptionStack)) {
                request.put("exceptionStack", exceptionStack);
            }

            // messageTime is the current UTC time at the moment of sending, not a time passed in
            // by the caller.
            request.put("messageTime", DateTimeUtil.getCurrentUTCDate());

            String url = "/logClientMessage";
            CCApiManager.shared().request(url, RequestMethod.POST,
                    AuthenticationType.PRE, request);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
