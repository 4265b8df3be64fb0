// Stand-in for the payment backend, which can't be had here: a small working server for the
// contract in API.md. It keeps its state in memory, signs certificates with its own P-256 key
// through the app's own P256Keys, CanonicalJson and ProtocolPayloads, and checks what it is sent.
package com.obnevia.stubs;

import com.obnevia.wallet.Base64Url;
import com.obnevia.wallet.CanonicalJson;
import com.obnevia.wallet.OfflineTerminalValidator;
import com.obnevia.wallet.P256Keys;
import com.obnevia.wallet.ProtocolPayloads;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentBackendStub {

    private static final String STR_TENANT_ID = "tenant-demo";
    private static final String STR_EVENT_ID = "demo-festival";
    private static final String STR_CURRENCY = "EUR";
    private static final String STR_TERMINAL_GROUP_ID = "default";
    private static final int INT_MAX_PAYMENT_CENT = 5000;
    private static final int INT_MAX_OFFLINE_BUDGET_CENT = 20000;
    private static final Pattern PATTERN_ID_PATH = Pattern.compile("(/v1/events/|/v1/transfers/receive/)([^/]+)(.*)");

    private final HttpServer objServer;
    private final KeyPair objServerKeyPair;
    private final String strServerPublicKey;
    private final SecureRandom objRandom = new SecureRandom();
    // All state below is only touched inside synchronized (this).
    private final Map<String, JSONObject> objWallets = new HashMap<>();
    private final Set<String> arrAcceptedPaymentIDs = new HashSet<>();
    private final Map<String, JSONObject> objIntents = new HashMap<>();
    private final Set<String> arrUsedNonces = new HashSet<>();

    private PaymentBackendStub(int intPort) throws Exception {
        objServerKeyPair = P256Keys.generateSoftwareKeyPair();
        strServerPublicKey = P256Keys.exportUncompressedPublicKey(objServerKeyPair.getPublic());
        objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", intPort), 0);
        objServer.createContext("/", this::handle);
        objServer.start();
    }

    public static PaymentBackendStub start() throws Exception {
        return new PaymentBackendStub(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + objServer.getAddress().getPort();
    }

    public void stop() {
        objServer.stop(0);
    }

    // Optional argument: the port (default a free one). The server thread keeps the JVM running.
    public static void main(String[] args) throws Exception {
        int intPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println(new PaymentBackendStub(intPort).baseUrl());
    }

    private void handle(HttpExchange objExchange) throws IOException {
        int intStatus = 200;
        String strAnswer;
        try {
            String strMethod = objExchange.getRequestMethod();
            String strBody = new String(objExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject objBody = strBody.isEmpty() ? new JSONObject() : new JSONObject(strBody);
            synchronized (this) {
                strAnswer = route(strMethod, objExchange.getRequestURI().getPath(), objBody).toString();
            }
        } catch (Exception objError) {
            // Missing or mistyped fields surface as JSONException from getString / getInt: 400.
            intStatus = objError instanceof StubError ? ((StubError) objError).intStatus : objError instanceof JSONException ? 400 : 500;
            strAnswer = "{\"strError\":" + JSONObject.quote(String.valueOf(objError.getMessage())) + "}";
        }
        byte[] binAnswer = strAnswer.getBytes(StandardCharsets.UTF_8);
        objExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        objExchange.sendResponseHeaders(intStatus, binAnswer.length);
        try (OutputStream objOut = objExchange.getResponseBody()) {
            objOut.write(binAnswer);
        }
    }

    private JSONObject route(String strMethod, String strPath, JSONObject objBody) throws Exception {
        // The id segment of a path becomes "{id}", so the cases read like the API.md table.
        Matcher objMatcher = PATTERN_ID_PATH.matcher(strPath);
        boolean bolHasID = objMatcher.matches();
        String strID = bolHasID ? objMatcher.group(2) : "";
        String strRoute = strMethod + " " + (bolHasID ? objMatcher.group(1) + "{id}" + objMatcher.group(3) : strPath);
        return switch (strRoute) {
            case "GET /health" -> new JSONObject().put("strStatus", "ok").put("timeStampNow", Instant.now().toString());
            case "GET /v1/events/{id}/config" -> eventConfig(strID);
            case "POST /v1/wallets/reserve" -> reserveWallet(objBody);
            case "POST /v1/wallets/release" -> releaseWallet(objBody);
            case "POST /v1/terminals/certificate" -> terminalCertificate(objBody);
            case "POST /v1/terminals/receipts" -> terminalReceipts(objBody);
            case "POST /v1/transfers/receive" -> openIntent(objBody);
            case "GET /v1/transfers/receive/{id}" -> intentStatus(knownIntent(strID));
            case "POST /v1/transfers/receive/{id}/cancel" -> cancelIntent(knownIntent(strID));
            case "POST /v1/transfers/send" -> sendTransfer(objBody);
            default -> throw new StubError(404, "no such route: " + strMethod + " " + strPath);
        };
    }

    private JSONObject eventConfig(String strEventID) throws Exception {
        if (!STR_EVENT_ID.equals(strEventID)) {
            throw new StubError(404, "unknown event: " + strEventID);
        }
        return new JSONObject()
                .put("strTenantID", STR_TENANT_ID)
                .put("strEventID", STR_EVENT_ID)
                .put("strCurrency", STR_CURRENCY)
                .put("strServerPublicKey", strServerPublicKey)
                .put("intMaxPaymentCent", INT_MAX_PAYMENT_CENT)
                .put("intMaxOfflineBudgetCent", INT_MAX_OFFLINE_BUDGET_CENT)
                .put("arrRevocations", new JSONArray());
    }

    private JSONObject reserveWallet(JSONObject objBody) throws Exception {
        requireKnownEvent(objBody);
        if (!STR_CURRENCY.equals(objBody.getString("strCurrency"))) {
            throw new StubError(400, "currency must be " + STR_CURRENCY);
        }
        int intAmountCent = objBody.getInt("intAmountCent");
        if (intAmountCent <= 0 || intAmountCent > INT_MAX_OFFLINE_BUDGET_CENT) {
            throw new StubError(400, "intAmountCent must be between 1 and " + INT_MAX_OFFLINE_BUDGET_CENT);
        }
        String strDevicePublicKey = requireImportableKey(objBody.getString("strDevicePublicKey"));
        String strOfflineWalletID = "wallet-" + randomToken();

        JSONObject objCertificate = certificateBase()
                .put("arrAllowedTerminalGroupID", new JSONArray().put(STR_TERMINAL_GROUP_ID))
                .put("intAmountCent", intAmountCent)
                .put("strCustomerID", objBody.getString("strCustomerID"))
                .put("strDeviceID", objBody.getString("strDeviceID"))
                .put("strDevicePublicKey", strDevicePublicKey)
                .put("strOfflineWalletID", strOfflineWalletID);
        objCertificate.put("strServerSignature", P256Keys.signP1363(objServerKeyPair.getPrivate(),
                CanonicalJson.stringify(ProtocolPayloads.walletCertificatePayload(objCertificate))));
        objWallets.put(strOfflineWalletID, objCertificate);

        return new JSONObject()
                .put("strOfflineWalletID", strOfflineWalletID)
                .put("strCurrency", STR_CURRENCY)
                .put("intAmountCent", intAmountCent)
                .put("objWalletCertificate", objCertificate);
    }

    private JSONObject releaseWallet(JSONObject objBody) throws Exception {
        JSONObject objCertificate = objWallets.get(objBody.getString("strOfflineWalletID"));
        if (objCertificate == null) {
            throw new StubError(404, "unknown offline wallet");
        }
        JSONArray arrReceipts = objBody.optJSONArray("arrReceipts");
        Set<String> arrSeenPaymentIDs = new HashSet<>();
        int intSpentCent = 0;
        for (int intIndex = 0; arrReceipts != null && intIndex < arrReceipts.length(); intIndex++) {
            JSONObject objReceipt = arrReceipts.optJSONObject(intIndex);
            if (objReceipt != null && arrSeenPaymentIDs.add(objReceipt.optString("strPaymentID", ""))) {
                intSpentCent += Math.max(0, objReceipt.optInt("intAmountCent", 0));
            }
        }
        int intReservedCent = objCertificate.getInt("intAmountCent");
        return new JSONObject()
                .put("strStatus", "released")
                .put("intReservedCent", intReservedCent)
                .put("intSpentCent", intSpentCent)
                .put("intReleasedCent", Math.max(0, intReservedCent - intSpentCent));
    }

    private JSONObject terminalCertificate(JSONObject objBody) throws Exception {
        requireKnownEvent(objBody);
        JSONObject objCertificate = certificateBase()
                .put("strMerchantID", objBody.getString("strMerchantID"))
                .put("strTerminalID", objBody.getString("strTerminalID"))
                .put("strTerminalGroupID", objBody.getString("strTerminalGroupID"))
                .put("strTerminalPublicKey", requireImportableKey(objBody.getString("strTerminalPublicKey")));
        objCertificate.put("strServerSignature", P256Keys.signP1363(objServerKeyPair.getPrivate(),
                CanonicalJson.stringify(ProtocolPayloads.terminalCertificatePayload(objCertificate))));
        return new JSONObject().put("objTerminalCertificate", objCertificate);
    }

    private JSONObject terminalReceipts(JSONObject objBody) throws Exception {
        JSONArray arrReceipts = objBody.getJSONArray("arrReceipts");
        int intAccepted = 0;
        int intDuplicates = 0;
        int intRejected = 0;
        for (int intIndex = 0; intIndex < arrReceipts.length(); intIndex++) {
            JSONObject objReceipt = arrReceipts.optJSONObject(intIndex);
            if (objReceipt == null || !receiptSignaturesValid(objReceipt)) {
                intRejected++;
            } else if (arrAcceptedPaymentIDs.add(objReceipt.getString("strPaymentID"))) {
                intAccepted++;
            } else {
                intDuplicates++;
            }
        }
        return new JSONObject()
                .put("intAccepted", intAccepted)
                .put("intDuplicates", intDuplicates)
                .put("intRejected", intRejected);
    }

    private static boolean receiptSignaturesValid(JSONObject objReceipt) {
        try {
            OfflineTerminalValidator.verifyCustomerReceipt(objReceipt);
            return P256Keys.verifyP1363(
                    P256Keys.importUncompressedPublicKey(objReceipt.getString("strTerminalPublicKey")),
                    CanonicalJson.stringify(ProtocolPayloads.terminalReceiptPayload(objReceipt)),
                    objReceipt.getString("strTerminalSignature"));
        } catch (Exception objError) {
            return false;
        }
    }

    private JSONObject openIntent(JSONObject objBody) throws Exception {
        requireKnownEvent(objBody);
        JSONObject objIntent = new JSONObject()
                .put("strTransferIntentID", "intent-" + randomToken())
                .put("strClaimCode", randomToken())
                .put("strTenantID", STR_TENANT_ID)
                .put("strEventID", STR_EVENT_ID)
                .put("strRecipientCustomerID", objBody.getString("strRecipientCustomerID"))
                .put("strRecipientDeviceID", objBody.getString("strRecipientDeviceID"))
                .put("strStatus", "open");
        objIntents.put(objIntent.getString("strTransferIntentID"), objIntent);
        return objIntent;
    }

    private JSONObject intentStatus(JSONObject objIntent) throws Exception {
        JSONObject objAnswer = new JSONObject()
                .put("strTransferIntentID", objIntent.getString("strTransferIntentID"))
                .put("strStatus", objIntent.getString("strStatus"));
        if (objIntent.has("strTransferID")) {
            objAnswer.put("strTransferID", objIntent.getString("strTransferID"))
                    .put("intAmountCent", objIntent.getInt("intAmountCent"));
        }
        return objAnswer;
    }

    private JSONObject cancelIntent(JSONObject objIntent) throws Exception {
        if (!"open".equals(objIntent.getString("strStatus"))) {
            throw new StubError(409, "transfer intent is " + objIntent.getString("strStatus"));
        }
        objIntent.put("strStatus", "cancelled");
        return intentStatus(objIntent);
    }

    private JSONObject sendTransfer(JSONObject objBody) throws Exception {
        JSONObject objIntent = knownIntent(objBody.getString("strTransferIntentID"));
        if (!objIntent.getString("strClaimCode").equals(objBody.getString("strClaimCode"))) {
            throw new StubError(403, "wrong claim code");
        }
        String strNonce = objBody.getString("strNonce");
        if (!"open".equals(objIntent.getString("strStatus"))) {
            throw new StubError(409, "transfer intent is " + objIntent.getString("strStatus"));
        }
        if (arrUsedNonces.contains(strNonce)) {
            throw new StubError(409, "nonce already used");
        }
        int intAmountCent = objBody.getInt("intAmountCent");
        if (intAmountCent <= 0) {
            throw new StubError(400, "intAmountCent must be positive");
        }
        // The sender fields are required, though the stub keeps no sender balance.
        objBody.getString("strSenderCustomerID");
        objBody.getString("strSenderDeviceID");
        arrUsedNonces.add(strNonce);
        String strTransferID = "transfer-" + randomToken();
        objIntent.put("strStatus", "completed")
                .put("strTransferID", strTransferID)
                .put("intAmountCent", intAmountCent);
        return new JSONObject()
                .put("strTransferID", strTransferID)
                .put("intAmountCent", intAmountCent)
                .put("strStatus", "completed");
    }

    /**
     * The fields wallet and terminal certificates share: event, server key, limits and validity.
     */
    private JSONObject certificateBase() throws Exception {
        Instant timeStampIssue = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return new JSONObject()
                .put("intVersion", 1)
                .put("strCanonicalization", "JCS-RFC8785")
                .put("strSignatureAlg", "ES256")
                .put("strTenantID", STR_TENANT_ID)
                .put("strEventID", STR_EVENT_ID)
                .put("strCurrency", STR_CURRENCY)
                .put("strServerPublicKey", strServerPublicKey)
                .put("intMaxPaymentCent", INT_MAX_PAYMENT_CENT)
                .put("timeStampIssue", timeStampIssue.toString())
                .put("timeStampExpire", timeStampIssue.plus(Duration.ofHours(24)).toString());
    }

    private static void requireKnownEvent(JSONObject objBody) throws Exception {
        if (!STR_TENANT_ID.equals(objBody.getString("strTenantID")) || !STR_EVENT_ID.equals(objBody.getString("strEventID"))) {
            throw new StubError(400, "unknown tenant or event");
        }
    }

    private static String requireImportableKey(String strPublicKey) {
        try {
            P256Keys.importUncompressedPublicKey(strPublicKey);
            return strPublicKey;
        } catch (Exception objError) {
            throw new StubError(400, "public key is not an uncompressed P-256 key");
        }
    }

    private JSONObject knownIntent(String strTransferIntentID) {
        JSONObject objIntent = objIntents.get(strTransferIntentID);
        if (objIntent == null) {
            throw new StubError(404, "unknown transfer intent");
        }
        return objIntent;
    }

    private String randomToken() {
        byte[] binToken = new byte[16];
        objRandom.nextBytes(binToken);
        return Base64Url.encode(binToken);
    }

    /**
     * Ends a request with a non-2xx status and {"strError": message}.
     */
    private static final class StubError extends RuntimeException {
        final int intStatus;

        StubError(int intStatus, String strMessage) {
            super(strMessage);
            this.intStatus = intStatus;
        }
    }
}
