/*
 * Reads a certificate's ISO-8601 "timeStampExpire" field and answers whether it has expired or
 * falls inside a renewal window, six hours by default. The string overloads treat any failure,
 * including bad JSON or a missing or unparsable expiry, as renew or expired.
 */
package com.obnevia.devicetest;

import java.time.Instant;

import org.json.JSONObject;

final class CertificateFreshnessPolicy {
  static final long LONG_RENEWAL_WINDOW_SECONDS = 6L * 3_600L;

  private CertificateFreshnessPolicy() {
  }

  static boolean shouldRenew(String strCertificateJSON, Instant timeNow) {
    try {
      return shouldRenew(new JSONObject(strCertificateJSON), timeNow, LONG_RENEWAL_WINDOW_SECONDS);
    } catch (Exception e) {
      return true;
    }
  }

  static boolean shouldRenew(JSONObject objCertificate, Instant timeNow, long longRenewalWindowSeconds) {
    Instant timeStampExpire = expiry(objCertificate);
    // An expiry exactly at now plus the window counts as due, and a negative window is treated as
    // zero.
    return !timeStampExpire.isAfter(timeNow.plusSeconds(Math.max(0L, longRenewalWindowSeconds)));
  }

  static boolean isExpired(String strCertificateJSON, Instant timeNow) {
    try {
      return isExpired(new JSONObject(strCertificateJSON), timeNow);
    } catch (Exception e) {
      return true;
    }
  }

  static boolean isExpired(JSONObject objCertificate, Instant timeNow) {
    return !expiry(objCertificate).isAfter(timeNow);
  }

  private static Instant expiry(JSONObject objCertificate) {
    String strTimestamp = objCertificate == null ? "" : objCertificate.optString("timeStampExpire", "");
    if (strTimestamp.trim().isEmpty()) {
      throw new IllegalArgumentException("certificate expiry missing");
    }
    return Instant.parse(strTimestamp);
  }
}
