/*
 * Decides whether a payment payload shown to a terminal is acceptable. It returns the payload's
 * receipt when every check passes, and otherwise throws, mostly IllegalStateException, though
 * missing or mistyped JSON fields surface as JSON exceptions. The six-argument
 * validatedReceiptFromPayload runs the checks in a fixed order: the wallet certificate's server
 * key, signature and expiry; the receipt against the certificate and the amount limits; the
 * receipt against the terminal challenge; the revocation list; and last the customer's signature
 * over the receipt. Each check is public and stateless, so callers may also run them individually.
 */
package com.obnevia.wallet;

import java.security.PublicKey;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineTerminalValidator {

    private OfflineTerminalValidator() {}

    public static JSONObject validatedReceiptFromPayload(
            JSONObject objPaymentPayload,
            JSONObject objChallenge,
            String strExpectedServerPublicKey,
            int intEventMaxPaymentCent,
            Instant timeNow) throws Exception {
        // Supplies an empty revocation array, so isRevoked never finds a match on this path.
        return validatedReceiptFromPayload(objPaymentPayload, objChallenge, strExpectedServerPublicKey, intEventMaxPaymentCent, timeNow, new JSONArray());
    }

    public static JSONObject validatedReceiptFromPayload(
            JSONObject objPaymentPayload,
            JSONObject objChallenge,
            String strExpectedServerPublicKey,
            int intEventMaxPaymentCent,
            Instant timeNow,
            JSONArray arrRevocations) throws Exception {
        // The JSON getters below throw if either field is present but not an object.
        if (objPaymentPayload == null || !objPaymentPayload.has("objWalletCertificate") || !objPaymentPayload.has("objReceipt")) {
            throw new IllegalStateException("payment payload must contain wallet certificate and receipt");
        }
        JSONObject objCertificate = objPaymentPayload.getJSONObject("objWalletCertificate");
        JSONObject objReceipt = objPaymentPayload.getJSONObject("objReceipt");

        // The certificate is verified before anything is compared against it, so later field
        // comparisons are made against a server-signed certificate. Any failure stops the chain at
        // that step.
        verifyWalletCertificate(objCertificate, strExpectedServerPublicKey, timeNow);
        validateReceiptMatchesWalletCertificate(objReceipt, objCertificate, intEventMaxPaymentCent);
        validateReceiptMatchesChallenge(objReceipt, objChallenge);
        validateReceiptNotRevoked(objReceipt, objChallenge, arrRevocations, timeNow);
        verifyCustomerReceipt(objReceipt);
        // The receipt returned is the same JSONObject instance taken from the payload.
        return objReceipt;
    }

    public static void verifyWalletCertificate(JSONObject objCertificate, String strExpectedServerPublicKey, Instant timeNow) throws Exception {
        if (strExpectedServerPublicKey == null || strExpectedServerPublicKey.isEmpty()) {
            throw new IllegalStateException("event config server public key is missing");
        }
        // Compares the raw strings, so the same key written in a different Base64 form, for
        // example with padding, is rejected.
        if (!strExpectedServerPublicKey.equals(objCertificate.getString("strServerPublicKey"))) {
            throw new IllegalStateException("wallet certificate server key does not match event config");
        }

        // The verifying key is read from the certificate, but only after it has matched the
        // configured key above.
        PublicKey objServerPublicKey = P256Keys.importUncompressedPublicKey(objCertificate.getString("strServerPublicKey"));
        // The signature must cover the canonical JSON of the certificate payload. Any difference
        // in key set or values makes it fail.
        boolean bolValid = P256Keys.verifyP1363(
                objServerPublicKey,
                CanonicalJson.stringify(ProtocolPayloads.walletCertificatePayload(objCertificate)),
                objCertificate.getString("strServerSignature")
        );
        if (!bolValid) {
            throw new IllegalStateException("wallet certificate server signature is invalid");
        }

        // Instant.parse needs ISO-8601 instant text. Other text throws DateTimeParseException.
        Instant timeStampExpire = Instant.parse(objCertificate.getString("timeStampExpire"));
        // isAfter is strict, so a certificate is still accepted at exactly its expiry instant.
        if (timeNow.isAfter(timeStampExpire)) {
            throw new IllegalStateException("wallet certificate is expired");
        }
    }

    public static void validateReceiptMatchesWalletCertificate(JSONObject objReceipt, JSONObject objCertificate, int intEventMaxPaymentCent) throws Exception {
        // Zero and negative amounts are rejected. A missing or non-integer intAmountCent throws
        // from getInt.
        if (objReceipt.getInt("intAmountCent") <= 0) {
            throw new IllegalStateException("receipt amount must be positive");
        }

        // The receipt must carry the hash of the same certificate payload whose signature was
        // checked, which binds the receipt to this exact certificate.
        String strCertificateHash = ProtocolHash.sha256Canonical(ProtocolPayloads.walletCertificatePayload(objCertificate));
        if (!objReceipt.getString("strWalletCertificateHash").equals(strCertificateHash) ||
                !objReceipt.getString("strTenantID").equals(objCertificate.getString("strTenantID")) ||
                !objReceipt.getString("strEventID").equals(objCertificate.getString("strEventID")) ||
                !objReceipt.getString("strOfflineWalletID").equals(objCertificate.getString("strOfflineWalletID")) ||
                !objReceipt.getString("strCustomerID").equals(objCertificate.getString("strCustomerID")) ||
                !objReceipt.getString("strDeviceID").equals(objCertificate.getString("strDeviceID")) ||
                !objReceipt.getString("strCurrency").equals(objCertificate.getString("strCurrency")) ||
                !objReceipt.getString("strCustomerPublicKey").equals(objCertificate.getString("strDevicePublicKey"))) {
            throw new IllegalStateException("receipt does not match wallet certificate");
        }

        // The limit is inclusive. With a certificate maximum of 5000, a receipt for 5000 passes
        // and one for 5001 is rejected.
        if (objReceipt.getInt("intAmountCent") > objCertificate.getInt("intMaxPaymentCent")) {
            throw new IllegalStateException("receipt amount exceeds wallet max payment");
        }
        // An event limit of zero or less turns this check off. For example, passing 0 leaves only
        // the certificate's own maximum in force.
        if (intEventMaxPaymentCent > 0 && objReceipt.getInt("intAmountCent") > intEventMaxPaymentCent) {
            throw new IllegalStateException("receipt amount exceeds event max payment");
        }
        // Needs an exact string match in the certificate's allowed list, so an empty list rejects
        // every terminal group.
        if (!arrayContains(objCertificate.getJSONArray("arrAllowedTerminalGroupID"), objReceipt.getString("strTerminalGroupID"))) {
            throw new IllegalStateException("terminal group is not allowed by wallet certificate");
        }
    }

    public static void validateReceiptMatchesChallenge(JSONObject objReceipt, JSONObject objChallenge) throws Exception {
        // Each of these six fields must equal the challenge exactly, including the nonce that ties
        // the receipt to this one challenge.
        if (!objReceipt.getString("strTenantID").equals(objChallenge.getString("strTenantID")) ||
                !objReceipt.getString("strEventID").equals(objChallenge.getString("strEventID")) ||
                !objReceipt.getString("strTerminalID").equals(objChallenge.getString("strTerminalID")) ||
                !objReceipt.getString("strTerminalGroupID").equals(objChallenge.getString("strTerminalGroupID")) ||
                !objReceipt.getString("strCurrency").equals(objChallenge.getString("strCurrency")) ||
                !objReceipt.getString("strTerminalNonce").equals(objChallenge.getString("strTerminalNonce"))) {
            throw new IllegalStateException("receipt does not match terminal challenge");
        }
        // An absent or empty terminal key in the challenge skips the key comparison entirely.
        String strChallengeTerminalPublicKey = objChallenge.optString("strTerminalPublicKey", "");
        if (!strChallengeTerminalPublicKey.isEmpty() &&
                !objReceipt.getString("strTerminalPublicKey").equals(strChallengeTerminalPublicKey)) {
            throw new IllegalStateException("receipt does not match terminal challenge");
        }
        int intChallengeAmountCent = objChallenge.getInt("intAmountCent");
        // If either split field is present, the challenge amount must be the base and the total
        // must equal base plus a non-negative tip. For example, a challenge of 1000 with base 1000
        // and tip 150 passes only when intAmountCent is 1150. If only the tip field is present,
        // the base defaults to 0 and fails against any non-zero challenge.
        if (objReceipt.has("intBaseAmountCent") || objReceipt.has("intTipAmountCent")) {
            int intBaseAmountCent = objReceipt.optInt("intBaseAmountCent", 0);
            int intTipAmountCent = objReceipt.optInt("intTipAmountCent", 0);
            if (intBaseAmountCent != intChallengeAmountCent || intTipAmountCent < 0 || intBaseAmountCent + intTipAmountCent != objReceipt.getInt("intAmountCent")) {
                throw new IllegalStateException("receipt tip composition does not match terminal challenge");
            }
        } else if (objReceipt.getInt("intAmountCent") != intChallengeAmountCent) {
            throw new IllegalStateException("receipt does not match terminal challenge");
        }
    }

    public static void verifyCustomerReceipt(JSONObject objReceipt) throws Exception {
        // The key comes from the receipt itself. It is meaningful only because
        // validateReceiptMatchesWalletCertificate already tied it to the certificate's device key.
        PublicKey objCustomerPublicKey = P256Keys.importUncompressedPublicKey(objReceipt.getString("strCustomerPublicKey"));
        boolean bolValid = P256Keys.verifyP1363(
                objCustomerPublicKey,
                CanonicalJson.stringify(ProtocolPayloads.customerReceiptPayload(objReceipt)),
                objReceipt.getString("strCustomerSignature")
        );
        if (!bolValid) {
            throw new IllegalStateException("customer receipt signature is invalid");
        }
    }

    public static void validateReceiptNotRevoked(JSONObject objReceipt, JSONObject objChallenge, JSONArray arrRevocations, Instant timeNow) throws Exception {
        // Runs three separate lookups. The wallet and device IDs come from the receipt and the
        // terminal ID from the challenge, and the first revoked one decides the error message.
        if (isRevoked(arrRevocations, "offline_wallet", objReceipt.getString("strOfflineWalletID"), timeNow)) {
            throw new IllegalStateException("offline wallet is revoked by event config");
        }
        if (isRevoked(arrRevocations, "device", objReceipt.getString("strDeviceID"), timeNow)) {
            throw new IllegalStateException("customer device is revoked by event config");
        }
        if (isRevoked(arrRevocations, "terminal", objChallenge.getString("strTerminalID"), timeNow)) {
            throw new IllegalStateException("terminal is revoked by event config");
        }
    }

    public static boolean isRevoked(JSONArray arrRevocations, String strObjectType, String strObjectID, Instant timeNow) throws Exception {
        // A null list, or a null or empty ID, counts as not revoked.
        if (arrRevocations == null || strObjectID == null || strObjectID.isEmpty()) {
            return false;
        }
        for (int intIndex = 0; intIndex < arrRevocations.length(); intIndex++) {
            // Entries that are not objects are skipped. Entries missing a type or ID read as empty
            // and can never match, because strObjectID is known to be non-empty here.
            JSONObject objRevocation = arrRevocations.optJSONObject(intIndex);
            if (objRevocation == null || !strObjectType.equals(objRevocation.optString("strObjectType", "")) ||
                    !strObjectID.equals(objRevocation.optString("strObjectID", ""))) {
                continue;
            }
            // A matching entry without a parsable timeStampEffective throws rather than being
            // skipped.
            Instant timeStampEffective = Instant.parse(objRevocation.getString("timeStampEffective"));
            // A revocation takes effect at its timestamp, inclusive. A future-dated entry is
            // ignored, but the loop keeps looking at later entries for the same object.
            if (!timeStampEffective.isAfter(timeNow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan with exact, case-sensitive string equality.
     */
    private static boolean arrayContains(JSONArray arrValues, String strExpected) throws Exception {
        for (int intIndex = 0; intIndex < arrValues.length(); intIndex++) {
            if (arrValues.getString(intIndex).equals(strExpected)) {
                return true;
            }
        }
        return false;
    }

}
