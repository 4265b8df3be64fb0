/*
 * Converts and checks euro amounts for a demo checkout, working in integer cents throughout. Text
 * input is parsed either as a decimal euro value or as a digit string already in cents. Formatting
 * writes cents back with a comma separator. The tip and budget helpers combine base, tip and
 * available cents, and the budget checks clamp negatives to zero.
 */
package com.obnevia.devicetest;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class DemoCheckoutPolicy {
  private DemoCheckoutPolicy() {
  }

  static int centsFromEuroText(String strValue) {
    if (strValue == null) {
      throw new IllegalArgumentException("Betrag fehlt.");
    }

    // "euro" must be stripped before "eur", otherwise a trailing "o" remains
    String strNormalized = strValue.trim()
        .replace("EUR", "")
        .replace("Euro", "")
        .replace("euro", "")
        .replace("eur", "")
        .replace("\u20ac", "")
        .replace(" ", "")
        .replace(",", ".");
    // Input such as " EUR " reduces to empty and is rejected here, before BigDecimal sees it.
    if (strNormalized.isEmpty()) {
      throw new IllegalArgumentException("Betrag fehlt.");
    }

    BigDecimal decEuro = new BigDecimal(strNormalized);
    if (decEuro.signum() <= 0) {
      throw new IllegalArgumentException("Betrag muss positiv sein.");
    }
    // Rounds half up at the cent, so "12,345" becomes 1234.5 and then 1235 cents.
    BigDecimal decCent = decEuro.movePointRight(2).setScale(0, RoundingMode.HALF_UP);
    if (decCent.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
      throw new IllegalArgumentException("Betrag ist zu hoch.");
    }
    return decCent.intValueExact();
  }

  static int centsFromTerminalDigits(String strValue) {
    if (strValue == null) {
      throw new IllegalArgumentException("Betrag fehlt.");
    }

    // Every non-digit is dropped, so "12,50" yields 1250 cents. Long.parseLong still throws for
    // digit strings too long for a long.
    String strDigits = strValue.replaceAll("[^0-9]", "");
    if (strDigits.isEmpty()) {
      throw new IllegalArgumentException("Betrag fehlt.");
    }

    long intCent = Long.parseLong(strDigits);
    if (intCent <= 0) {
      throw new IllegalArgumentException("Betrag muss positiv sein.");
    }
    if (intCent > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Betrag ist zu hoch.");
    }
    return (int) intCent;
  }

  static String formatTerminalEntry(int intAmountCent) {
    int intAbsCent = Math.abs(intAmountCent);
    String strPrefix = intAmountCent < 0 ? "-" : "";
    return strPrefix + (intAbsCent / 100) + "," + twoDigits(intAbsCent % 100);
  }

  static String formatEuro(int intAmountCent) {
    int intAbsCent = Math.abs(intAmountCent);
    String strPrefix = intAmountCent < 0 ? "-" : "";
    return strPrefix + (intAbsCent / 100) + "," + twoDigits(intAbsCent % 100) + " EUR";
  }

  static int percentageTipCent(int intBaseCent, int intPercent) {
    if (intBaseCent < 0 || intPercent < 0) {
      throw new IllegalArgumentException("Betrag und Prozent muessen positiv sein.");
    }
    // Rounds half up: 1999 cents at 15 percent is 299.85, giving 300 cents.
    return BigDecimal.valueOf(intBaseCent)
        .multiply(BigDecimal.valueOf(intPercent))
        .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
        .intValueExact();
  }

  static int roundUpTipCent(int intBaseCent) {
    if (intBaseCent <= 0) {
      throw new IllegalArgumentException("Betrag muss positiv sein.");
    }
    // Rounds up to the next whole euro, and an already whole amount gets a full extra euro. For
    // example, 1240 tips 60 and 1200 tips 100.
    int intRemainder = intBaseCent % 100;
    if (intRemainder == 0) {
      return 100;
    }
    return 100 - intRemainder;
  }

  static int totalCent(int intBaseCent, int intTipCent) {
    if (intBaseCent <= 0 || intTipCent < 0) {
      throw new IllegalArgumentException("Betrag muss positiv sein.");
    }
    // addExact throws ArithmeticException instead of wrapping on overflow.
    return Math.addExact(intBaseCent, intTipCent);
  }

  static int availableCent(int intReserveCent, int intLocalSpentCent) {
    // Negative spending counts as zero, and the result never drops below zero: reserve 500 with
    // 700 spent gives 0.
    return Math.max(0, intReserveCent - Math.max(0, intLocalSpentCent));
  }

  static int maxTipCent(int intBaseCent, int intAvailableCent) {
    return Math.max(0, Math.max(0, intAvailableCent) - Math.max(0, intBaseCent));
  }

  static boolean canAffordTotal(int intBaseCent, int intTipCent, int intAvailableCent) {
    int intTotalCent = Math.max(0, intBaseCent) + Math.max(0, intTipCent);
    return intTotalCent > 0 && intTotalCent <= Math.max(0, intAvailableCent);
  }

  private static String twoDigits(int intValue) {
    return intValue < 10 ? "0" + intValue : String.valueOf(intValue);
  }
}
