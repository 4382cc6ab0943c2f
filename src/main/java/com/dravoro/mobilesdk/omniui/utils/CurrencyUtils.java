/*
 * Converts between cent amounts and two-decimal dollar text, and computes rounded percentages of
 * cent amounts. Each helper is static and stateless, and BigDecimal handles the half-up rounding
 * to whole cents.
 */
package com.dravoro.mobilesdk.omniui.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CurrencyUtils {
  

  /**
   * Any failure, including null or unparsable input, is swallowed and yields an empty string. For
   * example, "1999" gives "19.99" in the default locale.
   */
  public static String convertCentsToDollar(final String price) {
    String formattedPrice = "";
    try {
      double dPrice = Double.parseDouble(price);
      dPrice = dPrice / 100;
      formattedPrice = String.format("%.2f", dPrice);
    } catch (final Exception e) {
    }
    return formattedPrice;
  }

  /**
   * The division is done in float, which holds about seven significant digits; 12345 prints as
   * "123.45".
   */
  public static String formatLongToDecimals(final long price) {
    return String.format("%.2f", (price / 100f));
  }

  /**
   * Unparsable text throws NumberFormatException here, unlike convertCentsToDollar.
   */
  public static long convertDollarsToCents(final String price) {
    final double dPrice = Double.parseDouble(price);
    return convertDollarsToCents(dPrice);
  }

  public static long convertDollarsToCents(final float amount) {
    final BigDecimal amt = new BigDecimal(amount);
    final BigDecimal centsAmt = amt.multiply(new BigDecimal(100));
    return centsAmt.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
  }

  /**
   * new BigDecimal(double) keeps the exact binary value, so 0.29 becomes 28.99999…98 cents, and
   * half-up rounding returns 29.
   */
  public static long convertDollarsToCents(final double amount) {
    final BigDecimal amt = new BigDecimal(amount);
    final BigDecimal centsAmt = amt.multiply(new BigDecimal(100));
    return centsAmt.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
  }

  /**
   * Example: 2500 cents at 8.25 gives 206.25, which rounds half-up to 206.
   */
  public static long getPercentage(final long amount, final double percentage) {
    final BigDecimal price = new BigDecimal(amount);
    final BigDecimal pct = new BigDecimal(percentage);
    final BigDecimal total = price.multiply(pct).divide(new BigDecimal(100));
    return total.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
  }

  /**
   * Truncates toward zero, so "12.349" gives "12.34" and "-1.999" gives "-1.99". Grouping is off,
   * so the output reads "1234.50", not "1,234.50".
   */
  public static String formatAmountWithDecimals(final String input) {
    final BigDecimal bd = new BigDecimal(input).setScale(2, BigDecimal.ROUND_DOWN);
    final DecimalFormat df = new DecimalFormat();
    df.setMaximumFractionDigits(2);
    df.setMinimumFractionDigits(2);
    df.setGroupingUsed(false);
    df.format(bd);
    return df.format(bd);
  }
}
