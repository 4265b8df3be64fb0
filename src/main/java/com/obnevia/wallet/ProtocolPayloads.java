/*
 * Builds fresh JSON objects that hold only a fixed set of fields copied from a wallet certificate,
 * terminal challenge, terminal certificate or receipt, leaving every other source field out. Each
 * builder names its required fields for copy, which fails if any one of them is absent. Customer
 * receipts also take four base-amount and tip fields, but only when they are present. The terminal
 * receipt payload is the customer receipt payload plus the customer signature.
 */
package com.obnevia.wallet;

import org.json.JSONObject;

public final class ProtocolPayloads {
  private ProtocolPayloads() {
  }

  public static JSONObject walletCertificatePayload(JSONObject objCertificate) throws Exception {
    JSONObject objPayload = new JSONObject();
    copy(
      objCertificate,
      objPayload,
      "arrAllowedTerminalGroupID",
      "intAmountCent",
      "intMaxPaymentCent",
      "intVersion",
      "strCanonicalization",
      "strCurrency",
      "strCustomerID",
      "strDeviceID",
      "strDevicePublicKey",
      "strEventID",
      "strOfflineWalletID",
      "strServerPublicKey",
      "strSignatureAlg",
      "strTenantID",
      "timeStampExpire",
      "timeStampIssue"
    );
    return objPayload;
  }

  public static JSONObject terminalChallengePayload(JSONObject objChallenge) throws Exception {
    JSONObject objPayload = new JSONObject();
    copy(
      objChallenge,
      objPayload,
      "intAmountCent",
      "intVersion",
      "strCanonicalization",
      "strCurrency",
      "strEventID",
      "strSignatureAlg",
      "strTenantID",
      "strTerminalGroupID",
      "strTerminalID",
      "strTerminalNonce",
      "strTerminalPublicKey",
      "timeStampChallenge"
    );
    return objPayload;
  }

  public static JSONObject terminalCertificatePayload(JSONObject objCertificate) throws Exception {
    JSONObject objPayload = new JSONObject();
    copy(
      objCertificate,
      objPayload,
      "intMaxPaymentCent",
      "intVersion",
      "strCanonicalization",
      "strCurrency",
      "strEventID",
      "strMerchantID",
      "strServerPublicKey",
      "strSignatureAlg",
      "strTenantID",
      "strTerminalGroupID",
      "strTerminalID",
      "strTerminalPublicKey",
      "timeStampExpire",
      "timeStampIssue"
    );
    return objPayload;
  }

  public static JSONObject customerReceiptPayload(JSONObject objReceipt) throws Exception {
    JSONObject objPayload = new JSONObject();
    copy(
      objReceipt,
      objPayload,
      "intAmountCent",
      "intCustomerCounter",
      "intVersion",
      "strCanonicalization",
      "strCurrency",
      "strCustomerID",
      "strCustomerPublicKey",
      "strDeviceID",
      "strEventID",
      "strOfflineWalletID",
      "strPaymentID",
      "strPreviousReceiptHash",
      "strSignatureAlg",
      "strTenantID",
      "strTerminalGroupID",
      "strTerminalID",
      "strTerminalNonce",
      "strTerminalPublicKey",
      "strWalletCertificateHash",
      "timeStampPayment"
    );
    // A receipt without a tip yields a payload without these four keys rather than failing.
    copyIfPresent(objReceipt, objPayload, "intBaseAmountCent", "intTipAmountCent", "strTipRecipientType", "strTipTaxTreatment");
    return objPayload;
  }

  public static JSONObject terminalReceiptPayload(JSONObject objReceipt) throws Exception {
    JSONObject objPayload = customerReceiptPayload(objReceipt);
    // Here the customer signature is required on top of the customer receipt fields, and getString
    // fails if it is missing.
    objPayload.put("strCustomerSignature", objReceipt.getString("strCustomerSignature"));
    return objPayload;
  }

  private static void copy(JSONObject objSource, JSONObject objTarget, String... arrKeys) throws Exception {
    for (String strKey : arrKeys) {
      // org.json get throws JSONException for a missing key, so one absent required field aborts
      // the whole payload. A key that holds JSONObject.NULL is copied as it is.
      objTarget.put(strKey, objSource.get(strKey));
    }
  }

  private static void copyIfPresent(JSONObject objSource, JSONObject objTarget, String... arrKeys) throws Exception {
    for (String strKey : arrKeys) {
      // has is true for a key stored with JSONObject.NULL, so such a key is still copied.
      if (objSource.has(strKey)) {
        objTarget.put(strKey, objSource.get(strKey));
      }
    }
  }
}
