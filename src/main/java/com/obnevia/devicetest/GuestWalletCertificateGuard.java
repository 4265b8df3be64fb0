/*
 * Checks the wallet certificate inside a reserve response before the certificate is used.
 * OfflineTerminalValidator.verifyWalletCertificate runs first, with the server public key from the
 * event config and the given time. Then the certificate's tenant, event, customer, device and
 * currency must equal the caller's expected values. Its wallet id, currency and amount must also
 * equal the reserve response's own fields. Any mismatch, or any required JSON field that is
 * missing, throws, so a returned certificate has passed every check.
 */
package com.obnevia.devicetest;

import com.obnevia.wallet.OfflineTerminalValidator;

import java.time.Instant;

import org.json.JSONObject;

final class GuestWalletCertificateGuard {

    private GuestWalletCertificateGuard() {
    }

    static JSONObject verifiedCertificateFromReserve(JSONObject objReserveResponse,
                                                     JSONObject objEventConfig,
                                                     String strExpectedTenantID,
                                                     String strExpectedEventID,
                                                     String strExpectedCustomerID,
                                                     String strExpectedDeviceID,
                                                     String strExpectedCurrency,
                                                     Instant timeNow) throws Exception {
        // The key comes from the event config, not from the response. An absent or empty value
        // fails here, before the certificate is read.
        String strExpectedServerPublicKey = objEventConfig.optString("strServerPublicKey", "");
        if (strExpectedServerPublicKey.isEmpty()) {
            throw new IllegalStateException("event config server public key is missing");
        }
        JSONObject objCertificate = objReserveResponse.getJSONObject("objWalletCertificate");
        // Verification runs before the field comparisons, so those comparisons only ever see a
        // certificate the validator accepted; a validator failure propagates unchanged.
        OfflineTerminalValidator.verifyWalletCertificate(objCertificate, strExpectedServerPublicKey, timeNow);
        requireEqual("tenant", strExpectedTenantID, objCertificate.getString("strTenantID"));
        requireEqual("event", strExpectedEventID, objCertificate.getString("strEventID"));
        requireEqual("customer", strExpectedCustomerID, objCertificate.getString("strCustomerID"));
        requireEqual("device", strExpectedDeviceID, objCertificate.getString("strDeviceID"));
        requireEqual("currency", strExpectedCurrency, objCertificate.getString("strCurrency"));
        // These checks tie the reserve response to the certificate, so the response's wallet id,
        // currency and amount cannot differ from what the certificate states.
        requireEqual(
                "reserve response wallet id",
                objReserveResponse.getString("strOfflineWalletID"),
                objCertificate.getString("strOfflineWalletID"));
        requireEqual(
                "reserve response currency",
                objReserveResponse.getString("strCurrency"),
                objCertificate.getString("strCurrency"));
        // getInt throws a JSONException if either amount is missing or not numeric, so a missing
        // amount never passes as equal.
        if (objReserveResponse.getInt("intAmountCent") != objCertificate.getInt("intAmountCent")) {
            throw new IllegalStateException("reserve response amount does not match wallet certificate");
        }
        return objCertificate;
    }

    /**
     * The comparison is exact and case-sensitive, with no trimming; for example "EUR" and "eur" do
     * not match.
     */
    private static void requireEqual(String strFieldName, String strExpected, String strActual) {
        if (!strExpected.equals(strActual)) {
            throw new IllegalStateException(strFieldName + " does not match wallet certificate");
        }
    }
}
