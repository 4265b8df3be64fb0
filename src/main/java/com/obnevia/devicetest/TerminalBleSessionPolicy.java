/*
 * Creates and evaluates BLE payment session metadata. newSession produces a JSON object with a
 * random session ID, fixed GATT service and characteristic UUIDs, proximity thresholds taken from
 * BleProximityPolicy, and an ISO-8601 expiry. isExpired reads that expiry back through the same
 * timeStampExpire key and Instant format. acceptsFinalTransport separately decides which final
 * transport each payment start mode allows.
 */
package com.obnevia.devicetest;

import com.obnevia.wallet.Base64Url;

import java.security.SecureRandom;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

final class TerminalBleSessionPolicy {

    static final String STR_SERVICE_UUID = "7b7a0001-7061-794d-6569-737465720001";
    static final String STR_CHALLENGE_CHARACTERISTIC_UUID = "7b7a0004-7061-794d-6569-737465720001";
    static final String STR_RECEIPT_WRITE_CHARACTERISTIC_UUID = "7b7a0002-7061-794d-6569-737465720001";
    static final String STR_ACK_CHARACTERISTIC_UUID = "7b7a0003-7061-794d-6569-737465720001";
    /**
     * Lifetime added to the creation time to form timeStampExpire.
     */
    static final int INT_DEFAULT_SESSION_TTL_SECONDS = 90;

    private TerminalBleSessionPolicy() {
    }

    static JSONObject newSession(Instant timeNow) {
        // A null time falls back to the system clock, which keeps the method usable without an
        // injected clock.
        Instant timeSafeNow = timeNow == null ? Instant.now() : timeNow;
        JSONObject objSession = new JSONObject();
        putValue(objSession, "intVersion", 1);
        putValue(objSession, "strBleSessionID", randomSessionID());
        putValue(objSession, "strBleServiceUUID", STR_SERVICE_UUID);
        putValue(objSession, "strChallengeCharacteristicUUID", STR_CHALLENGE_CHARACTERISTIC_UUID);
        putValue(objSession, "strReceiptWriteCharacteristicUUID", STR_RECEIPT_WRITE_CHARACTERISTIC_UUID);
        putValue(objSession, "strAckCharacteristicUUID", STR_ACK_CHARACTERISTIC_UUID);
        putValue(objSession, "intReadyRssiThresholdDBm", BleProximityPolicy.INT_DEFAULT_READY_RSSI_THRESHOLD_DBM);
        putValue(objSession, "intReadyStableMillis", BleProximityPolicy.INT_DEFAULT_READY_STABLE_MS);
        // For example, a timeNow of 12:00:00Z gives an expiry of "12:01:30Z".
        putValue(objSession, "timeStampExpire", timeSafeNow.plusSeconds(INT_DEFAULT_SESSION_TTL_SECONDS).toString());
        return objSession;
    }

    /**
     * A null session, a missing key or an unparsable timestamp all count as expired. Because
     * isBefore is strict, a session whose expiry equals timeNow is still valid.
     */
    static boolean isExpired(JSONObject objSession, Instant timeNow) {
        if (objSession == null) {
            return true;
        }
        try {
            Instant timeExpire = Instant.parse(objSession.getString("timeStampExpire"));
            Instant timeSafeNow = timeNow == null ? Instant.now() : timeNow;
            return timeExpire.isBefore(timeSafeNow);
        } catch (Exception objError) {
            return true;
        }
    }

    /**
     * The transport is trimmed and lowercased, and null becomes empty. The QR-and-BLE mode accepts
     * only BLE GATT. The two tap modes accept an empty transport, the private-AID APDU transport
     * or "customer-reader-terminal-hce". Any other mode accepts nothing.
     */
    static boolean acceptsFinalTransport(String strPaymentStartMode, String strFinalTransport) {
        String strMode = DeviceStore.normalizePaymentStartMode(strPaymentStartMode);
        String strTransport = strFinalTransport == null ? "" : strFinalTransport.trim().toLowerCase();
        if (DeviceStore.STR_PAYMENT_START_MODE_QR_BLE.equals(strMode)) {
            return DeviceStore.STR_FINAL_TRANSPORT_BLE_GATT.equals(strTransport);
        }
        if (DeviceStore.STR_PAYMENT_START_MODE_QR_TAP.equals(strMode)
                || DeviceStore.STR_PAYMENT_START_MODE_DOUBLE_TAP.equals(strMode)) {
            return strTransport.isEmpty()
                    || DeviceStore.STR_FINAL_TRANSPORT_PRIVATE_AID_APDU.equals(strTransport)
                    || "customer-reader-terminal-hce".equals(strTransport);
        }
        return false;
    }

    /**
     * 12 random bytes encode to exactly 16 Base64Url characters, giving IDs such as "ble_"
     * followed by 16 characters.
     */
    private static String randomSessionID() {
        byte[] binRandom = new byte[12];
        new SecureRandom().nextBytes(binRandom);
        return "ble_" + Base64Url.encode(binRandom);
    }

    /**
     * Converts the checked JSONException into an unchecked exception, so newSession needs no
     * throws clause.
     */
    private static void putValue(JSONObject objTarget, String strKey, Object objValue) {
        try {
            objTarget.put(strKey, objValue);
        } catch (JSONException objError) {
            throw new IllegalStateException("Could not build BLE session metadata", objError);
        }
    }
}
