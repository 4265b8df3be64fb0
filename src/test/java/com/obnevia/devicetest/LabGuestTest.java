package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obnevia.wallet.P256Keys;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LabGuestTest {

    @Test
    public void setupButtonReservesTheEventBudgetAndShowsTheBalance() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        WalletHarness.click(objActivity, "Einstellungen");
        // Setting up reserves 20000 cents, which the wallet screen shows as 200,00 EUR.
        WalletHarness.click(objActivity, "Wallet einrichten");
        assertEquals(20000, objActivity.objStore.getReserveCent());
        assertTrue(objActivity.objStore.getWalletCertificateJSON().contains(objActivity.objStore.getOfflineWalletID()));
        WalletHarness.click(objActivity, "Wallet");
        assertTrue(WalletHarness.shows(objActivity, "200,00 EUR"));
    }

    @Test
    public void prepareGuestTakesTheTerminalsSetupText() throws Exception {
        String strTerminalKey = P256Keys.exportUncompressedPublicKey(P256Keys.generateSoftwareKeyPair().getPublic());
        MainActivity objActivity = WalletHarness.launch(null);
        // An unreachable base URL is set first, so the later check proves that the setup text
        // replaced it.
        objActivity.objStore.setBaseURL("http://127.0.0.1:1");
        // The action is written in mixed case here, so lab actions are matched without regard to
        // case.
        WalletHarness.send(objActivity, WalletHarness.labIntent("Prepare-Guest").putExtra(AndroidLabAutomationIntentPolicy.STR_EXTRA_GUEST_SETUP_PAYLOAD,
                AndroidLabSetupPayload.formatTerminalSetup(WalletHarness.backendUrl(), strTerminalKey)));
        assertEquals(strTerminalKey, objActivity.objStore.getTerminalPublicKey());
        assertEquals(WalletHarness.backendUrl(), objActivity.objStore.getBaseURL());
        assertEquals(20000, objActivity.objStore.getReserveCent());
    }

    @Test
    public void releaseGuestResetsTheWalletAndCheckBackendStoresHealth() throws Exception {
        MainActivity objActivity = WalletHarness.launch(WalletHarness.labIntent("prepare-guest"));
        WalletHarness.send(objActivity, WalletHarness.labIntent("release-guest"));
        assertEquals("", objActivity.objStore.getOfflineWalletID());
        assertEquals(0, objActivity.objStore.getReserveCent());
        // Releasing clears the wallet ID and the reserve, and the message reports the 200,00 EUR
        // that was given back.
        assertTrue(WalletHarness.shows(objActivity, "freigegeben 200,00 EUR"));
        WalletHarness.send(objActivity, WalletHarness.labIntent("check-backend"));
        assertTrue(objActivity.objStore.getBackendHealthSummary().startsWith("ok "));
    }

    @Test
    public void snapshotLogsTheStoresValues() throws Exception {
        MainActivity objActivity = WalletHarness.launch(WalletHarness.labIntent("prepare-guest"));
        // The empty action carries only the dump extra, so the snapshot runs without any other lab
        // step.
        WalletHarness.send(objActivity, WalletHarness.labIntent("").putExtra(AndroidLabSnapshotIntentPolicy.STR_EXTRA_DUMP_STRING, "ja"));
        // The second line logged under the activity's tag is the snapshot.
        String strLogged = ShadowLog.getLogsForTag(MainActivity.STR_LOG_TAG).get(1).msg;
        assertTrue(strLogged.startsWith("Lab Snapshot: obneVia Android Lab Snapshot"));
        assertTrue(strLogged.contains("Wallet: " + objActivity.objStore.getOfflineWalletID()));
        assertTrue(strLogged.contains("Reserve: 20000 Cent"));
    }

    @Test
    public void certificateGuardRefusesAForeignServerKeyAndAMismatchedReserve() throws Exception {
        String strBase = WalletHarness.backendUrl();
        JSONObject objConfig = HttpJson.get(strBase + "/v1/events/demo-festival/config");
        // The reserve is made directly over HTTP with a new device key, so the guard gets a real
        // certificate without going through the app.
        JSONObject objReserve = HttpJson.post(strBase + "/v1/wallets/reserve", new JSONObject().put("strTenantID", "tenant-demo")
                .put("strEventID", "demo-festival").put("strCustomerID", "customer-android-nfc").put("strDeviceID", "device-android-nfc")
                .put("strCurrency", "EUR").put("intAmountCent", 1000)
                .put("strDevicePublicKey", P256Keys.exportUncompressedPublicKey(P256Keys.generateSoftwareKeyPair().getPublic())));
        // Only the server key in the config is replaced, so the certificate no longer matches the
        // event config.
        JSONObject objForeignConfig = new JSONObject(objConfig.toString()).put("strServerPublicKey",
                P256Keys.exportUncompressedPublicKey(P256Keys.generateSoftwareKeyPair().getPublic()));
        assertEquals("wallet certificate server key does not match event config",
                assertThrows(IllegalStateException.class, () -> verify(objReserve, objForeignConfig)).getMessage());
        // The response amount is changed from 1000 to 999 while the certificate keeps 1000.
        assertEquals("reserve response amount does not match wallet certificate",
                assertThrows(IllegalStateException.class, () -> verify(new JSONObject(objReserve.toString()).put("intAmountCent", 999), objConfig)).getMessage());
    }

    @Test
    public void aPendingAckBlocksSetupAndRelease() throws Exception {
        MainActivity objActivity = WalletHarness.launch(WalletHarness.labIntent("prepare-guest"));
        String strWalletID = objActivity.objStore.getOfflineWalletID();
        // A pending receipt stands for a payment that is still waiting for the terminal's ACK.
        objActivity.objStore.setPendingCustomerReceipt(new JSONObject().put("intAmountCent", 100));
        WalletHarness.send(objActivity, WalletHarness.labIntent("prepare-guest"));
        assertTrue(WalletHarness.shows(objActivity, "wartet noch auf die Terminal-Bestätigung"));
        WalletHarness.send(objActivity, WalletHarness.labIntent("release-guest"));
        // The wallet ID is unchanged, so release did not reset the wallet and showed an error
        // instead.
        assertEquals(strWalletID, objActivity.objStore.getOfflineWalletID());
        assertTrue(WalletHarness.shows(objActivity, "Fehler"));
    }

    private static JSONObject verify(JSONObject objReserve, JSONObject objConfig) throws Exception {
        // The tenant, event, customer, device and currency match the values used in the reserve
        // request, so only the changed field can fail the check.
        return GuestWalletCertificateGuard.verifiedCertificateFromReserve(objReserve, objConfig, "tenant-demo", "demo-festival",
                "customer-android-nfc", "device-android-nfc", "EUR", Instant.now());
    }
}
