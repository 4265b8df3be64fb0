package com.obnevia.devicetest;

import com.obnevia.wallet.Base64Url;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

final class TransferRequestUrl {

    static final String STR_SCHEME = "obnevia";
    static final String STR_HOST = "transfer";
    static final String STR_QUERY_REQUEST = "request";
    /**
     * How long a generated QR stays acceptable to requestFromUrl.
     */
    static final long LNG_QR_VALIDITY_SECONDS = 20L;

    private TransferRequestUrl() {
    }

    /**
     * timeNow must be non-null. Any missing intent field makes getString throw JSONException. For
     * example, a timeNow of 10:00:00Z gives an expiry of "10:00:20Z".
     */
    static String fromReceiveIntent(JSONObject objIntent, Instant timeNow) throws Exception {
        Instant timeExpire = timeNow.plusSeconds(LNG_QR_VALIDITY_SECONDS);
        JSONObject objEnvelope = new JSONObject();
        objEnvelope.put("intVersion", 1);
        objEnvelope.put("strType", "obnevia-transfer-receive");
        objEnvelope.put("strTransferIntentID", objIntent.getString("strTransferIntentID"));
        objEnvelope.put("strClaimCode", objIntent.getString("strClaimCode"));
        objEnvelope.put("strTenantID", objIntent.getString("strTenantID"));
        objEnvelope.put("strEventID", objIntent.getString("strEventID"));
        objEnvelope.put("strRecipientCustomerID", objIntent.getString("strRecipientCustomerID"));
        objEnvelope.put("strRecipientDeviceID", objIntent.getString("strRecipientDeviceID"));
        objEnvelope.put("timeStampQRExpire", timeExpire.toString());
        // A fresh random UUID per call means two QR codes for the same intent never carry the same
        // envelope.
        objEnvelope.put("strNonce", "transferqr_" + UUID.randomUUID());
        String strRequest = Base64Url.encode(objEnvelope.toString().getBytes(StandardCharsets.UTF_8));
        return STR_SCHEME + "://" + STR_HOST + "?" + STR_QUERY_REQUEST + "=" + strRequest;
    }

    /**
     * Only the JSON text form is read here. Base64 and JSON parse errors propagate as exceptions.
     */
    static JSONObject requestFromUrl(String strUrl, Instant timeNow) throws Exception {
        URI objUri = URI.create(strUrl == null ? "" : strUrl.trim());
        if (!STR_SCHEME.equalsIgnoreCase(objUri.getScheme()) || !STR_HOST.equalsIgnoreCase(objUri.getHost())) {
            throw new IllegalArgumentException("Kein obneVia Transfer-QR.");
        }
        String strRequest = queryParameter(objUri.getRawQuery(), STR_QUERY_REQUEST);
        if (strRequest == null || strRequest.trim().isEmpty()) {
            throw new IllegalArgumentException("Transfer-QR enthält keine Anfrage.");
        }
        JSONObject objEnvelope = new JSONObject(new String(Base64Url.decode(strRequest), StandardCharsets.UTF_8));
        if (!"obnevia-transfer-receive".equals(objEnvelope.optString("strType", ""))) {
            throw new IllegalArgumentException("Transfer-QR ist ungültig.");
        }
        // A missing timestamp throws JSONException. Because isBefore is strict, a QR scanned
        // exactly at its expiry is still accepted.
        Instant timeExpire = Instant.parse(objEnvelope.getString("timeStampQRExpire"));
        if (timeExpire.isBefore(timeNow)) {
            throw new IllegalArgumentException("Transfer-QR ist abgelaufen. Bitte neu scannen.");
        }
        return objEnvelope;
    }

    /**
     * Uses the same rules as PaymentRequestUrl: '&'-separated pairs with URL-decoded keys, the
     * first match wins, and a bare key yields an empty string.
     */
    private static String queryParameter(String strRawQuery, String strKey) {
        if (strRawQuery == null || strRawQuery.trim().isEmpty()) {
            return null;
        }
        for (String strPart : strRawQuery.split("&")) {
            int intEquals = strPart.indexOf('=');
            String strCandidateKey = intEquals >= 0 ? strPart.substring(0, intEquals) : strPart;
            if (strKey.equals(urlDecode(strCandidateKey))) {
                return intEquals >= 0 ? urlDecode(strPart.substring(intEquals + 1)) : "";
            }
        }
        return null;
    }

    private static String urlDecode(String strValue) {
        return URLDecoder.decode(strValue == null ? "" : strValue, StandardCharsets.UTF_8);
    }
}
