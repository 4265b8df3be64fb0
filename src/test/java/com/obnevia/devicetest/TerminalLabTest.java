/*
 * Drives the terminal side of the lab automation through MainActivity. Each test first prepares a
 * terminal with an operator PIN through lab intents. It then charges through a simulated NFC
 * reader tap against the HCE service, reads the signed challenge from the service by APDU, or
 * checks the refusals. The tap test depends on call order: prepare the terminal, set up the guest
 * from the payload the terminal logged, install the peer service and its role in NfcPeerShadow,
 * then dispatch the tag.
 */
package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.obnevia.wallet.CanonicalJson;
import com.obnevia.wallet.ObneViaApdu;
import com.obnevia.wallet.P256Keys;
import com.obnevia.wallet.ProtocolPayloads;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcPeerShadow.class)
public class TerminalLabTest {

    /**
     * NfcPeerShadow keeps the peer role in a static field that outlives a test, so it is reset
     * after every test; otherwise a role set in one test would carry into the next test's taps.
     */
    @After
    public void restorePeerRole() {
        NfcPeerShadow.strPeerRole = "terminal";
    }

    /**
     * Launches the activity and prepares the terminal with a valid 4-digit PIN, the state the
     * charge tests start from.
     */
    private static MainActivity preparedTerminal() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-terminal").putExtra("strOperatorPIN", "1234"));
        return objActivity;
    }

    /**
     * Builds the lab intent that prepares an HCE charge for the given amount in cents; callers may
     * add extras to it, as the PIN test does.
     */
    private static Intent charge(int intAmountCent) {
        return WalletHarness.labIntent("prepare-terminal-hce-charge").putExtra("intAmountCent", intAmountCent);
    }

    @Test
    public void readerTapQueuesTheTerminalSignedReceiptTheGuestKeepsTheAckAndSyncClearsTheQueue() throws Exception {
        // NFC is switched on both in the adapter shadow and as a package manager system feature,
        // so either check the app makes finds NFC hardware.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity objActivity = preparedTerminal();
        // The guest setup payload is only available in the log output of prepare-terminal, so all
        // messages under the activity's log tag are joined and the text between the begin and end
        // markers is cut out.
        String strLog = "";
        for (ShadowLog.LogItem objItem : ShadowLog.getLogsForTag(MainActivity.STR_LOG_TAG)) {
            strLog += objItem.msg;
        }
        String strSetup = strLog.substring(
                strLog.indexOf(AndroidLabAutomationIntentPolicy.STR_GUEST_SETUP_BEGIN) + AndroidLabAutomationIntentPolicy.STR_GUEST_SETUP_BEGIN.length(),
                strLog.indexOf(AndroidLabAutomationIntentPolicy.STR_GUEST_SETUP_END));
        // The same app and store now take the guest part, fed the setup payload that the terminal
        // produced.
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-guest").putExtra("strGuestSetupPayload", strSetup));
        // A real HCE service becomes the peer, so every transceive on the tag reaches its
        // processCommandApdu while the store's role is Guest/Reader.
        NfcPeerShadow.objPeer = Robolectric.setupService(ObneViaHceService.class);
        NfcPeerShadow.strPeerRole = "Guest/Reader";

        // Reader mode is armed for 750 cents before the mock tag is dispatched; the discovery runs
        // the whole exchange with the peer, and settle waits for the worker and the looper.
        WalletHarness.send(objActivity, WalletHarness.labIntent("activate-terminal-reader").putExtra("intAmountCent", 750));
        ShadowNfcAdapter objNfc = shadowOf(NfcAdapter.getDefaultAdapter(objActivity));
        objNfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        WalletHarness.settle(objActivity);

        DeviceStore objStore = objActivity.objStore;
        // The first queued receipt must carry the charged amount and a terminal signature that
        // verifies under the stored terminal key over the canonical JSON of its receipt payload.
        JSONObject objQueued = objStore.getReceiptQueue().getJSONObject(0);
        assertEquals(750, objQueued.getInt("intAmountCent"));
        assertTrue(P256Keys.verifyP1363(P256Keys.importUncompressedPublicKey(objStore.getTerminalPublicKey()),
                CanonicalJson.stringify(ProtocolPayloads.terminalReceiptPayload(objQueued)), objQueued.getString("strTerminalSignature")));
        // The guest's receipt history holds the same payment ID, and afterwards no pending
        // receipt, no open guest acknowledgement and no reader mode remain.
        assertEquals(objQueued.getString("strPaymentID"), objStore.getCustomerReceiptHistory().getJSONObject(0).getString("strPaymentID"));
        assertFalse(objStore.hasPendingCustomerReceipt() || objStore.isGuestAckOpen() || objNfc.isInReaderMode());
        assertTrue(WalletHarness.shows(objActivity, objQueued.getString("strPaymentID")));

        // Syncing against the backend stub must empty the queue, leave a non-empty sync timestamp,
        // clear the sync-started flag and report one accepted receipt.
        WalletHarness.send(objActivity, WalletHarness.labIntent("sync-terminal"));
        assertEquals(0, objStore.getQueueCount());
        assertFalse(objStore.getLastSyncTimestamp().isEmpty() || objStore.isQueueSyncStarted());
        assertTrue(WalletHarness.shows(objActivity, "Angenommen 1"));
    }

    @Test
    public void terminalHceServesTheSignedChallengeOfTheCharge() throws Exception {
        // After a 1200-cent charge the test plays the reader by calling the service directly: it
        // selects the AID, then fetches the challenge package chunk by chunk.
        MainActivity objActivity = preparedTerminal();
        WalletHarness.send(objActivity, charge(1200));
        ObneViaHceService objService = Robolectric.setupService(ObneViaHceService.class);
        assertTrue(ObneViaApdu.hasStatus(objService.processCommandApdu(ObneViaApdu.selectAidApdu(), null), ObneViaApdu.SW_OK));
        ByteArrayOutputStream objRead = new ByteArrayOutputStream();
        // Chunk indexes rise from 0 until the service answers SW_NO_MORE_CHUNKS; each other
        // response has its status word stripped and its data appended in order.
        for (int intIndex = 0; ; intIndex++) {
            byte[] binResponse = objService.processCommandApdu(
                    ObneViaApdu.command(ObneViaApdu.INS_GET_TERMINAL_CHALLENGE, intIndex, false, new byte[0]), null);
            if (ObneViaApdu.hasStatus(binResponse, ObneViaApdu.SW_NO_MORE_CHUNKS)) {
                break;
            }
            objRead.write(ObneViaApdu.stripStatus(binResponse));
        }
        // The joined bytes are UTF-8 JSON whose challenge must hold the amount and the stored
        // terminal key and verify under that key, with private-aid-apdu named as the final
        // transport.
        JSONObject objPackage = new JSONObject(objRead.toString("UTF-8"));
        JSONObject objChallenge = objPackage.getJSONObject("objTerminalChallenge");
        assertEquals(1200, objChallenge.getInt("intAmountCent"));
        assertEquals("private-aid-apdu", objPackage.getString("strFinalTransport"));
        assertEquals(objActivity.objStore.getTerminalPublicKey(), objChallenge.getString("strTerminalPublicKey"));
        assertTrue(P256Keys.verifyP1363(P256Keys.importUncompressedPublicKey(objChallenge.getString("strTerminalPublicKey")),
                CanonicalJson.stringify(ProtocolPayloads.terminalChallengePayload(objChallenge)), objChallenge.getString("strTerminalSignature")));
    }

    @Test
    public void badPinLockedTerminalAndOpenGuestAckAreRefused() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        // A 2-digit PIN is below the 4-to-8-digit range, so it is refused and no PIN is stored.
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-terminal").putExtra("strOperatorPIN", "12"));
        assertTrue(WalletHarness.shows(objActivity, "operator PIN must be 4 to 8 digits"));
        assertFalse(objActivity.objStore.hasOperatorPIN());

        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-terminal").putExtra("strOperatorPIN", "1234"));
        // A locked terminal refuses a charge and leaves the challenge package empty.
        objActivity.objStore.lockTerminal();
        WalletHarness.send(objActivity, charge(500));
        assertTrue(WalletHarness.shows(objActivity, "Terminal gesperrt"));
        assertEquals("", objActivity.objStore.getTerminalChallengePackageJSON());

        // An open guest acknowledgement blocks a charge even when the correct PIN comes with the
        // charge intent.
        objActivity.objStore.setGuestAckOpen(true);
        WalletHarness.send(objActivity, charge(500).putExtra("strOperatorPIN", "1234"));
        assertTrue(WalletHarness.shows(objActivity, "Gast-Bestätigung ist offen"));
        assertEquals("", objActivity.objStore.getTerminalChallengePackageJSON());
    }
}
