/*
 * Converts between cent amounts and two-decimal dollar strings, rounding half-up when cents are
 * computed.
 */
package com.dravoro.apiomniapps.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CurrencyUtils {
    public static String convertCentsToDollar(String cents) {
        try {
            // Unparsable or null input yields an empty string; "1999" gives "19.99", using the
            // default locale's decimal separator.
            Double dValue = Double.parseDouble(cents) / 100d;
            return String.format("%.2f", dValue);
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatLongToDecimals(long value) {
        return String.format("%.2f", value / 100f);
    }

    public static long convertDollarsToCents(String dollars) {
        return convertDollarsToCents(Double.parseDouble(dollars));
    }

    public static long convertDollarsToCents(float dollars) {
        // new BigDecimal keeps the exact binary value of the float, then rounds half-up to whole
        // cents; 19.99 gives 1999.
        return new BigDecimal(dollars).multiply(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
    }

    public static long convertDollarsToCents(double dollars) {
        return new BigDecimal(dollars).multiply(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
    }

    public static long getPercentage(long total, double percentage) {
        // Division by 100 always terminates, so no MathContext is needed; 1999 at 8.25 percent is
        // 164.9175, rounded to 165.
        return new BigDecimal(total).multiply(new BigDecimal(percentage)).divide(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
    }

    public static String formatAmountWithDecimals(String amount) {
        BigDecimal origAmount = new BigDecimal(amount);
        // Truncates rather than rounds: "1234.567" becomes "1234.56", printed without grouping
        // separators.
        origAmount = origAmount.setScale(2, BigDecimal.ROUND_DOWN);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.format(origAmount);
        return decimalFormat.format(origAmount);
    }
}
