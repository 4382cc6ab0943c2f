/*
 * Models a customer together with that customer's account-specific record, and converts both to
 * and from JSON. The fields up to extras describe the person's profile and address; those from
 * acId on repeat the fields of AccountCustomer. serialize writes the two groups as nested objects
 * under customer and accountCustomer. deserialize reads either that wrapped shape or a flat
 * profile object, plus an optional accountCustomer object. Delivery addresses and vehicle details
 * are kept as lists in a CustomerExtras object, which the add methods create when it is missing.
 */
package com.dravoro.mobilesdk.models.customer;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.order.DeliveryAddress;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Customer extends ModelBase {
    public Customer(){}

    /**
     * Profile id, -1 meaning unset. serialize writes it only when above zero, and deserialize sets
     * it to 0 for a missing key, which serialize also leaves out.
     */
    private long id = -1;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String emailStatus;
    private String phoneNumber;
    private String phoneStatus;
    private String profileImage;
    private String gender;
    /**
     * Boxed, so it is null until deserialize reaches it. From then on it holds a Boolean that is
     * false when the key is missing, because optBoolean without a default gives false.
     */
    private Boolean passwordSet;
    private Date dob;
    private String address1;
    private String address2;
    private String city;
    private String stateOrProvince;
    private String zipOrPostalCode;
    private String country;
    private String suffix;
    /**
     * Delivery addresses as raw text, sent and received unchanged. It is separate from the
     * DeliveryAddress list in extras, which the list methods below use.
     */
    private String deliveryAddresses;
    /**
     * Null until deserialize meets an extras key in the flat shape, or an add method creates it.
     */
    private CustomerExtras extras;

    /**
     * Id of the account record, written as id inside the accountCustomer object and read back from
     * there. It is distinct from the profile id above, which uses the same key in the customer
     * object.
     */
    private long acId = -1;
    private long accountId = -1;
    private long customerId = -1;
    private String externalId;
    private String loyaltyId;
    private String notes;
    private Date firstVisitDate;
    private Date lastVisitDate;
    private Date lastActivityDate;
    /**
     * Opt-in flags use -1 as unset. serialize writes any value of zero or more, and deserialize
     * sets a missing flag to 0.
     */
    private int emailOptedin = -1;
    private int smsOptedin = -1;
    private int notificationOptedin = -1;
    /**
     * rank has no setter; only deserialize assigns it, and serialize does not write it.
     */
    private int rank;
    private String channel;
    private String source;
    private long referredBy;
    private String referralSource;

    public Boolean getPasswordSet() {
        return passwordSet;
    }

    public void setPasswordSet(Boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Joins with one space and no null check. A null last name gives text like Ann null; after
     * deserialize a missing part is the empty string, giving Ann followed by a trailing space.
     */
    public String displayName() {
        return firstName + " " + lastName;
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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailStatus() {
        return emailStatus;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneStatus() {
        return phoneStatus;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    /**
     * Returns null when no dob is set; otherwise passes the display pattern MMM dd, yyyy to
     * DateTimeUtil.dateToString.
     */
    public String displayDob() {
        String dobString = null;
        if(dob != null) {
            dobString = DateTimeUtil.dateToString(dob, "MMM dd, yyyy");
        }
        return dobString;
    }

    /**
     * Same null rule as displayDob, but with the pattern yyyy-MM-dd. serialize does not use this
     * method; it uses DateTimeUtil.formatNativeDateToServer.
     */
    public String displaydobServer() {
        String dobServerString = null;
        if(dob != null) {
            dobServerString = DateTimeUtil.dateToString(dob, "yyyy-MM-dd");
        }
        return dobServerString;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
    }

    public String getZipOrPostalCode() {
        return zipOrPostalCode;
    }

    public void setZipOrPostalCode(String zipOrPostalCode) {
        this.zipOrPostalCode = zipOrPostalCode;
    }

    public String getDeliveryAddresses() {
        return deliveryAddresses;
    }

    public void setDeliveryAddresses(String deliveryAddresses) {
        this.deliveryAddresses = deliveryAddresses;
    }

    /**
     * Returns a new list on each call, so adding to or removing from the result does not change
     * the list in extras, though the DeliveryAddress objects themselves are shared. The list is
     * empty when extras or its list is null.
     */
    public List<DeliveryAddress> getDeliveryAddressesList() {
        List<DeliveryAddress> deliveryAddresses = new ArrayList<>();
        if(getExtras() != null && getExtras().getDeliveryAddresses() != null) {
            deliveryAddresses.addAll(getExtras().getDeliveryAddresses());
        }
        return deliveryAddresses;
    }

    /**
     * Appends to the list held in extras, so the change is visible through later
     * getDeliveryAddressesList calls. When extras is null it is created first, and on that path a
     * new empty list is set before adding. A fresh Customer therefore ends with extras holding a
     * one-element list. No duplicate check is made, so the same address added twice appears twice.
     */
    public void addDeliveryAddress(DeliveryAddress deliveryAddress) {
        if(getExtras() != null && getExtras().getDeliveryAddresses() != null) {
            getExtras().getDeliveryAddresses().add(deliveryAddress);
        } else {
            if(getExtras() == null) {
                setExtras(new CustomerExtras());
            }
            getExtras().setDeliveryAddresses(new ArrayList<>());
            getExtras().getDeliveryAddresses().add(deliveryAddress);
        }
    }

    /**
     * Same copy rule as getDeliveryAddressesList, for vehicle details: a fresh list, empty when
     * extras or its list is null.
     */
    public List<VehicleInfo> getVehicleInfoList() {
        List<VehicleInfo> vehicleInfos = new ArrayList<>();
        if(getExtras() != null && getExtras().getVehicleInfos() != null) {
            vehicleInfos.addAll(getExtras().getVehicleInfos());
        }
        return vehicleInfos;
    }

    /**
     * Same lazy creation as addDeliveryAddress, for vehicle details, again without a duplicate
     * check.
     */
    public void addVehicleInfo(VehicleInfo vehicleInfo) {
        if(getExtras() != null && getExtras().getVehicleInfos() != null) {
            getExtras().getVehicleInfos().add(vehicleInfo);
        } else {
            if(getExtras() == null) {
                setExtras(new CustomerExtras());
            }
            getExtras().setVehicleInfos(new ArrayList<>());
            getExtras().getVehicleInfos().add(vehicleInfo);
        }
    }

    /**
     * True when any of address1, address2 or zipOrPostalCode is non-empty. city, stateOrProvince
     * and country do not count, so a customer with only a city set returns false.
     */
    public boolean hasAddress() {
        return (!CCUtils.isStringEmpty(address1) || !CCUtils.isStringEmpty(address2) || !CCUtils.isStringEmpty(zipOrPostalCode));
    }

    public long getAcId() {
        return acId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getFirstVisitDate() {
        return firstVisitDate;
    }

    public Date getLastVisitDate() {
        return lastVisitDate;
    }

    public Date getLastActivityDate() {
        return lastActivityDate;
    }

    public int getEmailOptedin() {
        return emailOptedin;
    }

    public void setEmailOptedin(int emailOptedin) {
        this.emailOptedin = emailOptedin;
    }

    public int getSmsOptedin() {
        return smsOptedin;
    }

    public void setSmsOptedin(int smsOptedin) {
        this.smsOptedin = smsOptedin;
    }

    public int getNotificationOptedin() {
        return notificationOptedin;
    }

    public void setNotificationOptedin(int notificationOptedin) {
        this.notificationOptedin = notificationOptedin;
    }

    public int getRank() {
        return rank;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(long referredBy) {
        this.referredBy = referredBy;
    }

    public String getReferralSource() {
        return referralSource;
    }

    public void setReferralSource(String referralSource) {
        this.referralSource = referralSource;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public CustomerExtras getExtras() {
        return extras;
    }

    public void setExtras(CustomerExtras extras) {
        this.extras = extras;
    }

    /**
     * Builds an outer object whose customer and accountCustomer keys are present even when their
     * objects are empty. Inside each object a value is put only when set: ids above zero,
     * non-empty strings, non-null dates and flags of zero or more. emailStatus, phoneStatus,
     * passwordSet, suffix, rank and extras are not written.
     */
    @Override
    public String serialize(){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject customerJsonObject = new JSONObject();
            if(id > 0) customerJsonObject.put("id", id);
            if(!CCUtils.isStringEmpty(firstName)) customerJsonObject.put("firstName", firstName);
            if(!CCUtils.isStringEmpty(lastName)) customerJsonObject.put("lastName", lastName);
            if(!CCUtils.isStringEmpty(emailAddress)) customerJsonObject.put("emailAddress", emailAddress);
            if(!CCUtils.isStringEmpty(phoneNumber)) customerJsonObject.put("phoneNumber", phoneNumber);
            if(!CCUtils.isStringEmpty(profileImage)) customerJsonObject.put("profileImage", profileImage);
            if(!CCUtils.isStringEmpty(gender)) customerJsonObject.put("gender", gender);
            // dob uses the server date helper, while the account dates below use UTC text in
            // DateTimeUtil.UTC_DATE_TIME_FORMAT.
            if(dob != null) {
                customerJsonObject.put("dob", DateTimeUtil.formatNativeDateToServer(dob));
            }
            if(!CCUtils.isStringEmpty(address1)) customerJsonObject.put("address1", address1);
            if(!CCUtils.isStringEmpty(address2)) customerJsonObject.put("address2", address2);
            if(!CCUtils.isStringEmpty(city)) customerJsonObject.put("city", city);
            if(!CCUtils.isStringEmpty(stateOrProvince)) customerJsonObject.put("stateOrProvince", stateOrProvince);
            if(!CCUtils.isStringEmpty(zipOrPostalCode)) customerJsonObject.put("zipOrPostalCode", zipOrPostalCode);
            if(!CCUtils.isStringEmpty(country)) customerJsonObject.put("country", country);
            // Sends the raw deliveryAddresses string, not the DeliveryAddress list kept in extras.
            if(!CCUtils.isStringEmpty(deliveryAddresses)) customerJsonObject.put("deliveryAddresses", deliveryAddresses);
            jsonObject.put("customer", customerJsonObject);

            // Account fields go into their own object, where acId is written under the key id.
            JSONObject acJsonObject = new JSONObject();
            if(acId > 0) acJsonObject.put("id", acId);
            if(accountId > 0) acJsonObject.put("accountId", accountId);
            if(customerId > 0) acJsonObject.put("customerId", customerId);
            if(!CCUtils.isStringEmpty(externalId)) acJsonObject.put("externalId", externalId);
            if(!CCUtils.isStringEmpty(loyaltyId)) acJsonObject.put("loyaltyId", loyaltyId);
            if(!CCUtils.isStringEmpty(notes)) acJsonObject.put("notes", notes);
            if(firstVisitDate != null) acJsonObject.put("firstVisitDate", DateTimeUtil.convertDateToUTC(firstVisitDate, DateTimeUtil.UTC_DATE_TIME_FORMAT));
            if(lastVisitDate != null) acJsonObject.put("lastVisitDate", DateTimeUtil.convertDateToUTC(lastVisitDate, DateTimeUtil.UTC_DATE_TIME_FORMAT));
            if(lastActivityDate != null) acJsonObject.put("lastActivityDate", DateTimeUtil.convertDateToUTC(lastActivityDate, DateTimeUtil.UTC_DATE_TIME_FORMAT));
            if(emailOptedin >=  0) acJsonObject.put("emailOptedin", emailOptedin);
            if(smsOptedin >=  0) acJsonObject.put("smsOptedin", smsOptedin);
            if(notificationOptedin >=  0) acJsonObject.put("notificationOptedin", notificationOptedin);
            if(!CCUtils.isStringEmpty(channel)) acJsonObject.put("channel", channel);
            if(!CCUtils.isStringEmpty(source)) acJsonObject.put("source", source);
            if(referredBy > 0) acJsonObject.put("referredBy", referredBy);
            if(!CCUtils.isStringEmpty(referralSource)) acJsonObject.put("referralSource", referralSource);
            jsonObject.put("accountCustomer", acJsonObject);
        } catch (Exception e) {
            // The failure is logged and the outer object built so far is returned. A failure among
            // the profile puts therefore leaves both customer and accountCustomer out of the
            // output.
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
        }
        return jsonObject.toString();
    }

    /**
     * Accepts two shapes: a wrapper holding a customer object, or the profile fields at the top
     * level. In either case an accountCustomer object is read if present. Profile strings fall
     * back to the empty string, so a field absent from the input is cleared rather than kept,
     * while dob changes only when its key is present.
     */
    @Override
    public void deserialize(JSONObject json){
        try {
            if (json.has("customer")) {
                // getJSONObject throws when the customer value is not an object. The outer catch
                // then logs the error and skips all later steps, accountCustomer included.
                JSONObject jsonObject = json.getJSONObject("customer");
                this.id = jsonObject.optLong("id", 0);
                setFirstName(jsonObject.optString("firstName", ""));
                setLastName(jsonObject.optString("lastName", ""));
                setPhoneNumber(jsonObject.optString("phoneNumber", ""));
                setEmailAddress(jsonObject.optString("emailAddress", ""));
                // emailStatus and phoneStatus have no setters and are filled only here.
                this.emailStatus = jsonObject.optString("emailStatus", "");
                this.phoneStatus = jsonObject.optString("phoneStatus", "");
                setProfileImage(jsonObject.optString("profileImage", ""));
                setGender(jsonObject.optString("gender", ""));
                if(jsonObject.has("dob")) {
                    setDob(DateTimeUtil.getLocalDateFromUTC(jsonObject.getString("dob")));
                }
                setAddress1(jsonObject.optString("address1", ""));
                setAddress2(jsonObject.optString("address2", ""));
                setCity(jsonObject.optString("city", ""));
                setStateOrProvince(jsonObject.optString("stateOrProvince", ""));
                setZipOrPostalCode(jsonObject.optString("zipOrPostalCode", ""));
                setCountry(jsonObject.optString("country", ""));
                setDeliveryAddresses(jsonObject.optString("deliveryAddresses", ""));
                setPasswordSet(jsonObject.optBoolean("passwordSet"));
            } else {
                this.id = json.optLong("id", 0);
                setFirstName(json.optString("firstName", ""));
                setLastName(json.optString("lastName", ""));
                setPhoneNumber(json.optString("phoneNumber", ""));
                setEmailAddress(json.optString("emailAddress", ""));
                this.emailStatus = json.optString("emailStatus", "");
                this.phoneStatus = json.optString("phoneStatus", "");
                setProfileImage(json.optString("profileImage", ""));
                setGender(json.optString("gender", ""));
                if(json.has("dob")) {
                    setDob(DateTimeUtil.getLocalDateFromUTC(json.getString("dob")));
                }
                setAddress1(json.optString("address1", ""));
                setAddress2(json.optString("address2", ""));
                setCity(json.optString("city", ""));
                setStateOrProvince(json.optString("stateOrProvince", ""));
                setZipOrPostalCode(json.optString("zipOrPostalCode", ""));
                setCountry(json.optString("country", ""));
                setDeliveryAddresses(json.optString("deliveryAddresses", ""));
                setPasswordSet(json.optBoolean("passwordSet"));

                // Only the flat shape reads extras, which is expected as a string holding JSON. If
                // the value is an object instead, optString gives its JSON text, which parses the
                // same way. In the wrapped shape any existing extras are kept.
                if (json.has("extras")) {
                    CustomerExtras extras = new CustomerExtras();
                    String strExtras = json.optString("extras");
                    // An empty string, or a failure while parsing or reading, still installs a new
                    // empty CustomerExtras in place of any previous one. The failure is logged
                    // together with the raw text.
                    if (!CCUtils.isStringEmpty(strExtras)) {
                        try {
                            extras.deserialize(new JSONObject(strExtras));
                        } catch (Exception e) {
                            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName() + "\nValue: " + strExtras, e);
                        }
                    }
                    setExtras(extras);
                }
            }
            // Missing ids and flags here become 0. For example, reading an accountCustomer without
            // smsOptedin makes a later serialize write smsOptedin 0 instead of leaving it out.
            if (json.has("accountCustomer")) {
                JSONObject jsonObject = json.getJSONObject("accountCustomer");
                this.acId = jsonObject.optLong("id", 0);
                this.accountId = jsonObject.optLong("accountId", 0);
                setCustomerId(jsonObject.optLong("customerId", 0));
                setExternalId(jsonObject.optString("externalId", ""));
                setLoyaltyId(jsonObject.optString("loyaltyId", ""));
                setNotes(jsonObject.optString("notes", ""));
                // Dates change only when their key is present; otherwise the previous value is
                // kept.
                if(jsonObject.has("firstVisitDate")) {
                    firstVisitDate = DateTimeUtil.getLocalDateFromUTC(jsonObject.getString("firstVisitDate"));
                }
                if(jsonObject.has("lastVisitDate")) {
                    lastVisitDate = DateTimeUtil.getLocalDateFromUTC(jsonObject.getString("lastVisitDate"));
                }
                if(jsonObject.has("lastActivityDate")) {
                    lastActivityDate = DateTimeUtil.getLocalDateFromUTC(jsonObject.getString("lastActivityDate"));
                }
                setEmailOptedin(jsonObject.optInt("emailOptedin", 0));
                setSmsOptedin(jsonObject.optInt("smsOptedin", 0));
                setNotificationOptedin(jsonObject.optInt("notificationOptedin", 0));
                this.rank = jsonObject.optInt("rank", 0);
                setChannel(jsonObject.optString("channel", ""));
                setSource(jsonObject.optString("source", ""));
                setReferredBy(jsonObject.optLong("referredBy", 0));
                setReferralSource(jsonObject.optString("referralSource", ""));
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown. Fields assigned before the failure keep their
            // new values and fields after it keep their old ones, so the instance can mix input
            // data with earlier state.
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
        }
    }
}
