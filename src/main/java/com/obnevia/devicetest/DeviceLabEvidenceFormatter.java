/*
 * Renders device and backend state as a newline-separated plain-text lab snapshot, one labeled
 * line per value in a fixed order. Text values pass through valueOrDash, so null or blank entries
 * appear as "-". Amounts print as plain numbers with a "Cent" suffix. Flags become "ja"/"nein", or
 * "geladen"/"fehlt" for the event config. The queue details come last, on their own line after a
 * heading. append inserts a newline only between lines, so the result has no leading or trailing
 * line break.
 */
package com.obnevia.devicetest;

final class DeviceLabEvidenceFormatter {
  private DeviceLabEvidenceFormatter() {
  }

  /**
   * The output order follows the body, not the parameter list: the reconciliation summary is
   * printed before the queue details even though it is passed after them.
   */
  static String androidSnapshot(
      String strBaseURL,
      String strBackendHealthSummary,
      String strNetworkState,
      String strAndroidBuildSummary,
      String strLabRole,
      String strTenantID,
      String strEventID,
      String strCustomerID,
      String strDeviceID,
      String strMerchantID,
      String strTerminalID,
      String strOfflineWalletID,
      int intReserveCent,
      int intLocalSpentCent,
      int intCustomerCounter,
      int intCustomerReceiptCount,
      int intCustomerReceiptAmountCent,
      boolean bolPendingCustomerReceipt,
      int intQueueCount,
      int intQueueAmountCent,
      String strQueueBatchID,
      boolean bolQueueSyncStarted,
      boolean bolGuestAckOpen,
      String timeStampLastSync,
      boolean bolEventConfigLoaded,
      int intEventMaxPaymentCent,
      int intRevocationCount,
      String strNfcState,
      String strHceDiagnostic,
      String strQueueDetails,
      String strReconciliationSummary) {
    StringBuilder objBuilder = new StringBuilder();
    append(objBuilder, "obneVia Android Lab Snapshot");
    append(objBuilder, "Backend URL: " + valueOrDash(strBaseURL));
    append(objBuilder, "Backend Health: " + valueOrDash(strBackendHealthSummary));
    append(objBuilder, "Network: " + valueOrDash(strNetworkState));
    append(objBuilder, "Android APK Build: " + valueOrDash(strAndroidBuildSummary));
    append(objBuilder, "Lab Role: " + valueOrDash(strLabRole));
    append(objBuilder, "Tenant/Event: " + valueOrDash(strTenantID) + " / " + valueOrDash(strEventID));
    append(objBuilder, "Customer/Device: " + valueOrDash(strCustomerID) + " / " + valueOrDash(strDeviceID));
    append(objBuilder, "Merchant/Terminal: " + valueOrDash(strMerchantID) + " / " + valueOrDash(strTerminalID));
    append(objBuilder, "Wallet: " + valueOrDash(strOfflineWalletID));
    append(objBuilder, "Reserve: " + intReserveCent + " Cent");
    append(objBuilder, "Lokal ausgegeben: " + intLocalSpentCent + " Cent");
    append(objBuilder, "Counter: " + intCustomerCounter);
    append(objBuilder, "Lokale Guest Receipts: " + intCustomerReceiptCount + " / " + intCustomerReceiptAmountCent + " Cent");
    append(objBuilder, "Guest Pending ACK: " + (bolPendingCustomerReceipt ? "ja" : "nein"));
    append(objBuilder, "Terminal Queue: " + intQueueCount + " / " + intQueueAmountCent + " Cent");
    append(objBuilder, "Queue Batch: " + valueOrDash(strQueueBatchID));
    append(objBuilder, "Queue Sync offen: " + (bolQueueSyncStarted ? "ja" : "nein"));
    append(objBuilder, "Guest ACK offen: " + (bolGuestAckOpen ? "ja" : "nein"));
    append(objBuilder, "Letzter Sync: " + valueOrDash(timeStampLastSync));
    append(objBuilder, "Event Config: " + (bolEventConfigLoaded ? "geladen" : "fehlt"));
    append(objBuilder, "Event Max Payment: " + intEventMaxPaymentCent + " Cent");
    append(objBuilder, "Revocation Snapshot: " + intRevocationCount);
    append(objBuilder, "NFC/HCE: " + valueOrDash(strNfcState));
    append(objBuilder, "HCE Diagnose: " + valueOrDash(strHceDiagnostic));
    append(objBuilder, "Reconciliation: " + valueOrDash(strReconciliationSummary));
    append(objBuilder, "Terminal Queue Details:");
    // Queue details may span several lines; they are written as given, apart from trimming, with
    // no label of their own.
    append(objBuilder, valueOrDash(strQueueDetails));
    return objBuilder.toString();
  }

  /**
   * Non-blank values are trimmed, so surrounding whitespace never reaches the snapshot.
   */
  static String valueOrDash(String strValue) {
    if (strValue == null || strValue.trim().isEmpty()) {
      return "-";
    }
    return strValue.trim();
  }

  private static void append(StringBuilder objBuilder, String strLine) {
    // Skipping the separator for the first line keeps the output free of a leading newline.
    if (objBuilder.length() > 0) {
      objBuilder.append('\n');
    }
    objBuilder.append(strLine);
  }
}
