/*
 * Mutable registration form. The caller fills fields through the setters, and serialize turns the
 * ones that are set into a JSON string for the request body. Nothing is read back, since
 * deserialize does nothing.
 */
package com.dravoro.mobilesdk.models.customer;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

/**
 * Registration request for POST /customer (CCDataService.createCustomer(NewCustomer)).
 */
public class NewCustomer extends ModelBase {

    private long accountId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String phoneNumber;
    private String password;
    /**
     * Preset, so every request carries a channel unless the caller changes it. A value that
     * CCUtils.isStringEmpty treats as empty drops the key.
     */
    private String channel = "Mobile";
    /**
     * No default, so the key is left out until a source is set.
     */
    private String source;

    public NewCustomer() {
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    @Override
    public String serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Each key is written only when it has a value: accountId only when above 0, and
            // strings only when not empty. Unset fields are absent from the body instead of sent
            // as null or "". For example, with only a first name and an email set, the body holds
            // firstName, emailAddress and channel.
            if (accountId > 0) jsonObject.put("accountId", accountId);
            if (!CCUtils.isStringEmpty(firstName)) jsonObject.put("firstName", firstName);
            if (!CCUtils.isStringEmpty(lastName)) jsonObject.put("lastName", lastName);
            if (!CCUtils.isStringEmpty(emailAddress)) jsonObject.put("emailAddress", emailAddress);
            if (!CCUtils.isStringEmpty(phoneNumber)) jsonObject.put("phoneNumber", phoneNumber);
            if (!CCUtils.isStringEmpty(password)) jsonObject.put("password", password);
            if (!CCUtils.isStringEmpty(channel)) jsonObject.put("channel", channel);
            if (!CCUtils.isStringEmpty(source)) jsonObject.put("source", source);
        } catch (Exception ex) {
            // A failure partway through is logged, and the keys put so far are still returned.
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
        return jsonObject.toString();
    }

    /**
     * Left empty, so reading JSON into this object changes no field.
     */
    @Override
    public void deserialize(JSONObject json) {

    }
}
