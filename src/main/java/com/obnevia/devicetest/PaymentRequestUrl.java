package com.obnevia.devicetest;

import com.obnevia.wallet.Base64Url;
import com.obnevia.wallet.ObneViaBinaryCodec;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PaymentRequestUrl {

    static final String STR_SCHEME = "obnevia";
    static final String STR_HOST = "pay";
    static final String STR_QUERY_REQUEST = "request";

    private PaymentRequestUrl() {
    }

    /**
     * Text form: the envelope's JSON string is UTF-8 encoded and then Base64Url-encoded. The
     * Base64Url alphabet needs no percent-escaping, so the value is appended to the URL as is.
     */
    static String fromChallengePackage(JSONObject objChallengePackage) throws Exception {
        JSONObject objEnvelope = envelopeForChallengePackage(objChallengePackage);
        String strRequest = Base64Url.encode(objEnvelope.toString().getBytes(StandardCharsets.UTF_8));
        return STR_SCHEME + "://" + STR_HOST + "?" + STR_QUERY_REQUEST + "=" + strRequest;
    }

    /**
     * Same URL shape as fromChallengePackage, but the envelope goes through ObneViaBinaryCodec
     * before Base64Url. challengePackageFromUrl reads both forms.
     */
    static String binaryFromChallengePackage(JSONObject objChallengePackage) throws Exception {
        JSONObject objEnvelope = envelopeForChallengePackage(objChallengePackage);
        String strRequest = Base64Url.encode(ObneViaBinaryCodec.encodeObject(objEnvelope));
        return STR_SCHEME + "://" + STR_HOST + "?" + STR_QUERY_REQUEST + "=" + strRequest;
    }

    /**
     * strType is the tag that challengePackageFromUrl checks on the way back; intVersion is
     * written here, but the parser does not read it.
     */
    private static JSONObject envelopeForChallengePackage(JSONObject objChallengePackage) throws Exception {
        JSONObject objEnvelope = new JSONObject();
        objEnvelope.put("intVersion", 1);
        objEnvelope.put("strType", "obnevia-terminal-challenge");
        objEnvelope.put("objTerminalChallengePackage", objChallengePackage);
        return objEnvelope;
    }

    static JSONObject challengePackageFromUrl(String strUrl) throws Exception {
        // A null input becomes an empty URI, whose scheme is null, so it fails the scheme check
        // below rather than throwing earlier. Malformed URI syntax makes URI.create throw
        // IllegalArgumentException.
        URI objUri = URI.create(strUrl == null ? "" : strUrl.trim());
        if (!STR_SCHEME.equalsIgnoreCase(objUri.getScheme()) || !STR_HOST.equalsIgnoreCase(objUri.getHost())) {
            throw new IllegalArgumentException("Kein obneVia Zahlungs-QR.");
        }
        // The raw query is used so that queryParameter URL-decodes the key and value exactly once.
        String strRequest = queryParameter(objUri.getRawQuery(), STR_QUERY_REQUEST);
        if (strRequest == null || strRequest.trim().isEmpty()) {
            throw new IllegalArgumentException("Zahlungs-QR enthält keine Anfrage.");
        }
        byte[] binRequest = Base64Url.decode(strRequest);
        JSONObject objEnvelope = envelopeFromRequestPayload(binRequest);
        if (!"obnevia-terminal-challenge".equals(objEnvelope.optString("strType", ""))) {
            throw new IllegalArgumentException("Zahlungs-QR ist ungültig.");
        }
        JSONObject objPackage = objEnvelope.optJSONObject("objTerminalChallengePackage");
        if (objPackage == null) {
            throw new IllegalArgumentException("Zahlungs-QR enthält keine Terminal-Challenge.");
        }
        return objPackage;
    }

    /**
     * UTF-8 JSON text is tried first, and any parse failure falls back to the binary codec. If the
     * codec also fails, its exception propagates to the caller.
     */
    private static JSONObject envelopeFromRequestPayload(byte[] binRequest) throws Exception {
        try {
            return new JSONObject(new String(binRequest, StandardCharsets.UTF_8));
        } catch (Exception objJSONError) {
            return ObneViaBinaryCodec.decodeObject(binRequest);
        }
    }

    /**
     * Splits on '&' and compares each URL-decoded key, returning the first match. A key with no
     * '=' yields an empty string rather than null. For example, "a=1&request=abc&request=x" yields
     * "abc".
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

    /**
     * URLDecoder also turns '+' into a space.
     */
    private static String urlDecode(String strValue) {
        return URLDecoder.decode(strValue == null ? "" : strValue, StandardCharsets.UTF_8);
    }
}
