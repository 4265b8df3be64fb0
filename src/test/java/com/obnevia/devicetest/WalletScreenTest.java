/*
 * Checks the wallet screen and settings through the Compose tree: a fresh launch, the payment and
 * NFC mode choices, BLE readiness settings at their limits, the theme toggle and top-up. Each test
 * clicks labelled controls, then asserts both the value held in DeviceStore and the text on
 * screen.
 */
package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletScreenTest {

    @Test
    public void launchShowsBalanceAndTheStoredModesHeadline() throws Exception {
        // A fresh launch shows a zero balance and the headline of the double-tap mode.
        MainActivity objActivity = WalletHarness.launch(null);
        assertTrue(WalletHarness.shows(objActivity, "0,00 EUR"));
        assertTrue(WalletHarness.shows(objActivity, PaymentStartCopy.forMode("double-tap").strHeadline));
    }

    @Test
    public void paymentModeAndNfcModeAreStoredAndShown() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        WalletHarness.click(objActivity, "Einstellungen");
        // Choosing QR & BLE and PMB1 stores the qr-ble mode and binary NFC; back on the Wallet tab
        // the headline follows the stored mode.
        WalletHarness.click(objActivity, "QR & BLE");
        WalletHarness.click(objActivity, "PMB1");
        assertEquals("qr-ble", objActivity.objStore.getPaymentStartMode());
        assertTrue(objActivity.objStore.isNfcBinaryMode());
        assertTrue(WalletHarness.shows(objActivity, "qr-ble"));
        assertTrue(WalletHarness.shows(objActivity, "pmb1-binary"));
        WalletHarness.click(objActivity, "Wallet");
        assertTrue(WalletHarness.shows(objActivity, PaymentStartCopy.forMode("qr-ble").strHeadline));
    }

    @Test
    public void bleSettingsAreStoredAndClampedAtTheirEnds() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        // Both values are set near their ends and refresh() redraws the screen with them, so two
        // presses each push against the limit, and the asserts show the values held at -45 dBm and
        // 100 ms.
        objActivity.objStore.setBleReadyRssiThresholdDBm(-46);
        objActivity.objStore.setBleReadyStableMillis(200);
        objActivity.refresh();
        WalletHarness.click(objActivity, "Einstellungen");
        WalletHarness.click(objActivity, "RSSI +");
        WalletHarness.click(objActivity, "RSSI +");
        WalletHarness.click(objActivity, "Stabil -");
        WalletHarness.click(objActivity, "Stabil -");
        WalletHarness.click(objActivity, "BLE sofort senden");
        assertEquals(-45, objActivity.objStore.getBleReadyRssiThresholdDBm());
        assertEquals(100, objActivity.objStore.getBleReadyStableMillis());
        assertTrue(objActivity.objStore.getBleSendImmediatelyAfterApproval());
        assertTrue(WalletHarness.shows(objActivity, "-45 dBm"));
        assertTrue(WalletHarness.shows(objActivity, "100 ms"));
    }

    @Test
    public void themeToggleIsStored() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        WalletHarness.click(objActivity, "Einstellungen");
        WalletHarness.click(objActivity, "Dunkles Design");
        assertFalse(objActivity.objStore.isDarkMode());
        assertTrue(WalletHarness.shows(objActivity, "Dunkles Design: aus"));
    }

    @Test
    public void topUpRaisesTheBalanceAndZeroIsRefusedWithItsMessage() throws Exception {
        MainActivity objActivity = WalletHarness.launch(null);
        WalletHarness.click(objActivity, "Aufladen");
        WalletHarness.click(objActivity, "+ 20,00 EUR");
        assertEquals(2000, objActivity.objStore.getReserveCent());
        assertTrue(WalletHarness.shows(objActivity, "20,00 EUR"));
        // A zero top-up called directly is refused: the last top-up stays at the 2000 cents from
        // before and the refusal message is shown.
        objActivity.onTopUp(0);
        assertEquals(2000, objActivity.objStore.getLastTopUpCent());
        assertTrue(WalletHarness.shows(objActivity, "top up amount must be positive"));
    }
}
