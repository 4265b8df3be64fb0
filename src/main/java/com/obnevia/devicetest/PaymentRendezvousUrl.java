package com.obnevia.devicetest;

import com.obnevia.wallet.Base64Url;
import com.obnevia.wallet.ObneViaBinaryCodec;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;

final class PaymentRendezvousUrl {
    static final String STR_SCHEME = "obnevia";
    static final String STR_HOST = "pay";
    static final String STR_MODE_QR_BLE = "qb";

    private PaymentRendezvousUrl() {
    }

    static String fromBleChallengePackage(JSONObject objChallengePackage) throws Exception {
        JSONObject objBleSession = objChallengePackage.getJSONObject("objBleSession");
        JSONObject objChallenge = objChallengePackage.getJSONObject("objTerminalChallenge");
        String strSessionID = objBleSession.getString("strBleSessionID");
        // The prefix is dropped here and added back by requestFromUrl, so "ble_abc" travels as
        // s=abc and comes back as "ble_abc".
        String strQrSessionID = strSessionID.startsWith("ble_")
                ? strSessionID.substring("ble_".length())
                : strSessionID;
        // Currency defaults to EUR when the challenge lacks it; the amount and the expiry are
        // required and throw when absent.
        String strCurrency = objChallenge.optString("strCurrency", "EUR");
        Instant timeExpire = Instant.parse(objBleSession.getString("timeStampExpire"));

        return STR_SCHEME + "://" + STR_HOST
                + "?v=2"
                + "&m=" + urlEncode(STR_MODE_QR_BLE)
                + "&s=" + urlEncode(strQrSessionID)
                + "&a=" + objChallenge.getInt("intAmountCent")
                + "&c=" + urlEncode(strCurrency)
                + "&x=" + timeExpire.getEpochSecond()
                + "&h=" + urlEncode(challengeHash(objChallengePackage));
    }

    static Request requestFromUrl(String strUrl, Instant timeNow) {
        // A null URL becomes an empty URI, which has no scheme and fails the check below.
        // Malformed text makes URI.create throw IllegalArgumentException.
        URI objUri = URI.create(strUrl == null
                ? ""
                : strUrl.trim());
        // Scheme and host are compared case-insensitively.
        if (!STR_SCHEME.equalsIgnoreCase(objUri.getScheme())
                || !STR_HOST.equalsIgnoreCase(objUri.getHost())) {
            throw new IllegalArgumentException("Kein obneVia Zahlungs-QR.");
        }
        // Each lookup rescans the raw query, and for a repeated key the first occurrence wins.
        String strVersion = requireQuery(objUri.getRawQuery(), "v");
        String strMode = requireQuery(objUri.getRawQuery(), "m");
        if (!"2".equals(strVersion) || !STR_MODE_QR_BLE.equals(strMode)) {
            throw new IllegalArgumentException("Kein QR & BLE Rendezvous.");
        }
        String strSessionID = requireQuery(objUri.getRawQuery(), "s");
        // Amount and expiry must parse as numbers, or a NumberFormatException (an
        // IllegalArgumentException) is thrown; the amount's range is not checked.
        int intAmountCent = Integer.parseInt(requireQuery(objUri.getRawQuery(), "a"));
        String strCurrency = requireQuery(objUri.getRawQuery(), "c");
        Instant timeExpire = Instant.ofEpochSecond(
                Long.parseLong(requireQuery(objUri.getRawQuery(), "x")));
        // A null time falls back to the system clock.
        Instant timeSafeNow = timeNow == null
                ? Instant.now()
                : timeNow;
        // An expiry equal to the current instant counts as expired.
        if (!timeExpire.isAfter(timeSafeNow)) {
            throw new IllegalArgumentException("QR & BLE Rendezvous ist abgelaufen.");
        }
        String strChallengeHash = requireQuery(objUri.getRawQuery(), "h");
        // An id that already starts with ble_ is kept as is, so both s=abc and s=ble_abc give
        // "ble_abc".
        return new Request(
                strSessionID.startsWith("ble_")
                        ? strSessionID
                        : "ble_" + strSessionID,
                intAmountCent,
                strCurrency,
                timeExpire,
                strChallengeHash);
    }

    /**
     * Hashes the package's ObneViaBinaryCodec encoding with SHA-256, keeps the first 16 bytes and
     * encodes them with Base64Url. Both sides must produce the same binary encoding for the hashes
     * to match.
     */
    static String challengeHash(JSONObject objChallengePackage) throws Exception {
        byte[] binBinary = ObneViaBinaryCodec.encodeObject(objChallengePackage);
        byte[] binDigest = MessageDigest.getInstance("SHA-256").digest(binBinary);
        return Base64Url.encode(Arrays.copyOf(binDigest, 16));
    }

    /**
     * Blank or whitespace-only values count as missing, and the message names the key.
     */
    private static String requireQuery(String strRawQuery, String strKey) {
        String strValue = queryParameter(strRawQuery, strKey);
        if (strValue == null || strValue.trim().isEmpty()) {
            throw new IllegalArgumentException("QR & BLE Feld fehlt: " + strKey);
        }
        return strValue;
    }

    /**
     * Keys and values are URL-decoded before use. A part with no '=' yields an empty value, which
     * requireQuery treats as missing; no match returns null.
     */
    private static String queryParameter(String strRawQuery, String strKey) {
        if (strRawQuery == null || strRawQuery.trim().isEmpty()) {
            return null;
        }
        String[] arrParts = strRawQuery.split("&");
        for (String strPart : arrParts) {
            int intEquals = strPart.indexOf('=');
            String strCandidateKey = intEquals >= 0
                    ? strPart.substring(0, intEquals)
                    : strPart;
            if (strKey.equals(urlDecode(strCandidateKey))) {
                return intEquals >= 0
                        ? urlDecode(strPart.substring(intEquals + 1))
                        : "";
            }
        }
        return null;
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+', and urlDecode turns it back into a
     * space.
     */
    private static String urlEncode(String strValue) {
        return URLEncoder.encode(strValue == null ? "" : strValue, StandardCharsets.UTF_8);
    }

    private static String urlDecode(String strValue) {
        return URLDecoder.decode(strValue == null ? "" : strValue, StandardCharsets.UTF_8);
    }

    /**
     * Holds the validated fields of a scanned rendezvous; requestFromUrl always gives the session
     * id the ble_ prefix.
     */
    static final class Request {
        final String strBleSessionID;
        final int intAmountCent;
        final String strCurrency;
        final Instant timeExpire;
        final String strChallengeHash;

        Request(
                String strBleSessionID,
                int intAmountCent,
                String strCurrency,
                Instant timeExpire,
                String strChallengeHash
        ) {
            this.strBleSessionID = strBleSessionID;
            this.intAmountCent = intAmountCent;
            this.strCurrency = strCurrency;
            this.timeExpire = timeExpire;
            this.strChallengeHash = strChallengeHash;
        }
    }
}
