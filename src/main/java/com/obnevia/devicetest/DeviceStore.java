/*
 * Persists this device's settings, operator PIN lock, guest wallet balance and receipt chain,
 * terminal receipt queue and history, and customer mirror queue in one private SharedPreferences
 * file. Setters write through an Editor and call apply(), so later reads through the same
 * preferences see the new value at once while the disk write finishes in the background. Lists are
 * kept as JSON array strings: each read parses them again, a parse failure gives an empty array,
 * and each change reads the whole list, edits it and writes it back. Modes and BLE tuning values
 * are normalized or clamped both on write and on read, so a stored out-of-range value still comes
 * back valid. Wallet money moves through the reserve, locally spent amount, receipt counter and
 * previous receipt hash: top-ups and incoming transfers raise the reserve, setReceiptCursor
 * advances the chain, and abortPendingCustomerReceipt can undo the latest step.
 */
package com.obnevia.devicetest;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnevia.wallet.Base64Url;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the preferences handle. Every value is read from SharedPreferences on demand, so
 * instances built over the same context and file name share all stored values.
 */
final class DeviceStore {
    static final String STR_DEFAULT_BASE_URL = "https://payments.example";
    static final String STR_EVENT_ID = "demo-festival";
    static final String STR_TERMINAL_ID = "terminal-android-nfc";
    static final String STR_MERCHANT_ID = "merchant-android-nfc";
    static final String STR_CUSTOMER_ID = "customer-android-nfc";
    static final String STR_DEVICE_ID = "device-android-nfc";
    static final String STR_TENANT_ID = "tenant-demo";
    static final String STR_TERMINAL_GROUP_ID = "default";
    static final String STR_TERMINAL_KEY_ALIAS = "obnevia_mvp_terminal";
    static final String STR_CUSTOMER_KEY_ALIAS = "obnevia_mvp_customer";
    /**
     * The accepted NFC encodings. normalizeNfcMode maps the legacy value onto the binary one, so
     * the legacy string is never returned by getNfcMode.
     */
    static final String STR_NFC_MODE_BINARY = "pmb1-binary";
    static final String STR_NFC_MODE_JSON = "json";
    static final String STR_NFC_MODE_LEGACY_BINARY = "binary";
    /**
     * Payment start modes. Only qr-ble selects the BLE final transport, and both QR modes count as
     * a QR first hop.
     */
    static final String STR_PAYMENT_START_MODE_DOUBLE_TAP = "double-tap";
    static final String STR_PAYMENT_START_MODE_QR_TAP = "qr-tap";
    static final String STR_PAYMENT_START_MODE_QR_BLE = "qr-ble";
    /**
     * Names of the two final transports. The choice between them follows from the payment start
     * mode, not from a separate stored setting.
     */
    static final String STR_FINAL_TRANSPORT_PRIVATE_AID_APDU = "private-aid-apdu";
    static final String STR_FINAL_TRANSPORT_BLE_GATT = "ble-gatt";

    /**
     * Preference key names. The operator PIN salt and hash, the unlock flag, the base URL, the
     * server and terminal public keys, the revocations, the event limits and the last terminal
     * sync time use inline literal keys, so they are in neither key array below.
     */
    static final String STR_PREF_BACKEND_HEALTH_SUMMARY = "strBackendHealthSummary";
    static final String STR_PREF_HCE_DIAGNOSTIC = "strHceDiagnostic";
    static final String STR_PREF_TERMINAL_HCE_DIAGNOSTIC = "strTerminalHceDiagnostic";
    static final String STR_PREF_LAB_ROLE = "strLabRole";
    static final String STR_PREF_TRANSFER_ID_SUFFIX = "strTransferIDInstallSuffix";
    static final String STR_PREF_DARK_MODE = "bolDarkMode";
    static final String STR_PREF_NFC_MODE = "strNfcMode";
    static final String STR_PREF_PAYMENT_START_MODE = "strPaymentStartMode";
    static final String STR_PREF_BLE_SEND_IMMEDIATELY_AFTER_APPROVAL = "bolBleSendImmediatelyAfterApproval";
    static final String STR_PREF_BLE_READY_RSSI_THRESHOLD_DBM = "intBleReadyRssiThresholdDBm";
    static final String STR_PREF_BLE_READY_STABLE_MILLIS = "intBleReadyStableMillis";
    static final String STR_PREF_WALLET_CERTIFICATE_JSON = "texWalletCertificateJSON";
    static final String STR_PREF_OFFLINE_WALLET_ID = "strOfflineWalletID";
    static final String STR_PREF_RESERVE_CENT = "intReserveCent";
    static final String STR_PREF_LAST_TOP_UP_CENT = "intLastTopUpCent";
    static final String STR_PREF_LOCAL_SPENT_CENT = "intLocalSpentCent";
    static final String STR_PREF_COUNTER = "intCounter";
    static final String STR_PREF_PREVIOUS_RECEIPT_HASH = "strPreviousReceiptHash";
    static final String STR_PREF_PENDING_CUSTOMER_RECEIPT_JSON = "texPendingCustomerReceiptJSON";
    static final String STR_PREF_RECEIPT_QUEUE = "arrReceiptQueue";
    static final String STR_PREF_PENDING_POS_ORDER_JSON = "texPendingPosOrderJSON";
    static final String STR_PREF_TERMINAL_RECEIPT_HISTORY = "arrTerminalReceiptHistory";
    static final String STR_PREF_RECEIPT_QUEUE_BATCH_ID = "strReceiptQueueBatchID";
    static final String STR_PREF_QUEUE_SYNC_STARTED = "bolQueueSyncStarted";
    static final String STR_PREF_GUEST_ACK_OPEN = "bolGuestAckOpen";
    static final String STR_PREF_CUSTOMER_RECEIPT_HISTORY = "arrCustomerReceiptHistory";
    static final String STR_PREF_CUSTOMER_MIRROR_QUEUE = "arrCustomerMirrorQueue";
    static final String STR_PREF_CUSTOMER_MIRROR_BATCH_ID = "strCustomerMirrorBatchID";
    static final String STR_PREF_CUSTOMER_MIRROR_SYNC_STARTED = "bolCustomerMirrorSyncStarted";
    static final String STR_PREF_CUSTOMER_MIRROR_LAST_SYNC = "timeStampCustomerMirrorLastSync";
    static final String STR_PREF_APPLIED_TRANSFER_IDS = "arrAppliedTransferIDs";
    static final String STR_PREF_TERMINAL_CHALLENGE_JSON = "texTerminalChallengeJSON";
    static final String STR_PREF_TERMINAL_CHALLENGE_PACKAGE_JSON = "texTerminalChallengePackageJSON";
    static final String STR_PREF_TERMINAL_RECEIPT_ACK_PACKAGE_JSON = "texTerminalReceiptAckPackageJSON";
    static final String STR_PREF_TERMINAL_CERTIFICATE_JSON = "texTerminalCertificateJSON";
    /**
     * Keys removed by resetGuestWallet. Because the applied transfer ID list is included, a
     * transfer ID credited before a reset is no longer recognized afterwards and can be credited
     * again. The terminal queue, the PIN, the server key and the install suffix are not part of
     * this set.
     */
    static final String[] ARR_GUEST_WALLET_RESET_KEYS = {
            STR_PREF_WALLET_CERTIFICATE_JSON,
            STR_PREF_OFFLINE_WALLET_ID,
            STR_PREF_RESERVE_CENT,
            STR_PREF_LAST_TOP_UP_CENT,
            STR_PREF_LOCAL_SPENT_CENT,
            STR_PREF_COUNTER,
            STR_PREF_PREVIOUS_RECEIPT_HASH,
            STR_PREF_CUSTOMER_RECEIPT_HISTORY,
            STR_PREF_CUSTOMER_MIRROR_QUEUE,
            STR_PREF_CUSTOMER_MIRROR_BATCH_ID,
            STR_PREF_CUSTOMER_MIRROR_SYNC_STARTED,
            STR_PREF_CUSTOMER_MIRROR_LAST_SYNC,
            STR_PREF_APPLIED_TRANSFER_IDS,
            STR_PREF_HCE_DIAGNOSTIC,
            STR_PREF_TERMINAL_HCE_DIAGNOSTIC,
            STR_PREF_PENDING_CUSTOMER_RECEIPT_JSON
    };
    /**
     * Five of the keys that clearReceiptQueue removes. The terminal receipt ack package and the
     * terminal receipt history are not listed here.
     */
    static final String[] ARR_TERMINAL_QUEUE_KEYS = {
            STR_PREF_RECEIPT_QUEUE,
            STR_PREF_RECEIPT_QUEUE_BATCH_ID,
            STR_PREF_QUEUE_SYNC_STARTED,
            STR_PREF_GUEST_ACK_OPEN,
            STR_PREF_PENDING_POS_ORDER_JSON
    };

    /**
     * The only state this class holds. Every getter and setter goes through this handle.
     */
    private final SharedPreferences objPrefs;

    /**
     * Uses a fixed file name in MODE_PRIVATE, so every instance reads and writes the same store
     * for this app.
     */
    DeviceStore(Context objContext) {
        objPrefs = objContext.getSharedPreferences("obnevia-device-test", Context.MODE_PRIVATE);
    }

    /**
     * An operator PIN counts as set only when a non-empty hash is stored. The salt alone is not
     * checked.
     */
    boolean hasOperatorPIN() {
        return !objPrefs.getString("strOperatorPINHash", "").isEmpty();
    }

    /**
     * Passes both whether a PIN exists and the stored unlock flag (false when absent) to
     * TerminalAccessPolicy, which makes the actual decision.
     */
    boolean isTerminalUnlocked() {
        return TerminalAccessPolicy.canUseTerminal(hasOperatorPIN(), objPrefs.getBoolean("bolTerminalUnlocked", false));
    }

    /**
     * Format is checked before anything is written. Each call draws a new salt, so setting the
     * same PIN twice stores two different hashes. Salt, hash and the unlocked flag go into one
     * editor and are applied together.
     */
    void setOperatorPIN(String strPIN) {
        if (!TerminalAccessPolicy.isValidOperatorPIN(strPIN)) {
            throw new IllegalArgumentException("operator PIN must be 4 to 8 digits");
        }
        String strSalt = randomSalt();
        objPrefs.edit()
                .putString("strOperatorPINSalt", strSalt)
                .putString("strOperatorPINHash", hashPIN(strSalt, strPIN))
                .putBoolean("bolTerminalUnlocked", true)
                .apply();
    }

    /**
     * Returns false without hashing when no PIN is stored or the input fails the format check.
     * Otherwise it hashes the input with the stored salt and compares both Base64Url strings as
     * UTF-8 bytes with MessageDigest.isEqual. A mismatch leaves the unlock flag as it was instead
     * of locking.
     */
    boolean unlockTerminal(String strPIN) {
        if (!hasOperatorPIN() || !TerminalAccessPolicy.isValidOperatorPIN(strPIN)) {
            return false;
        }
        String strSalt = objPrefs.getString("strOperatorPINSalt", "");
        String strExpectedHash = objPrefs.getString("strOperatorPINHash", "");
        boolean bolMatches = MessageDigest.isEqual(
                strExpectedHash.getBytes(StandardCharsets.UTF_8),
                hashPIN(strSalt, strPIN).getBytes(StandardCharsets.UTF_8)
        );
        if (bolMatches) {
            objPrefs.edit().putBoolean("bolTerminalUnlocked", true).apply();
        }
        return bolMatches;
    }

    /**
     * When no PIN exists, stores a new salt and the hash of "0000", so hasOperatorPIN becomes true
     * and a later unlockTerminal("0000") matches if the policy accepts that format. An existing
     * PIN is kept unchanged. The unlock flag is set in the same apply in either case.
     */
    void unlockTerminalForDemoCheckout() {
        SharedPreferences.Editor objEditor = objPrefs.edit();
        if (!hasOperatorPIN()) {
            String strSalt = randomSalt();
            objEditor
                    .putString("strOperatorPINSalt", strSalt)
                    .putString("strOperatorPINHash", hashPIN(strSalt, "0000"));
        }
        objEditor.putBoolean("bolTerminalUnlocked", true).apply();
    }

    /**
     * Clears only the unlock flag. The PIN salt and hash stay, so unlockTerminal can reopen the
     * terminal.
     */
    void lockTerminal() {
        objPrefs.edit().putBoolean("bolTerminalUnlocked", false).apply();
    }

    String getBaseURL() {
        return objPrefs.getString("strBaseURL", STR_DEFAULT_BASE_URL);
    }

    /**
     * Goes through trimSlash, so a null or blank value restores the default. For example, " abc//
     * " is stored as "abc".
     */
    void setBaseURL(String strBaseURL) {
        objPrefs.edit().putString("strBaseURL", trimSlash(strBaseURL)).apply();
    }

    String getBackendHealthSummary() {
        return objPrefs.getString(STR_PREF_BACKEND_HEALTH_SUMMARY, "");
    }

    void setBackendHealthSummary(String strBackendHealthSummary) {
        // A null value is stored as an empty string. Anything else is stored trimmed, with no
        // length limit, unlike the HCE diagnostics.
        objPrefs.edit().putString(STR_PREF_BACKEND_HEALTH_SUMMARY, strBackendHealthSummary == null ? "" : strBackendHealthSummary.trim()).apply();
    }

    String getHceDiagnostic() {
        return objPrefs.getString(STR_PREF_HCE_DIAGNOSTIC, "");
    }

    /**
     * Goes through trimmedDiagnostic, so the stored text is on one line and at most 240
     * characters.
     */
    void setHceDiagnostic(String strHceDiagnostic) {
        objPrefs.edit().putString(STR_PREF_HCE_DIAGNOSTIC, trimmedDiagnostic(strHceDiagnostic)).apply();
    }

    void clearHceDiagnostic() {
        objPrefs.edit().remove(STR_PREF_HCE_DIAGNOSTIC).apply();
    }

    String getTerminalHceDiagnostic() {
        return objPrefs.getString(STR_PREF_TERMINAL_HCE_DIAGNOSTIC, "");
    }

    void setTerminalHceDiagnostic(String strTerminalHceDiagnostic) {
        objPrefs.edit().putString(STR_PREF_TERMINAL_HCE_DIAGNOSTIC, trimmedDiagnostic(strTerminalHceDiagnostic)).apply();
    }

    void clearTerminalHceDiagnostic() {
        objPrefs.edit().remove(STR_PREF_TERMINAL_HCE_DIAGNOSTIC).apply();
    }

    String getLabRole() {
        return objPrefs.getString(STR_PREF_LAB_ROLE, "");
    }

    /**
     * Appends the per-install suffix so that two installs of the app do not share a transfer
     * customer ID. The first call may create and store the suffix.
     */
    String getTransferCustomerID() {
        return STR_CUSTOMER_ID + "-" + transferIDInstallSuffix();
    }

    String getTransferDeviceID() {
        return STR_DEVICE_ID + "-" + transferIDInstallSuffix();
    }

    /**
     * Returns the stored suffix, or creates one from 5 SecureRandom bytes. Masking with 0xff gives
     * each byte a value from 0 to 255, so every byte becomes exactly two lowercase hex digits, for
     * a 10-character suffix. The suffix is not in the guest reset keys, so it survives
     * resetGuestWallet.
     */
    private String transferIDInstallSuffix() {
        String strSuffix = objPrefs.getString(STR_PREF_TRANSFER_ID_SUFFIX, "");
        if (!strSuffix.isEmpty()) {
            return strSuffix;
        }
        byte[] binRandom = new byte[5];
        new SecureRandom().nextBytes(binRandom);
        StringBuilder objBuilder = new StringBuilder();
        for (byte binByte : binRandom) {
            objBuilder.append(String.format("%02x", binByte & 0xff));
        }
        strSuffix = objBuilder.toString();
        objPrefs.edit().putString(STR_PREF_TRANSFER_ID_SUFFIX, strSuffix).apply();
        return strSuffix;
    }

    void setLabRole(String strLabRole) {
        objPrefs.edit().putString(STR_PREF_LAB_ROLE, strLabRole == null ? "" : strLabRole.trim()).apply();
    }

    boolean isDarkMode() {
        // Dark mode is on when nothing has been stored yet.
        return objPrefs.getBoolean(STR_PREF_DARK_MODE, true);
    }

    void setDarkMode(boolean bolDarkMode) {
        objPrefs.edit().putBoolean(STR_PREF_DARK_MODE, bolDarkMode).apply();
    }

    String getNfcMode() {
        // Defaults to json and normalizes on read, so an unknown stored value also comes back as
        // json.
        return normalizeNfcMode(objPrefs.getString(STR_PREF_NFC_MODE, STR_NFC_MODE_JSON));
    }

    boolean isNfcBinaryMode() {
        return STR_NFC_MODE_BINARY.equals(getNfcMode());
    }

    void setNfcMode(String strNfcMode) {
        objPrefs.edit().putString(STR_PREF_NFC_MODE, normalizeNfcMode(strNfcMode)).apply();
    }

    String getPaymentStartMode() {
        // Defaults to double-tap and normalizes on read, so an unknown stored value also comes
        // back as double-tap.
        return normalizePaymentStartMode(objPrefs.getString(STR_PREF_PAYMENT_START_MODE, STR_PAYMENT_START_MODE_DOUBLE_TAP));
    }

    boolean isQrAndTapMode() {
        return STR_PAYMENT_START_MODE_QR_TAP.equals(getPaymentStartMode());
    }

    boolean isQrAndBleMode() {
        return STR_PAYMENT_START_MODE_QR_BLE.equals(getPaymentStartMode());
    }

    /**
     * True for both QR modes. Double-tap is the only mode without a QR first hop.
     */
    boolean usesQrFirstHop() {
        String strMode = getPaymentStartMode();
        return STR_PAYMENT_START_MODE_QR_TAP.equals(strMode)
                || STR_PAYMENT_START_MODE_QR_BLE.equals(strMode);
    }

    /**
     * BLE is the final transport only in qr-ble mode.
     */
    boolean usesBleFinalTransport() {
        return STR_PAYMENT_START_MODE_QR_BLE.equals(getPaymentStartMode());
    }

    /**
     * Every other mode, including double-tap and qr-tap, uses the private AID final transport, so
     * exactly one of these two methods is true at any time.
     */
    boolean usesPrivateAidFinalTransport() {
        return !usesBleFinalTransport();
    }

    void setPaymentStartMode(String strPaymentStartMode) {
        objPrefs.edit().putString(STR_PREF_PAYMENT_START_MODE, normalizePaymentStartMode(strPaymentStartMode)).apply();
    }

    boolean getBleSendImmediatelyAfterApproval() {
        return objPrefs.getBoolean(STR_PREF_BLE_SEND_IMMEDIATELY_AFTER_APPROVAL, false);
    }

    void setBleSendImmediatelyAfterApproval(boolean bolEnabled) {
        objPrefs.edit().putBoolean(STR_PREF_BLE_SEND_IMMEDIATELY_AFTER_APPROVAL, bolEnabled).apply();
    }

    int getBleReadyRssiThresholdDBm() {
        // The default comes from BleProximityPolicy and is clamped again on read, so even an
        // out-of-range default is brought back into range.
        return clampBleReadyRssiThreshold(objPrefs.getInt(STR_PREF_BLE_READY_RSSI_THRESHOLD_DBM,
                BleProximityPolicy.INT_DEFAULT_READY_RSSI_THRESHOLD_DBM));
    }

    void setBleReadyRssiThresholdDBm(int intValue) {
        objPrefs.edit().putInt(STR_PREF_BLE_READY_RSSI_THRESHOLD_DBM, clampBleReadyRssiThreshold(intValue)).apply();
    }

    /**
     * The stable-time setting is clamped on read as well as on write, just like the RSSI
     * threshold.
     */
    int getBleReadyStableMillis() {
        return clampBleReadyStableMillis(objPrefs.getInt(STR_PREF_BLE_READY_STABLE_MILLIS,
                BleProximityPolicy.INT_DEFAULT_READY_STABLE_MS));
    }

    void setBleReadyStableMillis(int intValue) {
        objPrefs.edit().putInt(STR_PREF_BLE_READY_STABLE_MILLIS, clampBleReadyStableMillis(intValue)).apply();
    }

    /**
     * Keeps the threshold between -90 and -45 dBm. For example, -100 becomes -90, -30 becomes -45,
     * and -70 is unchanged.
     */
    private static int clampBleReadyRssiThreshold(int intValue) {
        return Math.min(-45, Math.max(-90, intValue));
    }

    /**
     * Keeps the stable time between 100 and 3000 ms. For example, 50 becomes 100 and 5000 becomes
     * 3000.
     */
    private static int clampBleReadyStableMillis(int intValue) {
        return Math.min(3000, Math.max(100, intValue));
    }

    /**
     * Trims and lowercases the input before comparing it. " BINARY " and "pmb1-binary" both become
     * pmb1-binary, while null, blank or any other text becomes json.
     */
    static String normalizeNfcMode(String strNfcMode) {
        String strCleanMode = strNfcMode == null ? "" : strNfcMode.trim().toLowerCase();
        if (STR_NFC_MODE_BINARY.equals(strCleanMode) || STR_NFC_MODE_LEGACY_BINARY.equals(strCleanMode)) {
            return STR_NFC_MODE_BINARY;
        }
        return STR_NFC_MODE_JSON;
    }

    /**
     * Accepts a few spellings: "QR & Tap" becomes qr-tap, and "qr_ble" or "QR & BLE" become
     * qr-ble. "qr_tap" is not among the accepted forms and falls through to double-tap, as do null
     * and blank input.
     */
    static String normalizePaymentStartMode(String strPaymentStartMode) {
        String strCleanMode = strPaymentStartMode == null ? "" : strPaymentStartMode.trim().toLowerCase();
        if (STR_PAYMENT_START_MODE_QR_TAP.equals(strCleanMode)
                || "qr & tap".equals(strCleanMode)) {
            return STR_PAYMENT_START_MODE_QR_TAP;
        }
        if (STR_PAYMENT_START_MODE_QR_BLE.equals(strCleanMode)
                || "qr & ble".equals(strCleanMode)
                || "qr_ble".equals(strCleanMode)) {
            return STR_PAYMENT_START_MODE_QR_BLE;
        }
        return STR_PAYMENT_START_MODE_DOUBLE_TAP;
    }

    String getTerminalPublicKey() {
        return objPrefs.getString("strTerminalPublicKey", "");
    }

    /**
     * The key is stored as given. Under SharedPreferences rules a null value removes the entry,
     * and the getter then returns an empty string.
     */
    void setTerminalPublicKey(String strTerminalPublicKey) {
        objPrefs.edit().putString("strTerminalPublicKey", strTerminalPublicKey).apply();
    }

    String getServerPublicKey() {
        return objPrefs.getString("strServerPublicKey", "");
    }

    void setServerPublicKey(String strServerPublicKey) {
        objPrefs.edit().putString("strServerPublicKey", strServerPublicKey).apply();
    }

    String getTerminalCertificateJSON() {
        return objPrefs.getString(STR_PREF_TERMINAL_CERTIFICATE_JSON, "");
    }

    /**
     * A null certificate is stored as an empty string, which the getter cannot tell apart from a
     * value that was never set.
     */
    void setTerminalCertificate(JSONObject objTerminalCertificate) {
        objPrefs.edit()
                .putString(STR_PREF_TERMINAL_CERTIFICATE_JSON, objTerminalCertificate == null ? "" : objTerminalCertificate.toString())
                .apply();
    }

    /**
     * Expects a non-null config. The server public key is always overwritten, with an empty string
     * when the config lacks it. Missing revocations are stored as "[]" and missing limits as 0.
     * The config field names differ from the stored keys: for example, intMaxPaymentCent is read
     * and stored under intEventMaxPaymentCent.
     */
    void setEventConfig(JSONObject objConfig) {
        JSONArray arrRevocations = objConfig.optJSONArray("arrRevocations");
        objPrefs.edit()
                .putString("strServerPublicKey", objConfig.optString("strServerPublicKey", ""))
                .putString("arrRevocationsJSON", arrRevocations == null ? "[]" : arrRevocations.toString())
                .putInt("intEventMaxPaymentCent", objConfig.optInt("intMaxPaymentCent", 0))
                .putInt("intEventMaxOfflineBudgetCent", objConfig.optInt("intMaxOfflineBudgetCent", 0))
                .apply();
    }

    int getEventMaxPaymentCent() {
        return objPrefs.getInt("intEventMaxPaymentCent", 0);
    }

    JSONArray getRevocations() {
        // Parses the stored string on every call, so each caller gets its own array. Corrupt JSON
        // gives an empty array instead of an exception.
        try {
            return new JSONArray(objPrefs.getString("arrRevocationsJSON", "[]"));
        } catch (Exception objError) {
            return new JSONArray();
        }
    }

    int getRevocationCount() {
        return getRevocations().length();
    }

    /**
     * Needs non-null type and ID. Only entries whose type and ID both match exactly are
     * considered, and entries that are not JSON objects are skipped. An entry takes effect at or
     * before timeNow: with an effective time of 10:00, a check at 10:00 returns true, while a
     * check at 09:59 moves on to later entries. A missing or unparsable timestamp counts as
     * revoked.
     */
    boolean isRevoked(String strObjectType, String strObjectID, Instant timeNow) {
        JSONArray arrRevocations = getRevocations();
        for (int intIndex = 0; intIndex < arrRevocations.length(); intIndex++) {
            JSONObject objRevocation = arrRevocations.optJSONObject(intIndex);
            if (objRevocation == null) {
                continue;
            }
            if (!strObjectType.equals(objRevocation.optString("strObjectType", ""))
                    || !strObjectID.equals(objRevocation.optString("strObjectID", ""))) {
                continue;
            }
            try {
                Instant timeStampEffective = Instant.parse(objRevocation.getString("timeStampEffective"));
                if (!timeStampEffective.isAfter(timeNow)) {
                    return true;
                }
            } catch (Exception objError) {
                return true;
            }
        }
        return false;
    }

    String getWalletCertificateJSON() {
        return objPrefs.getString(STR_PREF_WALLET_CERTIFICATE_JSON, "");
    }

    /**
     * GuestWalletStoragePolicy picks the server public key from the stored key and the one carried
     * in the certificate. Installing a certificate starts a new chain: reserve and last top-up
     * both become intReserveCent, spent and counter become 0, the previous hash becomes empty, and
     * customer receipt history is removed. The mirror queue, applied transfer IDs and any pending
     * receipt are left as they are.
     */
    void setWalletCertificate(JSONObject objCertificate, String strOfflineWalletID, int intReserveCent) {
        String strTrustedServerPublicKey = GuestWalletStoragePolicy.trustedServerPublicKeyForWallet(
                getServerPublicKey(),
                objCertificate.optString("strServerPublicKey", "")
        );
        objPrefs.edit()
                .putString(STR_PREF_WALLET_CERTIFICATE_JSON, objCertificate.toString())
                .putString("strServerPublicKey", strTrustedServerPublicKey)
                .putString(STR_PREF_OFFLINE_WALLET_ID, strOfflineWalletID)
                .putInt(STR_PREF_RESERVE_CENT, intReserveCent)
                .putInt(STR_PREF_LAST_TOP_UP_CENT, intReserveCent)
                .putInt(STR_PREF_LOCAL_SPENT_CENT, 0)
                .putInt(STR_PREF_COUNTER, 0)
                .putString(STR_PREF_PREVIOUS_RECEIPT_HASH, "")
                .remove(STR_PREF_CUSTOMER_RECEIPT_HISTORY)
                .apply();
    }

    String getOfflineWalletID() {
        return objPrefs.getString(STR_PREF_OFFLINE_WALLET_ID, "");
    }

    int getReserveCent() {
        return objPrefs.getInt(STR_PREF_RESERVE_CENT, 0);
    }

    int getLastTopUpCent() {
        return objPrefs.getInt(STR_PREF_LAST_TOP_UP_CENT, 0);
    }

    /**
     * Rejects zero and negative amounts. A negative stored reserve is treated as 0 before adding.
     * For example, a reserve of 500 plus 250 gives a reserve of 750 and a last top-up of 250.
     */
    void addGuestTopUp(int intAmountCent) {
        if (intAmountCent <= 0) {
            throw new IllegalArgumentException("top up amount must be positive");
        }
        int intReserveCent = Math.max(0, getReserveCent()) + intAmountCent;
        objPrefs.edit()
                .putInt(STR_PREF_RESERVE_CENT, intReserveCent)
                .putInt(STR_PREF_LAST_TOP_UP_CENT, intAmountCent)
                .apply();
    }

    /**
     * Spends by raising the locally spent amount rather than lowering the reserve. Available money
     * is max(0, reserve minus spent): with reserve 1000 and spent 700, an amount of 300 succeeds
     * and spent becomes 1000, while 301 throws.
     */
    void applyGuestOnlineTransferOut(int intAmountCent) {
        if (intAmountCent <= 0) {
            throw new IllegalArgumentException("transfer amount must be positive");
        }
        int intAvailableCent = Math.max(0, getReserveCent() - getLocalSpentCent());
        if (intAmountCent > intAvailableCent) {
            throw new IllegalArgumentException("insufficient transfer balance");
        }
        objPrefs.edit()
                .putInt(STR_PREF_LOCAL_SPENT_CENT, getLocalSpentCent() + intAmountCent)
                .apply();
    }

    /**
     * Does nothing for a null or blank ID or a non-positive amount, and does nothing when the
     * exact ID string was already applied. The new reserve, the last top-up and the extended ID
     * list are written in one apply, so the credit and its duplicate marker are stored together.
     */
    void applyGuestIncomingTransferOnce(String strTransferID, int intAmountCent) {
        if (strTransferID == null || strTransferID.trim().isEmpty() || intAmountCent <= 0) {
            return;
        }
        if (hasAppliedTransfer(strTransferID)) {
            return;
        }
        int intReserveCent = Math.max(0, getReserveCent()) + intAmountCent;
        JSONArray arrIDs = getAppliedTransferIDs();
        arrIDs.put(strTransferID);
        objPrefs.edit()
                .putInt(STR_PREF_RESERVE_CENT, intReserveCent)
                .putInt(STR_PREF_LAST_TOP_UP_CENT, intAmountCent)
                .putString(STR_PREF_APPLIED_TRANSFER_IDS, arrIDs.toString())
                .apply();
    }

    /**
     * A linear exact-match search over the stored IDs. No trimming is done, so IDs that differ
     * only in spacing count as different.
     */
    private boolean hasAppliedTransfer(String strTransferID) {
        JSONArray arrIDs = getAppliedTransferIDs();
        for (int intIndex = 0; intIndex < arrIDs.length(); intIndex++) {
            if (strTransferID.equals(arrIDs.optString(intIndex, ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A corrupt stored list gives an empty array, so every transfer ID would then count as not yet
     * applied.
     */
    private JSONArray getAppliedTransferIDs() {
        try {
            return new JSONArray(objPrefs.getString(STR_PREF_APPLIED_TRANSFER_IDS, "[]"));
        } catch (Exception objError) {
            return new JSONArray();
        }
    }

    int getLocalSpentCent() {
        return objPrefs.getInt(STR_PREF_LOCAL_SPENT_CENT, 0);
    }

    int getCounter() {
        return objPrefs.getInt(STR_PREF_COUNTER, 0);
    }

    String getPreviousReceiptHash() {
        return objPrefs.getString(STR_PREF_PREVIOUS_RECEIPT_HASH, "");
    }

    String getPendingCustomerReceiptJSON() {
        return objPrefs.getString(STR_PREF_PENDING_CUSTOMER_RECEIPT_JSON, "");
    }

    boolean hasPendingCustomerReceipt() {
        // A pending receipt exists whenever the stored JSON string is non-empty. Its content is
        // not checked.
        return !getPendingCustomerReceiptJSON().isEmpty();
    }

    void setPendingCustomerReceipt(JSONObject objReceipt) {
        // Passing null stores an empty string, which hasPendingCustomerReceipt reads as no pending
        // receipt.
        objPrefs.edit()
                .putString(STR_PREF_PENDING_CUSTOMER_RECEIPT_JSON, objReceipt == null ? "" : objReceipt.toString())
                .apply();
    }

    void clearPendingCustomerReceipt() {
        objPrefs.edit().remove(STR_PREF_PENDING_CUSTOMER_RECEIPT_JSON).apply();
    }

    /**
     * Removes the pending receipt and, in the same editor, gives its amount back by lowering
     * spent, floored at 0. The counter and previous hash are rolled back only when the stored
     * counter still equals the receipt's counter. For example, counter 5 with receipt counter 5
     * becomes 4 and takes back the receipt's previous hash, while a stored counter of 6 is left
     * alone. If the JSON cannot be parsed, the removal is still applied but no refund is made.
     */
    void abortPendingCustomerReceipt() {
        String strPendingReceiptJSON = getPendingCustomerReceiptJSON();
        SharedPreferences.Editor objEditor = objPrefs.edit().remove(STR_PREF_PENDING_CUSTOMER_RECEIPT_JSON);
        if (!strPendingReceiptJSON.isEmpty()) {
            try {
                JSONObject objReceipt = new JSONObject(strPendingReceiptJSON);
                int intAmountCent = Math.max(0, objReceipt.optInt("intAmountCent", 0));
                if (intAmountCent > 0) {
                    objEditor.putInt(STR_PREF_LOCAL_SPENT_CENT, Math.max(0, getLocalSpentCent() - intAmountCent));
                }
                int intReceiptCounter = objReceipt.optInt("intCustomerCounter", 0);
                if (intReceiptCounter > 0 && getCounter() == intReceiptCounter) {
                    objEditor.putInt(STR_PREF_COUNTER, Math.max(0, intReceiptCounter - 1));
                    objEditor.putString(STR_PREF_PREVIOUS_RECEIPT_HASH, objReceipt.optString("strPreviousReceiptHash", ""));
                }
            } catch (Exception objError) {
                // A malformed pending receipt is dropped without rolling back the receipt cursor.
            }
        }
        objEditor.apply();
    }

    /**
     * Writes counter, previous hash and spent amount in one apply, so they are stored together. No
     * checks are made on the values.
     */
    void setReceiptCursor(int intCounter, String strPreviousReceiptHash, int intLocalSpentCent) {
        objPrefs.edit()
                .putInt(STR_PREF_COUNTER, intCounter)
                .putString(STR_PREF_PREVIOUS_RECEIPT_HASH, strPreviousReceiptHash)
                .putInt(STR_PREF_LOCAL_SPENT_CENT, intLocalSpentCent)
                .apply();
    }

    /**
     * Returns an empty array when the stored queue is missing or corrupt.
     */
    JSONArray getReceiptQueue() {
        try {
            return new JSONArray(objPrefs.getString(STR_PREF_RECEIPT_QUEUE, "[]"));
        } catch (Exception objError) {
            return new JSONArray();
        }
    }

    /**
     * Makes sure a batch ID exists before the first receipt is queued, offering a time-based
     * candidate to TerminalQueuePolicy. The receipt is appended to the queue with no duplicate
     * check, then inserted or replaced in the terminal history. The queue and history are written
     * in two separate applies.
     */
    void appendQueuedReceipt(JSONObject objReceipt) {
        ensureReceiptQueueBatchID("batch-android-nfc-" + System.currentTimeMillis());
        JSONArray arrQueue = getReceiptQueue();
        arrQueue.put(objReceipt);
        objPrefs.edit().putString(STR_PREF_RECEIPT_QUEUE, arrQueue.toString()).apply();
        upsertTerminalReceipt(objReceipt);
    }

    void setPendingPosOrder(JSONObject objOrder) {
        // A null or empty order removes the stored entry, so getPendingPosOrder then returns null.
        SharedPreferences.Editor objEditor = objPrefs.edit();
        if (objOrder == null || objOrder.length() == 0) {
            objEditor.remove(STR_PREF_PENDING_POS_ORDER_JSON);
        } else {
            objEditor.putString(STR_PREF_PENDING_POS_ORDER_JSON, objOrder.toString());
        }
        objEditor.apply();
    }

    /**
     * Returns null when the stored value is blank or unparsable, so callers only need to check for
     * null.
     */
    JSONObject getPendingPosOrder() {
        String strOrderJSON = objPrefs.getString(STR_PREF_PENDING_POS_ORDER_JSON, "");
        if (strOrderJSON == null || strOrderJSON.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(strOrderJSON);
        } catch (Exception objError) {
            return null;
        }
    }

    /**
     * Adds the order to the given receipt in place, and only when both exist and the order has a
     * non-empty arrItems array. The pending order stays stored until clearPendingPosOrder or
     * clearReceiptQueue removes it.
     */
    void attachPendingPosOrder(JSONObject objReceipt) {
        JSONObject objOrder = getPendingPosOrder();
        if (objReceipt == null || objOrder == null) {
            return;
        }
        JSONArray arrItems = objOrder.optJSONArray("arrItems");
        if (arrItems == null || arrItems.length() == 0) {
            return;
        }
        try {
            objReceipt.put("objPosOrder", objOrder);
        } catch (Exception objError) {
            throw new IllegalStateException("pending POS order could not be attached", objError);
        }
    }

    void clearPendingPosOrder() {
        objPrefs.edit().remove(STR_PREF_PENDING_POS_ORDER_JSON).apply();
    }

    JSONArray getTerminalReceiptHistory() {
        try {
            return new JSONArray(objPrefs.getString(STR_PREF_TERMINAL_RECEIPT_HISTORY, "[]"));
        } catch (Exception objError) {
            return new JSONArray();
        }
    }

    /**
     * Replaces the first history entry with the same non-empty payment ID, or appends the receipt
     * when there is none. A receipt with an empty payment ID is always appended. For example,
     * storing payment p1 twice leaves a single p1 entry holding the second version.
     */
    void upsertTerminalReceipt(JSONObject objReceipt) {
        JSONArray arrHistory = getTerminalReceiptHistory();
        String strPaymentID = objReceipt.optString("strPaymentID", "");
        for (int intIndex = 0; intIndex < arrHistory.length(); intIndex++) {
            JSONObject objExisting = arrHistory.optJSONObject(intIndex);
            if (objExisting == null || strPaymentID.isEmpty() || !strPaymentID.equals(objExisting.optString("strPaymentID", ""))) {
                continue;
            }
            try {
                arrHistory.put(intIndex, objReceipt);
            } catch (Exception objError) {
                throw new IllegalStateException("terminal receipt history could not be updated", objError);
            }
            objPrefs.edit().putString(STR_PREF_TERMINAL_RECEIPT_HISTORY, arrHistory.toString()).apply();
            return;
        }
        arrHistory.put(objReceipt);
        objPrefs.edit().putString(STR_PREF_TERMINAL_RECEIPT_HISTORY, arrHistory.toString()).apply();
    }

    String getReceiptQueueBatchID() {
        return objPrefs.getString(STR_PREF_RECEIPT_QUEUE_BATCH_ID, "");
    }

    /**
     * TerminalQueuePolicy decides between the stored ID and the candidate. The result is written
     * only when it is non-empty and differs from the stored ID, and it is returned either way,
     * possibly as an empty string.
     */
    String ensureReceiptQueueBatchID(String strBatchID) {
        String strSelectedBatchID = TerminalQueuePolicy.chooseBatchID(getReceiptQueueBatchID(), strBatchID);
        if (!strSelectedBatchID.isEmpty() && !strSelectedBatchID.equals(getReceiptQueueBatchID())) {
            objPrefs.edit().putString(STR_PREF_RECEIPT_QUEUE_BATCH_ID, strSelectedBatchID).apply();
        }
        return strSelectedBatchID;
    }

    boolean isQueueSyncStarted() {
        return objPrefs.getBoolean(STR_PREF_QUEUE_SYNC_STARTED, false);
    }

    void setQueueSyncStarted(boolean bolQueueSyncStarted) {
        objPrefs.edit().putBoolean(STR_PREF_QUEUE_SYNC_STARTED, bolQueueSyncStarted).apply();
    }

    boolean isGuestAckOpen() {
        return objPrefs.getBoolean(STR_PREF_GUEST_ACK_OPEN, false);
    }

    void setGuestAckOpen(boolean bolGuestAckOpen) {
        objPrefs.edit().putBoolean(STR_PREF_GUEST_ACK_OPEN, bolGuestAckOpen).apply();
    }

    String getLastSyncTimestamp() {
        // The terminal last sync time uses a literal key, so neither clearReceiptQueue nor
        // resetGuestWallet removes it.
        return objPrefs.getString("timeStampLastSync", "");
    }

    void setLastSyncTimestamp(String timeStampLastSync) {
        objPrefs.edit().putString("timeStampLastSync", timeStampLastSync).apply();
    }

    /**
     * Removes the queue, its batch ID, both flags, the pending POS order and the receipt ack
     * package in one apply. Terminal receipt history and the terminal challenge are kept.
     */
    void clearReceiptQueue() {
        objPrefs.edit()
                .remove(STR_PREF_RECEIPT_QUEUE)
                .remove(STR_PREF_RECEIPT_QUEUE_BATCH_ID)
                .remove(STR_PREF_QUEUE_SYNC_STARTED)
                .remove(STR_PREF_GUEST_ACK_OPEN)
                .remove(STR_PREF_PENDING_POS_ORDER_JSON)
                .remove(STR_PREF_TERMINAL_RECEIPT_ACK_PACKAGE_JSON)
                .apply();
    }

    String getTerminalChallengeJSON() {
        return objPrefs.getString(STR_PREF_TERMINAL_CHALLENGE_JSON, "");
    }

    String getTerminalChallengePackageJSON() {
        return objPrefs.getString(STR_PREF_TERMINAL_CHALLENGE_PACKAGE_JSON, "");
    }

    /**
     * Stores the package and its inner objTerminalChallenge object as a pair. When the package is
     * null or has no such object, both keys are removed, so this method never leaves one key set
     * without the other.
     */
    void setTerminalChallengePackage(JSONObject objChallengePackage) {
        JSONObject objChallenge = objChallengePackage == null ? null : objChallengePackage.optJSONObject("objTerminalChallenge");
        SharedPreferences.Editor objEditor = objPrefs.edit();
        if (objChallengePackage == null || objChallenge == null) {
            objEditor.remove(STR_PREF_TERMINAL_CHALLENGE_PACKAGE_JSON)
                    .remove(STR_PREF_TERMINAL_CHALLENGE_JSON);
        } else {
            objEditor.putString(STR_PREF_TERMINAL_CHALLENGE_PACKAGE_JSON, objChallengePackage.toString())
                    .putString(STR_PREF_TERMINAL_CHALLENGE_JSON, objChallenge.toString());
        }
        objEditor.apply();
    }

    String getTerminalReceiptAckPackageJSON() {
        return objPrefs.getString(STR_PREF_TERMINAL_RECEIPT_ACK_PACKAGE_JSON, "");
    }

    /**
     * A null package removes the stored ack package. Anything else is stored as its JSON text.
     */
    void setTerminalReceiptAckPackage(JSONObject objAckPackage) {
        SharedPreferences.Editor objEditor = objPrefs.edit();
        if (objAckPackage == null) {
            objEditor.remove(STR_PREF_TERMINAL_RECEIPT_ACK_PACKAGE_JSON);
        } else {
            objEditor.putString(STR_PREF_TERMINAL_RECEIPT_ACK_PACKAGE_JSON, objAckPackage.toString());
        }
        objEditor.apply();
    }

    int getQueueCount() {
        return getReceiptQueue().length();
    }

    /**
     * Counts a queued receipt as offline when its offline-accepted flag is true or its network
     * state is "offline" in any letter case. A receipt matching both tests is still counted once,
     * and non-object entries are skipped.
     */
    int getOfflineQueueCount() {
        JSONArray arrQueue = getReceiptQueue();
        int intOfflineCount = 0;
        for (int intIndex = 0; intIndex < arrQueue.length(); intIndex++) {
            JSONObject objReceipt = arrQueue.optJSONObject(intIndex);
            if (objReceipt == null) {
                continue;
            }
            if (objReceipt.optBoolean("bolTerminalAcceptedOffline", false)
                    || "offline".equalsIgnoreCase(objReceipt.optString("strTerminalNetworkState", ""))) {
                intOfflineCount++;
            }
        }
        return intOfflineCount;
    }

    int getQueueAmountCent() {
        return amountCent(getReceiptQueue());
    }

    JSONArray getCustomerReceiptHistory() {
        try {
            return new JSONArray(objPrefs.getString(STR_PREF_CUSTOMER_RECEIPT_HISTORY, "[]"));
        } catch (Exception objError) {
            return new JSONArray();
        }
    }

    /**
     * Same insert-or-replace rule as upsertTerminalReceipt, applied to the customer receipt
     * history.
     */
    void upsertCustomerReceipt(JSONObject objReceipt) {
        JSONArray arrHistory = getCustomerReceiptHistory();
        String strPaymentID = objReceipt.optString("strPaymentID", "");
        for (int intIndex = 0; intIndex < arrHistory.length(); intIndex++) {
            JSONObject objExisting = arrHistory.optJSONObject(intIndex);
            if (objExisting == null || strPaymentID.isEmpty() || !strPaymentID.equals(objExisting.optString("strPaymentID", ""))) {
                continue;
            }
            try {
                arrHistory.put(intIndex, objReceipt);
            } catch (Exception objError) {
                throw new IllegalStateException("customer receipt history could not be updated", objError);
            }
            objPrefs.edit().putString(STR_PREF_CUSTOMER_RECEIPT_HISTORY, arrHistory.toString()).apply();
            return;
        }
        arrHistory.put(objReceipt);
        objPrefs.edit().putString(STR_PREF_CUSTOMER_RECEIPT_HISTORY, arrHistory.toString()).apply();
    }

    JSONArray getCustomerMirrorQueue() {
        try {
            return new JSONArray(objPrefs.getString(STR_PREF_CUSTOMER_MIRROR_QUEUE, "[]"));
        } catch (Exception objError) {
            return new JSONArray();
        }
    }

    /**
     * Makes sure a batch ID exists first, even when the receipt turns out to be a duplicate, and
     * may create the install suffix through getTransferDeviceID. A receipt whose non-empty payment
     * ID is already queued leaves the queue unchanged. Receipts with an empty payment ID are
     * always appended.
     */
    void appendCustomerMirrorReceipt(JSONObject objReceipt) {
        ensureCustomerMirrorBatchID("customer-mirror-" + getTransferDeviceID() + "-" + System.currentTimeMillis());
        JSONArray arrQueue = getCustomerMirrorQueue();
        String strPaymentID = objReceipt.optString("strPaymentID", "");
        for (int intIndex = 0; intIndex < arrQueue.length(); intIndex++) {
            JSONObject objExisting = arrQueue.optJSONObject(intIndex);
            if (objExisting != null && !strPaymentID.isEmpty() && strPaymentID.equals(objExisting.optString("strPaymentID", ""))) {
                return;
            }
        }
        arrQueue.put(objReceipt);
        objPrefs.edit().putString(STR_PREF_CUSTOMER_MIRROR_QUEUE, arrQueue.toString()).apply();
    }

    int getCustomerMirrorQueueCount() {
        return getCustomerMirrorQueue().length();
    }

    String getCustomerMirrorBatchID() {
        return objPrefs.getString(STR_PREF_CUSTOMER_MIRROR_BATCH_ID, "");
    }

    /**
     * Keeps any stored ID and returns it, ignoring the candidate. Otherwise it stores the trimmed
     * candidate; a null or blank candidate returns an empty string and stores nothing. No policy
     * is involved, unlike the terminal batch ID.
     */
    String ensureCustomerMirrorBatchID(String strBatchID) {
        String strExisting = getCustomerMirrorBatchID();
        if (!strExisting.isEmpty()) {
            return strExisting;
        }
        String strCleanBatchID = strBatchID == null ? "" : strBatchID.trim();
        if (!strCleanBatchID.isEmpty()) {
            objPrefs.edit().putString(STR_PREF_CUSTOMER_MIRROR_BATCH_ID, strCleanBatchID).apply();
        }
        return strCleanBatchID;
    }

    boolean isCustomerMirrorSyncStarted() {
        return objPrefs.getBoolean(STR_PREF_CUSTOMER_MIRROR_SYNC_STARTED, false);
    }

    void setCustomerMirrorSyncStarted(boolean bolStarted) {
        objPrefs.edit().putBoolean(STR_PREF_CUSTOMER_MIRROR_SYNC_STARTED, bolStarted).apply();
    }

    String getCustomerMirrorLastSyncTimestamp() {
        return objPrefs.getString(STR_PREF_CUSTOMER_MIRROR_LAST_SYNC, "");
    }

    void setCustomerMirrorLastSyncTimestamp(String timeStampLastSync) {
        // A null timestamp is stored as an empty string.
        objPrefs.edit().putString(STR_PREF_CUSTOMER_MIRROR_LAST_SYNC, timeStampLastSync == null ? "" : timeStampLastSync).apply();
    }

    /**
     * Clears the queue, its batch ID and the sync-started flag. The customer last sync time and
     * the receipt history stay.
     */
    void clearCustomerMirrorQueue() {
        objPrefs.edit()
                .remove(STR_PREF_CUSTOMER_MIRROR_QUEUE)
                .remove(STR_PREF_CUSTOMER_MIRROR_BATCH_ID)
                .remove(STR_PREF_CUSTOMER_MIRROR_SYNC_STARTED)
                .apply();
    }

    int getCustomerReceiptCount() {
        return getCustomerReceiptHistory().length();
    }

    int getCustomerReceiptAmountCent() {
        return amountCent(getCustomerReceiptHistory());
    }

    /**
     * Removes every guest wallet key in one apply. The PIN, the server key, the terminal data and
     * the install suffix are kept.
     */
    void resetGuestWallet() {
        SharedPreferences.Editor objEditor = objPrefs.edit();
        for (String strKey : ARR_GUEST_WALLET_RESET_KEYS) {
            objEditor.remove(strKey);
        }
        objEditor.apply();
    }

    /**
     * A null or blank value falls back to the default URL. Otherwise the value is trimmed and
     * every trailing slash is removed, so "abc///" becomes "abc".
     */
    private static String trimSlash(String strValue) {
        if (strValue == null || strValue.trim().isEmpty()) {
            return STR_DEFAULT_BASE_URL;
        }
        String strTrimmed = strValue.trim();
        while (strTrimmed.endsWith("/")) {
            strTrimmed = strTrimmed.substring(0, strTrimmed.length() - 1);
        }
        return strTrimmed;
    }

    /**
     * Trims first, then turns any inner line breaks into spaces, so the stored text is on one
     * line. Anything beyond 240 characters is cut off. For example, a 300-character message keeps
     * only its first 240 characters.
     */
    private static String trimmedDiagnostic(String strValue) {
        if (strValue == null || strValue.trim().isEmpty()) {
            return "";
        }
        String strTrimmed = strValue.trim().replace('\n', ' ').replace('\r', ' ');
        if (strTrimmed.length() <= 240) {
            return strTrimmed;
        }
        return strTrimmed.substring(0, 240);
    }

    /**
     * Adds up intAmountCent over the JSON objects in the array, counting a missing amount as 0 and
     * skipping entries that are not objects. The sum is a plain int.
     */
    private static int amountCent(JSONArray arrReceipts) {
        int intAmountCent = 0;
        for (int intIndex = 0; intIndex < arrReceipts.length(); intIndex++) {
            JSONObject objReceipt = arrReceipts.optJSONObject(intIndex);
            if (objReceipt == null) {
                continue;
            }
            intAmountCent += objReceipt.optInt("intAmountCent", 0);
        }
        return intAmountCent;
    }

    /**
     * 16 SecureRandom bytes, encoded with Base64Url so the salt can be stored as a string.
     */
    private static String randomSalt() {
        byte[] binSalt = new byte[16];
        new SecureRandom().nextBytes(binSalt);
        return Base64Url.encode(binSalt);
    }

    /**
     * SHA-256 over the UTF-8 bytes of salt, a colon and the PIN, encoded with Base64Url. The same
     * salt and PIN always give the same string, which unlockTerminal relies on when it compares
     * hashes. Any failure is rethrown as IllegalStateException.
     */
    private static String hashPIN(String strSalt, String strPIN) {
        try {
            MessageDigest objDigest = MessageDigest.getInstance("SHA-256");
            byte[] binDigest = objDigest.digest((strSalt + ":" + strPIN).getBytes(StandardCharsets.UTF_8));
            return Base64Url.encode(binDigest);
        } catch (Exception objError) {
            throw new IllegalStateException("operator PIN could not be hashed", objError);
        }
    }
}
