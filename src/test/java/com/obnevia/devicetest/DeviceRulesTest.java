/*
 * Checks the device-side rules that need no screen: BLE frame splitting and joining, the payment,
 * rendezvous and transfer links with their expiry and foreign-link errors, the store's clamping
 * and mode names, and euro text parsing. Each test builds its input, round-trips it through the
 * code, and then checks the exact error message for broken, stale or foreign input. Robolectric
 * provides the application context that DeviceStore needs.
 */
package com.obnevia.devicetest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    @Test
    public void bleFramesReassembleOutOfOrderAndRejectForeignHeadersOrHashes() throws Exception {
        // A 500-byte payload in 160-byte frames needs more than one frame, so the reassembly and
        // per-frame checks below are exercised.
        byte[] binPayload = new byte[500];
        Arrays.fill(binPayload, (byte) 7);
        List<byte[]> arrFrames = new ArrayList<>(ObneViaBleFrameCodec.encode(binPayload, 160, "pmb1"));
        // Reversing the frames shows that decode orders them by their headers, not by the order
        // they arrive in.
        Collections.reverse(arrFrames);
        assertArrayEquals(binPayload, ObneViaBleFrameCodec.decode(arrFrames));
        List<byte[]> arrMixed = new ArrayList<>(arrFrames);
        // The first frame is swapped for one from a 499-byte payload, so the frame set mixes two
        // messages and decode has to refuse it on the headers alone.
        arrMixed.set(0, ObneViaBleFrameCodec.encode(new byte[499], 160, "pmb1").get(0));
        assertEquals("BLE frame headers do not match", assertThrows(IllegalArgumentException.class, () -> ObneViaBleFrameCodec.decode(arrMixed)).getMessage());
        List<byte[]> arrTampered = new ArrayList<>(arrFrames);
        // The frame is cloned before its last byte is flipped, so arrFrames stays intact; the
        // headers still agree, so only the payload hash check can catch the change.
        byte[] binFrame = arrTampered.get(1).clone();
        binFrame[binFrame.length - 1] ^= 1;
        arrTampered.set(1, binFrame);
        assertEquals("BLE payload hash mismatch", assertThrows(IllegalArgumentException.class, () -> ObneViaBleFrameCodec.decode(arrTampered)).getMessage());
    }

    @Test
    public void paymentRequestUrlRoundTripsBothFormsAndRefusesForeignLinks() throws Exception {
        JSONObject objPackage = new JSONObject().put("strFinalTransport", "private-aid-apdu")
                .put("objTerminalChallenge", new JSONObject().put("intAmountCent", 450));
        // The JSON form has to round-trip to the identical string; the binary form below is only
        // checked for the amount it carries.
        assertEquals(objPackage.toString(), PaymentRequestUrl.challengePackageFromUrl(PaymentRequestUrl.fromChallengePackage(objPackage)).toString());
        assertEquals(450, PaymentRequestUrl.challengePackageFromUrl(PaymentRequestUrl.binaryFromChallengePackage(objPackage))
                .getJSONObject("objTerminalChallenge").getInt("intAmountCent"));
        // A link without the app's own scheme and host is refused with the user-facing German
        // message, not parsed.
        assertEquals("Kein obneVia Zahlungs-QR.", assertThrows(IllegalArgumentException.class,
                () -> PaymentRequestUrl.challengePackageFromUrl("https://pay?request=abc")).getMessage());
    }

    @Test
    public void rendezvousUrlRoundTripsAndExpires() throws Exception {
        Instant timeNow = Instant.parse("2026-12-17T12:00:00Z");
        JSONObject objPackage = new JSONObject().put("objBleSession", TerminalBleSessionPolicy.newSession(timeNow))
                .put("objTerminalChallenge", new JSONObject().put("intAmountCent", 300).put("strCurrency", "EUR"))
                .put("strFinalTransport", "ble-gatt");
        // The request is read at the same instant the session was made, so it is still valid and
        // has to match the package it came from.
        PaymentRendezvousUrl.Request objRequest = PaymentRendezvousUrl.requestFromUrl(PaymentRendezvousUrl.fromBleChallengePackage(objPackage), timeNow);
        GuestBleRendezvousPolicy.validateRequestMatchesChallengePackage(objRequest, objPackage, timeNow);
        assertEquals(objPackage.getJSONObject("objBleSession").getString("strBleSessionID"), objRequest.strBleSessionID);
        // Ninety seconds after the session was made, the same link counts as expired.
        assertEquals("QR & BLE Rendezvous ist abgelaufen.", assertThrows(IllegalArgumentException.class,
                () -> PaymentRendezvousUrl.requestFromUrl(PaymentRendezvousUrl.fromBleChallengePackage(objPackage), timeNow.plusSeconds(90))).getMessage());
        assertEquals("Kein obneVia Zahlungs-QR.", assertThrows(IllegalArgumentException.class,
                () -> PaymentRendezvousUrl.requestFromUrl("other://pay?v=2", timeNow)).getMessage());
    }

    @Test
    public void transferUrlRoundTripsExpiresAndRefusesForeignLinks() throws Exception {
        Instant timeNow = Instant.parse("2026-12-17T12:00:00Z");
        JSONObject objIntent = new JSONObject().put("strTransferIntentID", "ti_1").put("strClaimCode", "c").put("strTenantID", "t")
                .put("strEventID", "e").put("strRecipientCustomerID", "rc").put("strRecipientDeviceID", "rd");
        String strUrl = TransferRequestUrl.fromReceiveIntent(objIntent, timeNow);
        // The link is still accepted 20 seconds after it was made and refused at 21, so its
        // lifetime ends at exactly 20 seconds.
        assertEquals("rd", TransferRequestUrl.requestFromUrl(strUrl, timeNow.plusSeconds(20)).getString("strRecipientDeviceID"));
        assertEquals("Transfer-QR ist abgelaufen. Bitte neu scannen.", assertThrows(IllegalArgumentException.class,
                () -> TransferRequestUrl.requestFromUrl(strUrl, timeNow.plusSeconds(21))).getMessage());
        // A payment link is not a transfer link, even though both use the app's own scheme.
        assertEquals("Kein obneVia Transfer-QR.", assertThrows(IllegalArgumentException.class,
                () -> TransferRequestUrl.requestFromUrl("obnevia://pay?request=x", timeNow)).getMessage());
    }

    @Test
    public void storeClampsBleSettingsAndNormalizesModes() {
        DeviceStore objStore = new DeviceStore(RuntimeEnvironment.getApplication());
        // Values outside the allowed range are clamped to the nearest bound, not rejected: -100
        // dBm reads back as -90 and 5000 ms as 3000.
        objStore.setBleReadyRssiThresholdDBm(-100);
        objStore.setBleReadyStableMillis(5000);
        assertEquals(-90, objStore.getBleReadyRssiThresholdDBm());
        assertEquals(3000, objStore.getBleReadyStableMillis());
        // Mode names are trimmed and matched without regard to case; null falls back to "json",
        // and the labels "QR & BLE" and "tap" map to their internal names.
        assertEquals("pmb1-binary", DeviceStore.normalizeNfcMode(" Binary "));
        assertEquals("json", DeviceStore.normalizeNfcMode(null));
        assertEquals("qr-ble", DeviceStore.normalizePaymentStartMode("QR & BLE"));
        assertEquals("double-tap", DeviceStore.normalizePaymentStartMode("tap"));
    }

    @Test
    public void euroTextParsesCommaDecimalsAndRefusesNonPositive() {
        assertEquals(1250, DemoCheckoutPolicy.centsFromEuroText("12,50 €"));
        // With a comma as the decimal mark, "2,345" is 234.5 cents, which is stored as 235.
        assertEquals(235, DemoCheckoutPolicy.centsFromEuroText("2,345 euro"));
        assertEquals("Betrag muss positiv sein.", assertThrows(IllegalArgumentException.class, () -> DemoCheckoutPolicy.centsFromEuroText("0 EUR")).getMessage());
        // A unit the parser does not know leaves text that is not a number, so it fails with
        // NumberFormatException rather than the positive-amount message.
        assertThrows(NumberFormatException.class, () -> DemoCheckoutPolicy.centsFromEuroText("12 Taler"));
    }
}
