/*
 * Exercises wallet-to-wallet transfer through the Compose screen. receiving() opens a receive
 * session whose QR payload is a link, and the same activity then acts as the sender by opening
 * that link as a VIEW intent and confirming. One test traces a successful 5,00 EUR transfer
 * through the spent and reserve balances; the other walks through the refusal paths in turn.
 */
package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.obnevia.wallet.Base64Url;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both sides of a transfer in one app and one store: the receiver's QR is opened as the sender's link. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Launches the app, prepares a guest and opens the receive flow with two clicks; the QR
     * payload is then read from objTransfers.
     */
    private static MainActivity receiving() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-guest"));
        WalletHarness.click(objActivity, "Transfer");
        WalletHarness.click(objActivity, "Empfangen starten");
        return objActivity;
    }

    /**
     * A VIEW intent carrying the link as its data is how the sending side takes in a scanned QR.
     */
    private static void open(MainActivity objActivity, String strLink) throws Exception {
        WalletHarness.send(objActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(strLink)));
    }

    /**
     * Starts a 5,00 EUR send, opens the receiver's link and confirms, in the order the send flow
     * needs.
     */
    private static void sendTo(MainActivity objActivity, String strLink) throws Exception {
        WalletHarness.click(objActivity, "Senden 5,00 EUR");
        open(objActivity, strLink);
        WalletHarness.click(objActivity, "Senden bestätigen");
    }

    @Test
    public void transferIsSentAndAppliedOnceOnTheReceivingSide() throws Exception {
        MainActivity objActivity = receiving();
        DeviceStore objStore = objActivity.objStore;
        int intReserveCent = objStore.getReserveCent();
        int intSpentCent = objStore.getLocalSpentCent();
        // Asking for a new QR must produce a different link, and the send then goes to the newer
        // one.
        String strFirstLink = objActivity.objTransfers.getStrReceiveQrPayload();
        WalletHarness.click(objActivity, "Neuer QR");
        String strLink = objActivity.objTransfers.getStrReceiveQrPayload();
        assertNotEquals(strFirstLink, strLink);
        WalletHarness.click(objActivity, "Senden 5,00 EUR");
        open(objActivity, strLink);
        assertTrue(WalletHarness.shows(objActivity, "Empfänger: " + objStore.getTransferDeviceID()));
        WalletHarness.click(objActivity, "Senden bestätigen");
        // Spent rises by 500 cents as soon as the send is confirmed; the reserve rises by 500 only
        // once the status has been checked, here with two clicks.
        assertEquals(intSpentCent + 500, objStore.getLocalSpentCent());
        WalletHarness.click(objActivity, "Status prüfen");
        WalletHarness.click(objActivity, "Status prüfen");
        assertEquals(intReserveCent + 500, objStore.getReserveCent());
        assertTrue(WalletHarness.shows(objActivity, "Transfer erhalten: 5,00 EUR"));
        // Fertig ends the transfer; receive status and message are joined so that one assertion
        // checks both are empty.
        WalletHarness.click(objActivity, "Fertig");
        assertTrue(WalletHarness.shows(objActivity, "Letzte Aufladung"));
        assertEquals("", objActivity.objTransfers.getStrReceiveStatus() + objActivity.objTransfers.getStrMessage());
    }

    @Test
    public void expiredQrOverBalanceWrongClaimCodeAndCancelledIntentAreRefused() throws Exception {
        MainActivity objActivity = receiving();
        DeviceStore objStore = objActivity.objStore;
        int intSpentCent = objStore.getLocalSpentCent();
        String strLink = objActivity.objTransfers.getStrReceiveQrPayload();
        JSONObject objEnvelope = TransferRequestUrl.requestFromUrl(strLink, Instant.now());

        // The envelope from the link is rebuilt with a time 60 seconds in the past, which the
        // sender refuses as expired without storing a recipient.
        open(objActivity, TransferRequestUrl.fromReceiveIntent(objEnvelope, Instant.now().minusSeconds(60)));
        assertTrue(WalletHarness.shows(objActivity, "Transfer-QR ist abgelaufen"));
        assertEquals("", objActivity.objTransfers.getStrPendingRecipientDeviceID());

        // A send of one cent more than the reserve passes the QR step but fails at confirmation
        // for lack of balance.
        objActivity.onStartTransferSendScan(objStore.getReserveCent() + 1);
        open(objActivity, strLink);
        WalletHarness.click(objActivity, "Senden bestätigen");
        assertTrue(WalletHarness.shows(objActivity, "Nicht genug Guthaben"));

        // The claim code is changed and the envelope is encoded by hand as a transfer link with a
        // Base64url request parameter.
        objEnvelope.put("strClaimCode", "wrong");
        sendTo(objActivity, "obnevia://transfer?request="
                + Base64Url.encode(objEnvelope.toString().getBytes(StandardCharsets.UTF_8)));
        assertTrue(WalletHarness.shows(objActivity, "wrong claim code"));

        // After the receiver cancels, sending to the original link is refused, and spent is
        // unchanged across all the refused attempts.
        WalletHarness.click(objActivity, "Empfang abbrechen");
        sendTo(objActivity, strLink);
        assertTrue(WalletHarness.shows(objActivity, "transfer intent is cancelled"));
        assertEquals(intSpentCent, objStore.getLocalSpentCent());
    }
}
