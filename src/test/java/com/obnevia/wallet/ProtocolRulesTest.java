/*
 * Unit tests of the wallet protocol rules with no Android runtime: canonical JSON, the binary
 * codec, APDU chunking, P-256 signatures and key import, and the offline terminal validator. Each
 * test instance gets fresh server, customer and terminal key pairs. certificate(), challenge() and
 * receipt() build one consistent signed set at a fixed time, and each rejection case changes one
 * field or argument of that set to reach one validator message.
 */
package com.obnevia.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ProtocolRulesTest {
    /**
     * A fixed clock keeps issue, expiry and payment times repeatable; the certificate expires one
     * hour after it.
     */
    private final Instant timeNow = Instant.parse("2026-12-17T12:00:00Z");
    private final KeyPair objServerKey;
    private final KeyPair objCustomerKey;
    private final KeyPair objTerminalKey;

    /**
     * JUnit builds a new instance for each test, so keys generated here are never shared between
     * tests.
     */
    public ProtocolRulesTest() throws Exception {
        objServerKey = P256Keys.generateSoftwareKeyPair();
        objCustomerKey = P256Keys.generateSoftwareKeyPair();
        objTerminalKey = P256Keys.generateSoftwareKeyPair();
    }

    @Test
    public void canonicalJsonSortsKeysAndAllowsOnlyIntegers() throws Exception {
        // Keys sort by code point, so the uppercase C comes before a and b; a non-integer number
        // is refused.
        JSONObject objValue = new JSONObject().put("b", 1).put("a", new JSONArray().put("x").put(true)).put("C", JSONObject.NULL);
        assertEquals("{\"C\":null,\"a\":[\"x\",true],\"b\":1}", CanonicalJson.stringify(objValue));
        assertThrows(IllegalArgumentException.class, () -> CanonicalJson.stringify(new JSONObject().put("f", 1.5)));
    }

    @Test
    public void binaryCodecRoundTripsAndRejectsTrailingDataAndUnknownKeys() throws Exception {
        // The round trip is compared through canonical JSON so key order does not matter; the
        // value mixes a non-ASCII string, a negative number and a null.
        JSONObject objValue = new JSONObject().put("intAmountCent", 1250).put("strOther", "ä").put("arrItems", new JSONArray().put(-3).put(JSONObject.NULL));
        byte[] binEncoded = ObneViaBinaryCodec.encodeObject(objValue);
        assertEquals(CanonicalJson.stringify(objValue), CanonicalJson.stringify(ObneViaBinaryCodec.decodeObject(binEncoded)));
        // Appending one zero byte after a valid encoding must fail with the trailing-data message.
        byte[] binTrailing = java.util.Arrays.copyOf(binEncoded, binEncoded.length + 1);
        assertEquals("binary payload has trailing data",
                assertThrows(IllegalArgumentException.class, () -> ObneViaBinaryCodec.decodeObject(binTrailing)).getMessage());
        // magic, object type 5, one key, key code 2 * 999 (varint 0xCE 0x0F), null value
        byte[] binUnknownKey = {'P', 'M', 'B', '1', 5, 1, (byte) 0xCE, 0x0F, 0};
        assertEquals("unknown binary object key id",
                assertThrows(IllegalArgumentException.class, () -> ObneViaBinaryCodec.decodeObject(binUnknownKey)).getMessage());
    }

    @Test
    public void apduChunksAt180RecognisesSelectAndRejectsLcMismatch() {
        // 361 bytes at 180 per chunk give 180, 180 and 1, so three commands; P1 carries the chunk
        // index, 2 on the last one, and only that one is flagged as last.
        byte[][] arrCommands = ObneViaApdu.commandChunks(ObneViaApdu.INS_PUT_CHALLENGE, new byte[361]);
        assertEquals(3, arrCommands.length);
        assertEquals(180, ObneViaApdu.data(arrCommands[1]).length);
        assertEquals(1, ObneViaApdu.data(arrCommands[2]).length);
        assertFalse(ObneViaApdu.isLast(arrCommands[1]));
        assertTrue(ObneViaApdu.isLast(arrCommands[2]));
        assertEquals(2, ObneViaApdu.p1(arrCommands[2]));
        assertTrue(ObneViaApdu.isSelectAid(ObneViaApdu.selectAidApdu()));
        // Changing one byte of the AID in the select command means it is no longer recognised.
        byte[] binOtherAid = ObneViaApdu.selectAidApdu();
        binOtherAid[6] = 0;
        assertFalse(ObneViaApdu.isSelectAid(binOtherAid));
        // Lc claims 4 data bytes but only 2 follow, so data() throws.
        byte[] binShort = {(byte) 0x80, 0x10, 0, 1, 4, 1, 2};
        assertThrows(IllegalArgumentException.class, () -> ObneViaApdu.data(binShort));
    }

    @Test
    public void p256SignaturesRoundTripAndOnlyUncompressedKeysImport() throws Exception {
        // A P1363 signature is r and s side by side, 32 bytes each for P-256, so it decodes to 64
        // bytes.
        String strSignature = P256Keys.signP1363(objCustomerKey.getPrivate(), "payload");
        assertEquals(64, Base64Url.decode(strSignature).length);
        String strPublicKey = P256Keys.exportUncompressedPublicKey(objCustomerKey.getPublic());
        assertTrue(P256Keys.verifyP1363(P256Keys.importUncompressedPublicKey(strPublicKey), "payload", strSignature));
        assertFalse(P256Keys.verifyP1363(objCustomerKey.getPublic(), "payload!", strSignature));
        // A 33-byte key with the compressed prefix 0x02 and a bare 64-byte coordinate pair without
        // any prefix are both refused.
        byte[] binCompressed = java.util.Arrays.copyOf(Base64Url.decode(strPublicKey), 33);
        binCompressed[0] = 0x02;
        assertThrows(Exception.class, () -> P256Keys.importUncompressedPublicKey(Base64Url.encode(binCompressed)));
        assertThrows(Exception.class, () -> P256Keys.importUncompressedPublicKey(Base64Url.encode(new byte[64])));
    }

    @Test
    public void validatorAcceptsAMatchingSignedReceipt() throws Exception {
        JSONObject objCertificate = certificate();
        JSONObject objReceipt = receipt(objCertificate, challenge());
        // With an event limit of 0, an empty revocation list and the matching set, the validator
        // returns the receipt.
        assertEquals("pay_1", validate(objCertificate, objReceipt, challenge(), 0, timeNow, new JSONArray()).getString("strPaymentID"));
    }

    @Test
    public void validatorRejectsEachFamily() throws Exception {
        JSONObject objCertificate = certificate();
        JSONObject objChallenge = challenge();
        JSONObject objReceipt = receipt(objCertificate, objChallenge);
        // The terminal's public key is passed as the expected server key, so the certificate's
        // server key differs from the event config.
        String strOtherServerKey = P256Keys.exportUncompressedPublicKey(objTerminalKey.getPublic());
        assertRejected("wallet certificate server key does not match event config", () ->
                OfflineTerminalValidator.validatedReceiptFromPayload(payload(objCertificate, objReceipt), objChallenge, strOtherServerKey, 0, timeNow));
        // Raising the certificate amount after signing breaks its server signature.
        assertRejected("wallet certificate server signature is invalid", () ->
                validate(new JSONObject(objCertificate.toString()).put("intAmountCent", 99999), objReceipt, objChallenge, 0, timeNow, null));
        // Two hours after issue is past the one-hour expiry.
        assertRejected("wallet certificate is expired", () -> validate(objCertificate, objReceipt, objChallenge, 0, timeNow.plusSeconds(7200), null));
        assertRejected("receipt does not match wallet certificate", () ->
                validate(objCertificate, copy(objReceipt).put("strDeviceID", "other"), objChallenge, 0, timeNow, null));
        // An event limit of 500 is below the 1000-cent receipt.
        assertRejected("receipt amount exceeds event max payment", () -> validate(objCertificate, objReceipt, objChallenge, 500, timeNow, null));
        assertRejected("receipt does not match terminal challenge", () ->
                validate(objCertificate, objReceipt, copy(objChallenge).put("strTerminalNonce", "other"), 0, timeNow, null));
        // Base 1000 with tip -1 gives 999, which has to be refused with the tip-composition
        // message.
        assertRejected("receipt tip composition does not match terminal challenge", () ->
                validate(objCertificate, copy(objReceipt).put("intBaseAmountCent", 1000).put("intTipAmountCent", -1).put("intAmountCent", 999), objChallenge, 0, timeNow, null));
        // A revocation of device-1 that takes effect at the check time revokes the customer
        // device.
        JSONArray arrRevocations = new JSONArray().put(new JSONObject().put("strObjectType", "device").put("strObjectID", "device-1").put("timeStampEffective", timeNow.toString()));
        assertRejected("customer device is revoked by event config", () -> validate(objCertificate, objReceipt, objChallenge, 0, timeNow, arrRevocations));
        // Changing the payment time after signing leaves the customer signature invalid.
        assertRejected("customer receipt signature is invalid", () ->
                validate(objCertificate, copy(objReceipt).put("timeStampPayment", "changed"), objChallenge, 0, timeNow, null));
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Each rejection has to be an IllegalStateException carrying exactly this message.
     */
    private static void assertRejected(String strMessage, Call objCall) {
        assertEquals(strMessage, assertThrows(IllegalStateException.class, objCall::run).getMessage());
    }

    /**
     * Always checks against the real server key, so callers vary only certificate, receipt,
     * challenge, limit, time and revocations.
     */
    private JSONObject validate(JSONObject objCertificate, JSONObject objReceipt, JSONObject objChallenge, int intEventMaxCent, Instant timeAt, JSONArray arrRevocations) throws Exception {
        return OfflineTerminalValidator.validatedReceiptFromPayload(payload(objCertificate, objReceipt), objChallenge,
                P256Keys.exportUncompressedPublicKey(objServerKey.getPublic()), intEventMaxCent, timeAt, arrRevocations);
    }

    private static JSONObject payload(JSONObject objCertificate, JSONObject objReceipt) throws Exception {
        return new JSONObject().put("objWalletCertificate", objCertificate).put("objReceipt", objReceipt);
    }

    /**
     * Copies through a JSON string round trip, so a case's change never alters the shared valid
     * objects.
     */
    private static JSONObject copy(JSONObject objValue) throws Exception {
        return new JSONObject(objValue.toString());
    }

    /**
     * Adds the common protocol header fields to the given object and returns that same object for
     * chaining.
     */
    private static JSONObject signed(JSONObject objValue) throws Exception {
        return objValue.put("intVersion", 1).put("strCanonicalization", "JCS-RFC8785").put("strSignatureAlg", "ES256")
                .put("strTenantID", "tenant-demo").put("strEventID", "demo-festival").put("strCurrency", "EUR");
    }

    private JSONObject certificate() throws Exception {
        JSONObject objCertificate = signed(new JSONObject())
                .put("arrAllowedTerminalGroupID", new JSONArray().put("default"))
                .put("intAmountCent", 20000).put("intMaxPaymentCent", 5000)
                .put("strCustomerID", "customer-1").put("strDeviceID", "device-1").put("strOfflineWalletID", "wallet-1")
                .put("strDevicePublicKey", P256Keys.exportUncompressedPublicKey(objCustomerKey.getPublic()))
                .put("strServerPublicKey", P256Keys.exportUncompressedPublicKey(objServerKey.getPublic()))
                .put("timeStampIssue", timeNow.toString()).put("timeStampExpire", timeNow.plusSeconds(3600).toString());
        // The server signature is added last, over the canonical JSON of the certificate payload
        // built from the fields above.
        return objCertificate.put("strServerSignature", P256Keys.signP1363(objServerKey.getPrivate(),
                CanonicalJson.stringify(ProtocolPayloads.walletCertificatePayload(objCertificate))));
    }

    private JSONObject challenge() throws Exception {
        return signed(new JSONObject()).put("intAmountCent", 1000).put("strTerminalGroupID", "default")
                .put("strTerminalID", "terminal-1").put("strTerminalNonce", "nonce-1").put("timeStampChallenge", timeNow.toString())
                .put("strTerminalPublicKey", P256Keys.exportUncompressedPublicKey(objTerminalKey.getPublic()));
    }

    private JSONObject receipt(JSONObject objCertificate, JSONObject objChallenge) throws Exception {
        // The receipt ties itself to certificate and challenge by repeating their IDs, nonce and
        // keys and by hashing the certificate payload.
        JSONObject objReceipt = signed(new JSONObject()).put("intAmountCent", 1000).put("intCustomerCounter", 1)
                .put("strPaymentID", "pay_1").put("strPreviousReceiptHash", "").put("timeStampPayment", timeNow.toString())
                .put("strCustomerID", "customer-1").put("strDeviceID", "device-1").put("strOfflineWalletID", "wallet-1")
                .put("strCustomerPublicKey", objCertificate.getString("strDevicePublicKey"))
                .put("strTerminalGroupID", "default").put("strTerminalID", "terminal-1").put("strTerminalNonce", "nonce-1")
                .put("strTerminalPublicKey", objChallenge.getString("strTerminalPublicKey"))
                .put("strWalletCertificateHash", ProtocolHash.sha256Canonical(ProtocolPayloads.walletCertificatePayload(objCertificate)));
        // The customer signature is added last, over the canonical JSON of the receipt payload.
        return objReceipt.put("strCustomerSignature", P256Keys.signP1363(objCustomerKey.getPrivate(),
                CanonicalJson.stringify(ProtocolPayloads.customerReceiptPayload(objReceipt))));
    }
}
