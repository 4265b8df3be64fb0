/*
 * Drives whole guest payments in one activity that holds both the terminal and the guest roles on
 * one store. NFC taps reach the terminal's HCE service through NfcPeerShadow, and BLE is played by
 * shadow GATT objects whose characteristics serve the terminal's package and answer receipt frames
 * with the ACK from the terminal's own code. Each test calls prepare first; after that, charges
 * come from lab intents or the terminal's builder and reach the guest as links, taps or BLE reads,
 * and assertPaid checks the receipt, the queues and the screen. The GATT of the latest connection
 * is kept in objGatt, and the static peer role is restored after each test.
 */
package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import com.obnevia.wallet.CanonicalJson;
import com.obnevia.wallet.ObneViaBinaryCodec;
import com.obnevia.wallet.P256Keys;
import com.obnevia.wallet.ProtocolPayloads;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
    /**
     * These are the properties of the challenge and ACK characteristics, which the client reads or
     * is notified on, unlike the write-only receipt characteristic.
     */
    private static final int INT_READ_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private MainActivity objActivity;
    private DeviceStore objStore;
    /**
     * Set by approach to the GATT of the latest connection, so each new approach replaces it.
     */
    private BluetoothGatt objGatt;

    @After
    public void restorePeerRole() {
        // The peer role is static and outlives the test, so the test that switches it to a guest
        // would otherwise break every test run after it.
        NfcPeerShadow.strPeerRole = "terminal";
    }

    /** Terminal and guest on the one store, the guest in strMode, the other phone's NFC and the Bluetooth on. */
    private void prepare(String strMode) throws Exception {
        // The NFC hardware and the system feature both have to be on, or the activity would not
        // use NFC for its taps.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        objActivity = WalletHarness.launch(WalletHarness.labIntent("prepare-terminal"));
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-guest"));
        objStore = objActivity.objStore;
        objStore.setPaymentStartMode(strMode);
        // 100 ms stable time keeps the proximity wait in approach short; its 110 ms sleeps depend
        // on this value.
        objStore.setBleReadyStableMillis(100);
        // The peer is a live HCE service, so a tap is answered by the terminal's real code on the
        // same store.
        NfcPeerShadow.objPeer = Robolectric.setupService(ObneViaHceService.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A charge on the terminal's HCE, prepared by the lab intent; its package is returned. */
    private JSONObject charge(int intAmountCent) throws Exception {
        // The lab intent writes the charge into the store, and the package is read back from
        // there, so it is exactly what the terminal would serve.
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-terminal-hce-charge").putExtra("intAmountCent", intAmountCent));
        return new JSONObject(objStore.getTerminalChallengePackageJSON());
    }

    /** A qr-ble charge from the terminal's builder, with a fresh BLE session. */
    private JSONObject bleCharge(int intAmountCent) throws Exception {
        return objActivity.objTerminal.buildChallengePackage(intAmountCent, "ble-gatt")
                .put("objBleSession", TerminalBleSessionPolicy.newSession(Instant.now()));
    }

    private void tap() throws Exception {
        // The mock tag stands for the other phone; settle runs the work that the dispatch queued.
        shadowOf(NfcAdapter.getDefaultAdapter(objActivity)).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        WalletHarness.settle(objActivity);
    }

    private void open(String strUrl) throws Exception {
        WalletHarness.send(objActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
    }

    /**
     * Plays the terminal's radio once a qr-ble link is open: it is seen near twice over the stored
     * stable time (BleProximityPolicy reads the wall clock), serves objServed in one frame on its
     * challenge characteristic, and answers the receipt frames written to it with the ACK the
     * terminal's own code validates and signs.
     */
    private void meetOverBle(JSONObject objServed) throws Exception {
        BluetoothDevice objDevice = approach();
        BluetoothGattService objService = new BluetoothGattService(UUID.fromString(TerminalBleSessionPolicy.STR_SERVICE_UUID), 0);
        // The whole challenge package is put in the characteristic up front, as the single frame
        // made by frame.
        characteristic(objService, new BluetoothGattCharacteristic(UUID.fromString(TerminalBleSessionPolicy.STR_CHALLENGE_CHARACTERISTIC_UUID), INT_READ_NOTIFY, 1))
                .setValue(frame(objServed));
        BluetoothGattCharacteristic objAck = characteristic(objService,
                new BluetoothGattCharacteristic(UUID.fromString(TerminalBleSessionPolicy.STR_ACK_CHARACTERISTIC_UUID), INT_READ_NOTIFY, 1));
        List<byte[]> arrFrames = new ArrayList<>();
        // A subclass of the receipt characteristic sees every frame that the client writes, in the
        // order written.
        characteristic(objService, new BluetoothGattCharacteristic(UUID.fromString(TerminalBleSessionPolicy.STR_RECEIPT_WRITE_CHARACTERISTIC_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE, 16) {
            @Override
            public boolean setValue(byte[] binFrame) {
                arrFrames.add(binFrame);
                try {
                    // Once as many frames have arrived as the frame header announces, the receipt
                    // is decoded and handed to the terminal's HCE code, and the signed answer it
                    // returns becomes the ACK value that the client polls for.
                    if (arrFrames.size() == ObneViaBleFrameCodec.parse(binFrame).intChunkCount) {
                        objAck.setValue(frame(ObneViaHceService.forReader(objActivity).acceptCustomerReceiptFromReader(objStore,
                                ObneViaBinaryCodec.decodeObject(ObneViaBleFrameCodec.decode(arrFrames)))));
                    }
                } catch (Exception errAny) {
                    // setValue cannot throw checked exceptions, so failures are wrapped and
                    // surface in the client's write path.
                    throw new IllegalStateException(errAny);
                }
                // Calling super keeps the written value on the characteristic as the platform
                // would.
                return super.setValue(binFrame);
            }
        });
        shadowOf(objGatt).addDiscoverableService(objService);
        // Services are added before the connection is reported, so service discovery on the client
        // finds them.
        shadowOf(objGatt).notifyConnection(objDevice.getAddress());
        WalletHarness.settle(objActivity);
    }

    /** The terminal is seen near twice over the stored stable time, so the client connects to it. */
    private BluetoothDevice approach() throws Exception {
        BluetoothAdapter objAdapter = BluetoothAdapter.getDefaultAdapter();
        ScanCallback objScan = shadowOf(objAdapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice objDevice = objAdapter.getRemoteDevice("00:11:22:33:44:55");
        // Two sightings at a strong -50 dBm, 110 ms apart, last longer than the 100 ms stable time
        // set in prepare, so the client connects after the second one.
        for (int intRound = 0; intRound < 2; intRound++) {
            objScan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(objDevice, null, -50, 0));
            Thread.sleep(110);
        }
        List<BluetoothGatt> arrGatts = shadowOf(objDevice).getBluetoothGatts();
        // The last GATT is taken because a device that was already approached keeps its earlier
        // connections in the list.
        objGatt = arrGatts.get(arrGatts.size() - 1);
        return objDevice;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService objService, BluetoothGattCharacteristic objCharacteristic) {
        // Each characteristic gets this descriptor before it is added to the service.
        objCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 16));
        objService.addCharacteristic(objCharacteristic);
        return objCharacteristic;
    }

    private static byte[] frame(JSONObject objPackage) throws Exception {
        // Only the first frame is returned, so the encoded package must fit into one frame of size
        // 8192.
        return ObneViaBleFrameCodec.encode(ObneViaBinaryCodec.encodeObject(objPackage), 8192, "pmb1").get(0);
    }

    /** The client polls the ACK characteristic after the last receipt frame. */
    private void awaitAck() throws Exception {
        // Advancing the main looper by one second runs the client's scheduled ACK polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WalletHarness.settle(objActivity);
    }

    /** The guest holds the terminal-signed receipt, mirrored; the terminal queued it; the balance is down. */
    private void assertPaid(int intAmountCent, String strBalance) throws Exception {
        // Index 0 is read, so the paid receipt has to come first in the history.
        JSONObject objReceipt = objStore.getCustomerReceiptHistory().getJSONObject(0);
        assertEquals(intAmountCent, objReceipt.getInt("intAmountCent"));
        // The receipt's signature is checked against the terminal key in the store, over the
        // canonical JSON of the receipt payload.
        assertTrue(P256Keys.verifyP1363(P256Keys.importUncompressedPublicKey(objStore.getTerminalPublicKey()),
                CanonicalJson.stringify(ProtocolPayloads.terminalReceiptPayload(objReceipt)), objReceipt.getString("strTerminalSignature")));
        assertEquals(objReceipt.getString("strPaymentID"), objStore.getReceiptQueue().getJSONObject(0).getString("strPaymentID"));
        assertEquals(objReceipt.getString("strPaymentID"), objStore.getCustomerMirrorQueue().getJSONObject(0).getString("strPaymentID"));
        assertEquals(intAmountCent, objStore.getLocalSpentCent());
        // Neither a pending receipt nor the confirm screen may remain once the payment is done.
        assertFalse(objStore.hasPendingCustomerReceipt() || WalletHarness.shows(objActivity, "Zahlung bestätigen"));
        assertTrue(WalletHarness.shows(objActivity, strBalance));
        assertTrue(WalletHarness.shows(objActivity, "Zahlung erfolgreich"));
    }

    @Test
    public void doubleTapInJsonReadsTheChargeThenPaysOnTheSecondTap() throws Exception {
        prepare("double-tap");
        // 1250 cents is taken from a 200,00 EUR balance, which leaves the 187,50 EUR checked in
        // assertPaid.
        charge(1250);
        WalletHarness.click(objActivity, "Bezahlen");
        tap();
        assertTrue(WalletHarness.shows(objActivity, "12,50 EUR an terminal-android-nfc"));
        assertTrue(WalletHarness.shows(objActivity, "Zahlung bestätigen"));
        // The first tap only reads the charge and asks for confirmation, so no receipt exists yet.
        assertEquals(0, objStore.getCustomerReceiptCount());
        tap();
        assertPaid(1250, "187,50 EUR");
        // After paying, reader mode is off, so a further tap does not start a new read.
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(objActivity)).isInReaderMode());
        WalletHarness.click(objActivity, "Bezahlen");
        // Pressing the pay button again leaves the success screen.
        assertFalse(WalletHarness.shows(objActivity, "Zahlung erfolgreich"));
    }

    @Test
    public void qrTapInBinaryTakesTheChargeFromTheLinkAndPaysOnOneTap() throws Exception {
        prepare("qr-tap");
        // In binary NFC mode the binary link form is used, and one tap pays because the charge
        // already arrived with the link.
        objStore.setNfcMode("pmb1-binary");
        open(PaymentRequestUrl.binaryFromChallengePackage(charge(800)));
        assertTrue(WalletHarness.shows(objActivity, "8,00 EUR an terminal-android-nfc"));
        tap();
        assertPaid(800, "192,00 EUR");
        // A foreign link that comes after a payment shows its error and replaces the success
        // screen.
        open("https://example.com/pay?request=e30");
        assertTrue(WalletHarness.shows(objActivity, "Kein obneVia Zahlungs-QR."));
        assertFalse(WalletHarness.shows(objActivity, "Zahlung erfolgreich"));
    }

    @Test
    public void foreignLinksForeignSignaturesOverspendingAndAMissingAckAreRefused() throws Exception {
        prepare("qr-tap");
        JSONObject objCharge = charge(2000);
        open("https://example.com/pay?request=e30");
        assertTrue(WalletHarness.shows(objActivity, "Kein obneVia Zahlungs-QR."));

        // The forged challenge is signed by a new key over the canonical payload, so only the
        // signer differs from the terminal's.
        JSONObject objForged = new JSONObject(objCharge.toString());
        objForged.getJSONObject("objTerminalChallenge").put("strTerminalSignature", P256Keys.signP1363(
                P256Keys.generateSoftwareKeyPair().getPrivate(),
                CanonicalJson.stringify(ProtocolPayloads.terminalChallengePayload(objForged.getJSONObject("objTerminalChallenge")))));
        open(PaymentRequestUrl.fromChallengePackage(objForged));
        assertTrue(WalletHarness.shows(objActivity, "terminal challenge signature invalid"));
        assertFalse(WalletHarness.shows(objActivity, "Zahlung bestätigen"));

        // With 19000 cents already spent, the 2000-cent charge would go past the 20000-cent
        // reserve, so it is refused and the spent amount stays the same.
        objStore.setReceiptCursor(0, "", 19000);
        open(PaymentRequestUrl.fromChallengePackage(objCharge));
        tap();
        assertTrue(WalletHarness.shows(objActivity, "local offline reserve exceeded"));
        assertEquals(19000, objStore.getLocalSpentCent());

        // The other phone answers as a guest, so the receipt is never acknowledged and rolls back.
        objStore.setReceiptCursor(0, "", 0);
        open(PaymentRequestUrl.fromChallengePackage(objCharge));
        NfcPeerShadow.strPeerRole = "Guest/Reader";
        tap();
        assertTrue(WalletHarness.shows(objActivity, "Terminal antwortet 6A82."));
        assertFalse(objStore.hasPendingCustomerReceipt());
        // Spent cents, counter and receipt count all back at zero show that the failed payment was
        // fully undone.
        assertEquals(0, objStore.getLocalSpentCent() + objStore.getCounter() + objStore.getCustomerReceiptCount());

        // A QR-tap link opened while the mode is double-tap is refused for the mode, before any
        // tap happens.
        objStore.setPaymentStartMode("double-tap");
        open(PaymentRequestUrl.fromChallengePackage(objCharge));
        assertTrue(WalletHarness.shows(objActivity, "passt nicht zum Modus double-tap"));
    }

    @Test
    public void qrBlePaysFromTheLinkWhenThePayButtonConfirms() throws Exception {
        prepare("qr-ble");
        JSONObject objCharge = bleCharge(1500);
        open(PaymentRendezvousUrl.fromBleChallengePackage(objCharge));
        // Opening the link only starts the BLE search; the charge is known only after meetOverBle
        // has served it.
        assertTrue(WalletHarness.shows(objActivity, "Terminal wird per BLE gesucht."));
        meetOverBle(objCharge);
        assertTrue(WalletHarness.shows(objActivity, "15,00 EUR an terminal-android-nfc"));
        // Before the confirm button is pressed, the receipt has not been created.
        assertFalse(objStore.hasPendingCustomerReceipt());
        WalletHarness.click(objActivity, "Zahlung bestätigen");
        // Pressing the button writes the receipt frames; awaitAck then lets the client poll the
        // ACK that the write handler set.
        awaitAck();
        assertPaid(1500, "185,00 EUR");
        // The client closes the connection once it has the ACK.
        assertTrue(shadowOf(objGatt).isClosed());
    }

    @Test
    public void qrBleWithSendAtOnceSendsTheReceiptRightAfterTheChecks() throws Exception {
        prepare("qr-ble");
        // With send-at-once on, no confirm click is needed: the receipt goes out as soon as the
        // package passes its checks.
        objStore.setBleSendImmediatelyAfterApproval(true);
        JSONObject objCharge = bleCharge(700);
        open(PaymentRendezvousUrl.fromBleChallengePackage(objCharge));
        meetOverBle(objCharge);
        awaitAck();
        assertPaid(700, "193,00 EUR");
    }

    @Test
    public void expiredForeignAndMismatchedBleLinksAreRefused() throws Exception {
        prepare("qr-ble");
        // This hand-built link with the app's scheme is refused as expired, and the same shape
        // under a foreign host is refused as not the app's QR.
        open("obnevia://pay?v=2&m=qb&s=a&a=1&c=EUR&x=1&h=b");
        assertTrue(WalletHarness.shows(objActivity, "QR & BLE Rendezvous ist abgelaufen."));
        open("https://example.com/pay?v=2&m=qb");
        assertTrue(WalletHarness.shows(objActivity, "Kein obneVia Zahlungs-QR."));

        JSONObject objCharge = bleCharge(1500);
        // The second charge carries the first one's BLE session, so the session matches while the
        // served challenge differs from the one in the link.
        JSONObject objOther = bleCharge(1500).put("objBleSession", objCharge.getJSONObject("objBleSession"));
        open(PaymentRendezvousUrl.fromBleChallengePackage(objCharge));
        meetOverBle(objOther);
        assertTrue(WalletHarness.shows(objActivity, "passt nicht zum QR-Code."));
        // On that mismatch the client closes the connection and never shows the confirm screen.
        assertTrue(shadowOf(objGatt).isClosed());
        assertFalse(WalletHarness.shows(objActivity, "Zahlung bestätigen"));
    }

    /**
     * A fetch on a client whose last challenge left its link open closes that link first, and a
     * failure the terminal's GATT reports on a binder thread reaches the caller on the main thread.
     */
    @Test
    public void bleClientClosesTheLinkLeftOpenAndAnswersOnTheMainThread() throws Exception {
        prepare("qr-ble");
        JSONObject objCharge = bleCharge(1500);
        PaymentRendezvousUrl.Request objRequest = PaymentRendezvousUrl.requestFromUrl(PaymentRendezvousUrl.fromBleChallengePackage(objCharge), Instant.now());
        List<String> arrAnswers = new ArrayList<>();
        ObneViaBleClient.Callback objCallback = new ObneViaBleClient.Callback() {
            @Override
            public void onProgress(double fltProgress, String strMessage) {
            }

            @Override
            public void onSuccess(JSONObject objPackage) {
                // Each answer records whether it ran on the main looper, so the final list checks
                // the thread as well as the outcome.
                arrAnswers.add("ok " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onError(Exception errAny) {
                arrAnswers.add(errAny.getMessage() + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        ObneViaBleClient objClient = new ObneViaBleClient(objActivity, new Handler(Looper.getMainLooper()));
        // The first fetch completes through meetOverBle and answers "ok true", and its connection
        // is left open.
        objClient.fetchChallengePackage(objRequest, -70, 100, objCallback);
        WalletHarness.settle(objActivity);
        meetOverBle(objCharge);
        BluetoothGatt objLeftOpen = objGatt;
        // A second fetch on the same client has to close the connection left open before it scans
        // again.
        objClient.fetchChallengePackage(objRequest, -70, 100, objCallback);
        WalletHarness.settle(objActivity);
        assertTrue(shadowOf(objLeftOpen).isClosed());

        approach();
        BluetoothGatt objNext = objGatt;
        // A failure with status 133 is reported from a separate thread, the way the platform
        // reports GATT events off the main thread; the client has to post it to the main looper so
        // the callback runs there.
        Thread objBinder = new Thread(() -> shadowOf(objNext).getGattCallback().onConnectionStateChange(objNext, 133, BluetoothProfile.STATE_DISCONNECTED));
        objBinder.start();
        objBinder.join();
        WalletHarness.settle(objActivity);
        assertEquals(List.of("ok true", "BLE Verbindung fehlgeschlagen: 133 true"), arrAnswers);
    }
}
