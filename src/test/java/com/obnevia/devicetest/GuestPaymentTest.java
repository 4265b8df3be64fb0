package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.obnevia.wallet.CanonicalJson;
import com.obnevia.wallet.P256Keys;
import com.obnevia.wallet.ProtocolPayloads;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcPeerShadow.class)
public class GuestPaymentTest {
    private MainActivity objActivity;
    private DeviceStore objStore;

    @After
    public void restorePeerRole() {
        NfcPeerShadow.strPeerRole = "terminal";
    }

    /** Terminal and guest on the one store, a charge on the terminal's HCE, the guest in strMode. */
    private void prepare(String strMode, String strNfcMode, int intAmountCent) throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        objActivity = WalletHarness.launch(WalletHarness.labIntent("prepare-terminal"));
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-guest"));
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-terminal-hce-charge").putExtra("intAmountCent", intAmountCent));
        objStore = objActivity.objStore;
        objStore.setPaymentStartMode(strMode);
        objStore.setNfcMode(strNfcMode);
        NfcPeerShadow.objPeer = Robolectric.setupService(ObneViaHceService.class);
    }

    private void tap() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(objActivity)).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        WalletHarness.settle(objActivity);
    }

    private void open(String strUrl) throws Exception {
        WalletHarness.send(objActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
    }

    private JSONObject chargePackage() throws Exception {
        return new JSONObject(objStore.getTerminalChallengePackageJSON());
    }

    /** The guest holds the terminal-signed receipt, mirrored; the terminal queued it; the balance is down. */
    private void assertPaid(int intAmountCent, String strBalance) throws Exception {
        JSONObject objReceipt = objStore.getCustomerReceiptHistory().getJSONObject(0);
        assertEquals(intAmountCent, objReceipt.getInt("intAmountCent"));
        assertTrue(P256Keys.verifyP1363(P256Keys.importUncompressedPublicKey(objStore.getTerminalPublicKey()),
                CanonicalJson.stringify(ProtocolPayloads.terminalReceiptPayload(objReceipt)), objReceipt.getString("strTerminalSignature")));
        assertEquals(objReceipt.getString("strPaymentID"), objStore.getReceiptQueue().getJSONObject(0).getString("strPaymentID"));
        assertEquals(objReceipt.getString("strPaymentID"), objStore.getCustomerMirrorQueue().getJSONObject(0).getString("strPaymentID"));
        assertEquals(intAmountCent, objStore.getLocalSpentCent());
        assertFalse(objStore.hasPendingCustomerReceipt() || WalletHarness.shows(objActivity, "Zahlung bestätigen"));
        assertTrue(WalletHarness.shows(objActivity, strBalance));
        assertTrue(WalletHarness.shows(objActivity, "Zahlung erfolgreich"));
    }

    @Test
    public void doubleTapInJsonReadsTheChargeThenPaysOnTheSecondTap() throws Exception {
        prepare("double-tap", "json", 1250);
        WalletHarness.click(objActivity, "Bezahlen");
        tap();
        assertTrue(WalletHarness.shows(objActivity, "12,50 EUR an terminal-android-nfc"));
        assertTrue(WalletHarness.shows(objActivity, "Zahlung bestätigen"));
        assertEquals(0, objStore.getCustomerReceiptCount());
        tap();
        assertPaid(1250, "187,50 EUR");
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(objActivity)).isInReaderMode());
    }

    @Test
    public void qrTapInBinaryTakesTheChargeFromTheLinkAndPaysOnOneTap() throws Exception {
        prepare("qr-tap", "pmb1-binary", 800);
        open(PaymentRequestUrl.binaryFromChallengePackage(chargePackage()));
        assertTrue(WalletHarness.shows(objActivity, "8,00 EUR an terminal-android-nfc"));
        tap();
        assertPaid(800, "192,00 EUR");
    }

    @Test
    public void foreignLinksForeignSignaturesOverspendingAndAMissingAckAreRefused() throws Exception {
        prepare("qr-tap", "json", 2000);
        open("https://example.com/pay?request=e30");
        assertTrue(WalletHarness.shows(objActivity, "Kein obneVia Zahlungs-QR."));

        JSONObject objForged = chargePackage();
        objForged.getJSONObject("objTerminalChallenge").put("strTerminalSignature", P256Keys.signP1363(
                P256Keys.generateSoftwareKeyPair().getPrivate(),
                CanonicalJson.stringify(ProtocolPayloads.terminalChallengePayload(objForged.getJSONObject("objTerminalChallenge")))));
        open(PaymentRequestUrl.fromChallengePackage(objForged));
        assertTrue(WalletHarness.shows(objActivity, "terminal challenge signature invalid"));
        assertFalse(WalletHarness.shows(objActivity, "Zahlung bestätigen"));

        objStore.setReceiptCursor(0, "", 19000);
        open(PaymentRequestUrl.fromChallengePackage(chargePackage()));
        tap();
        assertTrue(WalletHarness.shows(objActivity, "local offline reserve exceeded"));
        assertEquals(19000, objStore.getLocalSpentCent());

        // The other phone answers as a guest, so the receipt is never acknowledged and rolls back.
        objStore.setReceiptCursor(0, "", 0);
        open(PaymentRequestUrl.fromChallengePackage(chargePackage()));
        NfcPeerShadow.strPeerRole = "Guest/Reader";
        tap();
        assertTrue(WalletHarness.shows(objActivity, "Terminal antwortet 6A82."));
        assertFalse(objStore.hasPendingCustomerReceipt());
        assertEquals(0, objStore.getLocalSpentCent() + objStore.getCounter() + objStore.getCustomerReceiptCount());

        objStore.setPaymentStartMode("double-tap");
        open(PaymentRequestUrl.fromChallengePackage(chargePackage()));
        assertTrue(WalletHarness.shows(objActivity, "passt nicht zum Modus double-tap"));
    }
}
