/*
 * Holds string keys for stored app settings and account credentials, plus a nested group of
 * preference-key names. CCUtils uses APP_NAME, NETWORK_ERROR_COUNT, ACCOUNT_DISPLAY_NAME and
 * ACCOUNT_NAME as keys into the default SharedPreferences.
 */
package com.dravoro.mobilesdk.utilities;

public class AppConstants {

    /**
     * CCUtils.getAppName reads this key, and its value is used in network-error toasts.
     */
    public static final String APP_NAME = "app_name";

    public static final String APP_ID = "app_id";

    public static final String ACCOUNT_ID = "account_id";

    public static final String AUTH_TOKEN = "authtoken";

    public static final String AUTH_EMAIL = "email";

    /**
     * Values are stored under these exact spellings, so changing a string would leave values saved
     * under the old key unreadable.
     */
    public static final String AUTH_PWD = "pasword";

    /**
     * CCUtils.getAccountName prefers this key and falls back to ACCOUNT_NAME when the stored value
     * is empty.
     */
    public static final String ACCOUNT_DISPLAY_NAME = "account_display_name";

    public static final String ACCOUNT_NAME = "account_name";

    /**
     * CCUtils increments this counter on each detected network error and zeroes it in
     * logAndResetNetworkErrorCount.
     */
    public static final String NETWORK_ERROR_COUNT = "network_error_count";

    public static final String BILLING_STATUS = "billing_status";

    public static final String PARTNER_KEY = "partnerkey";

    public static final String PARTNER_SECRET = "partnersecret";

    public static final String API_KEY = "apikey";

    public static final String API_SECRET = "apisecret";

    public static final String EXTERNAL_ID = "external_id";

    public static final String KIOSK_APP_ID = "koiskAppId";



    /**
     * The class is an inner class, but its members are compile-time constants, so they are read as
     * AppConstants.PreferenceKeys.NAME without an instance.
     */
    public class PreferenceKeys {

        public static final String SHOW_CUSTOMER_DOB = "showCustomerDOB";

        public static final String SHOW_CUSTOMER_LOYALTY_ID = "showLoyaltyId";

        public static final String SHOW_CUSTOMER_REFERRING = "showReferringCustomer";

        public static final String SHOW_CUSTOMER_REFERRING_SOURCE = "showReferringSource";

        public static final String SHOW_CUSTOMER_ZIP_CODE = "showCustomerZipCode";
        /**
         * As with the outer keys, these strings must match what was already stored, or saved
         * settings stop being found.
         */
        public static final String SEARCH_BY_LAST_NAME = "searchByLastName";

        public static final String IGNORE_NOTIFICATIONS = "ignoreNotifications";

        public static final String SEARCH_BY_LOYALTY_ID = "searchByLoyaltyId";

        public static final String SEARCH_BY_PHONE = "searchByPhone";

        public static final String SEARCH_BY_EMAIL = "searchByEmail";

        public static final String SEARCH_AUTO = "searchAuto";

        public static final String AUDIBLE_ALERT = "audibleAlert";

        public static final String SHOW_POPUP_ALERT = "showPopupAlert";

        public static final String PRINT_IMMEDIATELY = "printImmediately";

        /**
         * The key name gives no unit for this value, and none is set anywhere here.
         */
        public static final String SNOOZE_INTERVAL = "snoozeInterval";
    }




}
