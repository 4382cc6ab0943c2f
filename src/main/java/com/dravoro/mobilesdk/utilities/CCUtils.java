/*
 * Static helpers for an Android app: typed reads and writes on the context's default
 * SharedPreferences, a connectivity probe, a network-error counter, background client-error
 * reporting, and small string and paging helpers. The getters never throw on a missing or mistyped
 * key but return a default. handleNetworkError shows a toast and bumps the counter that
 * logAndResetNetworkErrorCount later reads and zeroes. All preference methods share one store,
 * addressed by the keys in AppConstants.
 */
package com.dravoro.mobilesdk.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dravoro.mobilesdk.CCDataService;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCUtils {

    private static String TAG = CCUtils.class.getSimpleName();

    /**
     * The literal text "null" counts as empty, as do null and "".
     */
    public static boolean isStringEmpty(String input) {
        return input == null || input.isEmpty() || "null".equals(input);
    }

    public static String getStringValue(Context context, final int resourceId) {
        return context.getResources().getString(resourceId);
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Everything except digits and dots is stripped first, so the pattern's plus sign, spaces,
     * parentheses and dashes never appear. "(555) 123-4567" becomes "5551234567" (10 chars,
     * valid), while "555-1234" leaves 7 and fails. Null input throws NullPointerException.
     */
    public static boolean isPhoneValid(final String input ) {
        final String clearedPhoneNumber = input.replaceAll( "[^\\d.]", "" );
        final Pattern phonePattern = Pattern.compile("^\\+?[0-9. ()-]{10,25}$");
        final Matcher matcher = phonePattern.matcher(clearedPhoneNumber);
        if( matcher.matches() ) {
            return true;
        } else {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return CCUtils.getSharedPreference(context, AppConstants.APP_NAME, "");
    }

    /**
     * Check internet connection.
     *
     * @param context
     * @return true if a public host address could be resolved
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        // The check has two stages: first an active, connected network, then a DNS lookup of a
        // public host. The lookup is blocking network I/O, so this belongs off the UI thread. Any
        // exception, such as a failed lookup, leaves the result false.
        boolean isAvailable = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                InetAddress ipAddr = InetAddress.getByName("amazon.com");
                if (ipAddr.equals("")) {
                    isAvailable = false;
                } else {
                    String ipAddress  = ipAddr.getHostAddress();
                    // Only the first octet is tested: any address starting with 10, 172 or 192
                    // counts as no connection.
                    String[] hostSegments = ipAddress.split("\\.");
                    isAvailable = hostSegments != null && hostSegments.length != 0
                            && (!hostSegments[0].equals("10")
                                    && !hostSegments[0].equals("172")
                                    && !hostSegments[0].equals("192"));
                }
            } else {
                Log.e(TAG, "There is currently no internet connection.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking internet connectivity.", e);
        }
        return isAvailable;
    }

    /**
     * Both missing keys and read errors yield "", and errors are logged. The three-argument
     * overload returns the caller's default silently.
     */
    public static String getSharedPreference(Context context, String key) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getString(key, "");
        } catch (Exception e) {
            Log.e(TAG, "Error getting saved preference value for " + key, e);
            return "";
        }
    }

    public static String getSharedPreference(Context context, String key, String defaultValue) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Integer getSharedPreferenceAsInt(Context context, String key, Integer defaultValue) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // A key stored with another type makes getInt throw ClassCastException, which is
            // caught, so the default comes back instead.
            return sharedPreferences.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Long getSharedPreferenceAsLong(Context context, String key, Long defaultValue) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getLong(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float getSharedPreferenceAsFloat(Context context, String key, float defaultValue) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getFloat(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getSharedPreferenceAsBoolean(
            Context context, String key, boolean defaultValue)
    {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void saveSharedPreference(Context context, String key, String value) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // commit() writes synchronously and its boolean result is ignored. Failures are only
            // logged.
            sharedPreferences.edit().putString(key, value).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error saving preference string value for " + key, e);
        }
    }

    public static void saveSharedPreference(Context context, String key, int value) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putInt(key, value).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error saving preference integer value for " + key, e);
        }
    }

    public static void saveSharedPreference(Context context, String key, long value) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putLong(key, value).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error saving preference long value for " + key, e);
        }
    }

    public static void saveSharedPreference(Context context, String key, float value) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putFloat(key, value).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error saving preference float value for " + key, e);
        }
    }

    public static void saveSharedPreference(Context context, String key, boolean value) {
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error saving preference boolean value for " + key, e);
        }
    }

    /**
     * Every key in the default store is removed, including the app name and the error counter.
     * apply() writes asynchronously, and exceptions here are not caught.
     */
    public static void clearSharedPreference(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Returns null when the package cannot be found.
     */
    public static String getApplicationVersionInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        String appVersion = null;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get application version.", e);
        }
        return appVersion;
    }

    /**
     * instanceof also matches subclasses, but wrapped causes are not examined.
     */
    public static boolean isNetworkError(Throwable exception) {
        return exception instanceof UnknownHostException
                || exception instanceof SocketTimeoutException;
    }

    public static void handleNetworkError(Context context, Throwable exception) {
        // Without a context neither the toast nor the preference write can run.
        if (context == null) {
            return; //context is null, skipping check
        }
        if (isNetworkError(exception)) {
            // If no app name is stored, the message starts with a space, because getAppName
            // defaults to "".
            ToastUtils.showLongToast(context,
                    CCUtils.getAppName(context) + " is encountering network connectivity issues.");
            incrementNetworkErrorCount(context);
        }
    }

    /**
     * Synchronizing on the class keeps this read-increment-write from interleaving with the reset
     * below; for example, a stored 2 becomes 3. Writes made through saveSharedPreference directly
     * bypass the lock.
     */
    public synchronized static void incrementNetworkErrorCount(Context context) {
        int networkErrors = getSharedPreferenceAsInt(
                context, AppConstants.NETWORK_ERROR_COUNT, 0) + 1;
        saveSharedPreference(context, AppConstants.NETWORK_ERROR_COUNT, networkErrors);
    }

    public synchronized static void logAndResetNetworkErrorCount(Context context) {
        // When offline the counter is left as is, so errors keep accumulating until a check
        // succeeds.
        if (isInternetConnectionAvailable(context) == false) { return; }
        int networkErrors = getSharedPreferenceAsInt(context, AppConstants.NETWORK_ERROR_COUNT, 0);
        if (networkErrors > 0) {
            String message = String.format("Broken internet connection has been detected %d times.",
                    networkErrors);
            Exception exception = new Exception(message);
        }
        // Reset to zero whether or not any errors were counted.
        saveSharedPreference(context, AppConstants.NETWORK_ERROR_COUNT, 0);
    }

    public static void logClientException(final Context context,
                                          final String clientData, final Exception ex)
    {
        // Forwards with account and customer ids of -1 and fixed "Mobile" and "Android" labels.
        logClientException(-1, -1, "Mobile", "Android", clientData, ex);
    }

    public static void logClientException(final long accountId,
                                          final long customerId,
                                          final String source,
                                          final String clientDevice,
                                          final String clientData, final Exception ex)
    {
        // The call returns at once, and the report is sent from AsyncTask's background thread.
        // Failures there are only printed, never returned.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String clientMessage = ex.getLocalizedMessage();
                    // Falls back to clientData when the exception has no usable message. A null ex
                    // throws here, and the catch below absorbs it.
                    if (CCUtils.isStringEmpty(clientMessage)) { clientMessage = clientData; }
                    CCDataService.shared().logClientMessage(
                            accountId, customerId,
                            source, clientDevice, "error",
                            clientData, clientMessage,
                            Arrays.toString(ex.getStackTrace()));
                } catch (Exception innerException) {
                    innerException.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * If neither key is stored, the result is "".
     */
    public static String getAccountName(Context context) {
        String accountDisplayName =
                getSharedPreference(context, AppConstants.ACCOUNT_DISPLAY_NAME);
        if (CCUtils.isStringEmpty(accountDisplayName)) {
            accountDisplayName = getSharedPreference(context, AppConstants.ACCOUNT_NAME);
        }
        return accountDisplayName;
    }

    public static int calculatePages(int numPerPage, int total) {
		/* Calculates the number of pages given the number of records
		 * per page needed and the total number of records.
		 */
        Double dTotal = new Double(total);
        Double dPerPage = new Double(numPerPage);
        // Example: 45 records at 10 per page gives 4.5, which rounds up to 5. With numPerPage 0,
        // the quotient is Infinity and converts to Integer.MAX_VALUE, unless total is also 0,
        // where NaN converts to 0.
        Double dPages = Math.ceil(dTotal/dPerPage);
        return dPages.intValue();
    }

    public static String capitalizePhrase(String str){
        if(str == null){
            return str;
        }
        if(str.length() == 0){
            return str;
        }
        StringBuilder capitalized = new StringBuilder();
        boolean toUpper = true;
        for (char c : str.toCharArray()) {
            // The flag is set by whitespace and cleared by the first letter after it, so only
            // word-initial letters change. Other letters keep their case ("mcDONALD" gives
            // "McDONALD"). A leading digit leaves the flag set, so "1st" gives "1St".
            if ((toUpper && Character.isLetter(c)) || Character.isWhitespace(c)) {
                c = Character.toUpperCase(c);
                toUpper = Character.isWhitespace(c);
            }
            capitalized.append(c);
        }
        return capitalized.toString();
    }

}
